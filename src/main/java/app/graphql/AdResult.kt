package app.graphql

/**
 * An ad as the server answers it; format 1 is a banner.
 */
data class AdResult(val id: String?, val format: Int?, val creative: String?)
