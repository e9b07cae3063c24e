package id.cynelia.bintang.helper

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

/**
 * A Spinner whose tap opens a multi-choice dialog instead of the drop-down. The closed spinner
 * shows the chosen names joined by ", " as its one item.
 */
class MultiSelectionSpinner : Spinner, DialogInterface.OnMultiChoiceClickListener {
    private var items = arrayOf<String>()
    private var selection = booleanArrayOf()
    private val simpleAdapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item)

    constructor(context: Context) : super(context) {
        super.setAdapter(simpleAdapter)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        super.setAdapter(simpleAdapter)
    }

    /**
     * The checked positions, in item order.
     */
    val selectedIndicies: List<Int>
        get() = selection.indices.filter { selection[it] }

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        selection[which] = isChecked
        showSelection()
    }

    override fun performClick(): Boolean {
        AlertDialog.Builder(context)
            .setMultiChoiceItems(items, selection, this)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        return true
    }

    /**
     * Replaces the items and clears every check.
     */
    fun setItems(list: List<String>) {
        items = list.toTypedArray()
        selection = BooleanArray(items.size)
        showSelection()
    }

    fun setSelectionNull() {
        selection.fill(false)
        showSelection()
    }

    private fun showSelection() {
        simpleAdapter.clear()
        simpleAdapter.add(selectedIndicies.joinToString(", ") { items[it] })
    }
}
