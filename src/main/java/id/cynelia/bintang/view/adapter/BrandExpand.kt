/*
 * Declares an empty class with no members, state or behaviour.
 */
package id.cynelia.bintang.view.adapter

class BrandExpand
