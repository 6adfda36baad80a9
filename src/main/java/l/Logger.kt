package l

/**
 * A logger named after the class that owns it.
 */
class Logger(val owner: Class<*>)
