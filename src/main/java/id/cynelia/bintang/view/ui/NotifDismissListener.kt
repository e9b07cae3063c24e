/*
 * A single stateless dialog button handler that dismisses the dialog, whichever button id fired.
 */
package id.cynelia.bintang.view.ui

import android.content.DialogInterface

internal object NotifDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
