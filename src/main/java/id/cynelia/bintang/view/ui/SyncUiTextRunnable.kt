/*
 * Resets the profile form. It hides the save button and fills six text fields with values read
 * from SharedData under spg_ keys.
 */
package id.cynelia.bintang.view.ui

import android.view.View

import id.cynelia.bintang.helper.SharedData

internal class SyncUiTextRunnable(private val callback: SyncUiCallback) : Runnable {
    override fun run() {
        // The fields are about to be reset to stored values, so there is nothing to save yet.
        callback.fragment.btnSaveText.visibility = View.GONE
        callback.fragment.txtName.setText(
            SharedData.getKey(
                callback.fragment.c!!,
                "spg_name"
            )
        )
        callback.fragment.txtAgency.setText(
            SharedData.getKey(
                callback.fragment.c!!,
                "spg_agency"
            )
        )
        callback.fragment.txtTl.setText(
            SharedData.getKey(
                callback.fragment.c!!,
                "spg_tl"
            )
        )
        // txtPo is filled from the spg_hoas key.
        callback.fragment.txtPo.setText(
            SharedData.getKey(
                callback.fragment.c!!,
                "spg_hoas"
            )
        )
        callback.fragment.txtRegion.setText(
            SharedData.getKey(
                callback.fragment.c!!,
                "spg_region"
            )
        )
        callback.fragment.txtArea.setText(
            SharedData.getKey(
                callback.fragment.c!!,
                "spg_area"
            )
        )
    }
}
