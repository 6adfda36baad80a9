/*
 * Pairs a unit id with an integer ad format.
 */
package m

data class AdUnit(val unitId: String, val format: Int)
