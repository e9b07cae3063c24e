package id.cynelia.bintang.helper

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment

import id.cynelia.bintang.R

/**
 * Runtime permission helpers for the map screens. The answer to a request arrives in the
 * activity's onRequestPermissionsResult with the same request code.
 */
class PermissionUtils {
    companion object {

        /**
         * finishActivity is what the callers would pass on to a denial dialog; the request itself
         * does not use it.
         */
        fun requestPermission(activity: AppCompatActivity, requestId: Int, permission: String, finishActivity: Boolean) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestId)
        }

        /**
         * True only when the permission is among the answered ones and was granted.
         */
        fun isPermissionGranted(grantPermissions: Array<out String?>, grantResults: IntArray, permission: String): Boolean {
            for (i in grantPermissions.indices) {
                if (permission == grantPermissions[i]) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED
                }
            }
            return false
        }
    }

    /**
     * Says the location permission is missing. With finishActivity set, dismissing it closes the
     * activity, since the screen cannot work without a position.
     */
    class PermissionDeniedDialog : DialogFragment() {
        private var finishActivity = false

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            finishActivity = arguments!!.getBoolean(ARGUMENT_FINISH_ACTIVITY)

            return AlertDialog.Builder(activity!!)
                .setMessage(R.string.permission_required_toast)
                .setPositiveButton(android.R.string.ok, null)
                .create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            if (finishActivity) {
                activity?.finish()
            }
        }

        companion object {
            private const val ARGUMENT_FINISH_ACTIVITY = "finish"

            fun newInstance(finishActivity: Boolean): PermissionDeniedDialog {
                val arguments = Bundle()
                arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity)
                val dialog = PermissionDeniedDialog()
                dialog.arguments = arguments
                return dialog
            }
        }
    }
}
