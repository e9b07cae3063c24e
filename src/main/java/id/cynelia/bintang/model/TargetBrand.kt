/*
 * Holds a target value for one brand at one location, as strings.
 */
package id.cynelia.bintang.model

class TargetBrand(var location_id: String, var brand: String, var target: String)
