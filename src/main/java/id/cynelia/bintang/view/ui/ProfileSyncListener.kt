/*
 * Handles the JSON reply to a profile sync request. On status "ok" the data object is passed to
 * ViewDataSync.syncData under "profile" and a notice is shown. Any other status goes to
 * MyHelper.conResponseError with the reply's message. Parsing runs on a background thread, and
 * each UI call is posted back through runOnUiThread.
 */
package id.cynelia.bintang.view.ui

import android.app.Activity
import android.util.Log
import android.widget.Toast

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.ViewDataSync

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class ProfileSyncListener(private val fragment: ProfileFragment) : JSONObjectRequestListener {
    override fun onResponse(response: JSONObject) {
        // Everything in this block runs off the main thread, which is why each view call below
        // goes through runOnUiThread.
        doAsync {
            Log.e("ProfileFragment", response.toString())
            try {
                when (response.getString("status")) {
                    "ok" -> {
                        val d = response.getJSONObject("data")
                        ViewDataSync.syncData(fragment.c!!, d, "profile", null)

                        fragment.activity!!.runOnUiThread {
                            fragment.showNotif()
                        }
                    }
                    else -> {
                        val message = response.getString("message")
                        fragment.activity!!.runOnUiThread {
                            MyHelper.conResponseError(
                                fragment.activity as Activity,
                                response.getString("status"),
                                message,
                                "profile"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                fragment.activity!!.runOnUiThread {
                    Log.e("Profile", Gson().toJson(e))
                    Toast.makeText(
                        fragment.c,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // This runs after success, an error status or an exception alike, so in each case the
            // fragment redraws and its controls are re-enabled.
            fragment.activity!!.runOnUiThread {
                fragment.syncUI()
                fragment.toggleGui(true)
            }
        }
    }

    /**
     * Network or HTTP failures skip the sync entirely. They only report the error and re-enable
     * the controls.
     */
    override fun onError(error: ANError) {
        MyHelper.handleANError(error, fragment.c!!, "Profile")
        fragment.toggleGui(true)
    }
}
