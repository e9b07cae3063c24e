/*
 * Opens a date picker seeded from the fragment's mYear, mMonth and mDay, and writes the chosen
 * date into the row's editData field as zero-padded dd-MM-yyyy text.
 */
package id.cynelia.bintang.view.ui

import android.app.DatePickerDialog
import android.view.View

import java.text.SimpleDateFormat

internal class DbDatePickerClickListener(
    private val adapter: ProfileFragment.AdapterDbString,
    private val holder: ProfileFragment.AdapterDbString.ViewHolder
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = DatePickerDialog(
            adapter.context!!,
            DatePickerDialog.OnDateSetListener { view, thisYear, monthOfYear, dayOfMonth ->
                // Normalise the picked date to zero-padded dd-MM-yyyy
                val input = SimpleDateFormat("dd-MM-yyyy")
                val output = SimpleDateFormat("dd-MM-yyyy")
                // The picker gives a zero-based month, hence the +1. For example, day 5 with month
                // index 2 gives "5-3-" plus the year, and parsing then formatting turns it into
                // "05-03-" plus the year.
                val d = input.parse("$dayOfMonth-${monthOfYear + 1}-$thisYear")
                holder.editData.setText(output.format(d))
            },
            adapter.fragment.mYear, adapter.fragment.mMonth, adapter.fragment.mDay
        )
        dialog.show()
    }
}
