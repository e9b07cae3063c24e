/*
 * Declares an empty DatePickerFragment class with no members or supertype.
 */
package id.cynelia.bintang.view.ui

class DatePickerFragment
