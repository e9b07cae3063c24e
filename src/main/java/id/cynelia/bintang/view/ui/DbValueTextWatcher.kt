/*
 * Keeps one row's value in the adapter's dataSource in step with its text field and shows the save
 * button after each edit. Only afterTextChanged does any work.
 */
package id.cynelia.bintang.view.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class DbValueTextWatcher(
    private val adapter: ProfileFragment.AdapterDbString,
    private val position: Int
) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // position is fixed at construction, so every edit writes to that same dataSource index.
        adapter.dataSource[position].value = s.toString()
        adapter.fragment.btnSaveText.visibility = View.VISIBLE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
