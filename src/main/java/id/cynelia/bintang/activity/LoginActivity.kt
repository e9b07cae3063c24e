/*
 * Signs a user in against the server set in resources, either from the phone and password form or,
 * when a session flag is stored, automatically with the saved token. Each reply is parsed on a
 * background thread. An "ok" reply stores the session keys in SharedData, feeds the reply's view_*
 * objects into ViewDataSync and then opens the main screen for the returned role: "tl" goes to the
 * team leader screen and any other role to the SPG one. toggleGui switches the form between its
 * busy and ready states around each request, and every failure path brings the ready state back.
 */
package id.cynelia.bintang.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Holds no session state of its own: what a later launch needs is written to SharedData, and the
 * stored "is_login" flag decides at creation whether the form is shown or auto-login starts.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any request is sent; "/login" and "/auto-login" are appended to it.
     */
    internal lateinit var baseUrl: String
    /**
     * Kept as a plain View; toggleGui blocks it through isClickable rather than isEnabled.
     */
    private lateinit var btnLogin: View
    internal lateinit var editPhone: EditText
    internal lateinit var editPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        MyHelper.checkPermission(this)

        baseUrl = resources.getString(R.string.server)
        btnLogin = findViewById<View>(R.id.btnLogin)
        editPhone = findViewById(R.id.edit_phone)
        editPassword = findViewById(R.id.edit_password)

        // The shown label and the "version" body parameter sent by both requests are separate
        // literals, so a version change has to touch all three places.
        findViewById<TextView>(R.id.txtVersion).text = "v2.1.0"
        // Starts in the ready state; toggleGui(true) sets these same views the same way.
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        findViewById<TextView>(R.id.txtLogo).visibility = View.VISIBLE
        findViewById<View>(R.id.containerForm).visibility = View.VISIBLE

        // Pre-fills the phone field with the username saved by the last successful login; the
        // password is not stored here, so it is typed again.
        if (SharedData.hasKey(this, "username")) {
            editPhone.setText(SharedData.getKey(this, "username"))
        }


        // toggleGui(false) clears isClickable first, so further taps are ignored while this
        // request is pending.
        btnLogin.setOnClickListener {
            toggleGui(false)
            AndroidNetworking.post("$baseUrl/login")
                .addBodyParameter("version", "2.1.0")
                .addBodyParameter("username", editPhone.text.toString())
                .addBodyParameter("password", editPassword.text.toString())
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // Parsing, SharedData writes and the view sync run in an Anko background
                        // block; anything touching views inside it goes through runOnUiThread.
                        doAsync {
                            Log.e("LOGIN", response.optString("status"))
                            try {
                                // getString throws JSONException when "status" is missing, which
                                // lands in the catch below as a toast, while optString on the line
                                // above only logs an empty string.
                                when(response.getString("status")){
                                    "ok" -> {
                                        val jData = response.getJSONObject("data")
                                        // loginTl's Unit result is returned, so a team leader
                                        // skips the SPG keys and the re-enable below; if loginTl
                                        // throws, the return never happens and the catch and
                                        // re-enable run instead.
                                        if (jData.optString("role") == "tl") return@doAsync loginTl(jData)
                                        // Keys are written one by one; if "id", "phone" or "token"
                                        // is missing, getString throws after "role" and "is_login"
                                        // are already saved, so the next launch will still try
                                        // auto-login.
                                        SharedData.setKey(applicationContext, "role", "spg")
                                        SharedData.setKey(applicationContext, "is_login", "1")
                                        SharedData.setKey(applicationContext, "spg_id", jData.getString("id"))
                                        SharedData.setKey(applicationContext, "username", jData.getString("phone"))
                                        SharedData.setKey(applicationContext, "spg_token", jData.getString("token"))

                                        // Runs before the activity switch, so MainActivity opens
                                        // only after every view has synced; a missing view object
                                        // aborts here with the session keys already stored.
                                        syncViews(jData)

                                        startActivity(Intent(applicationContext, MainActivity::class.java))
                                        // finish removes the login screen from the back stack; the
                                        // re-enable posted below still runs on this finishing
                                        // activity.
                                        finish()
                                    }
                                    else -> {
                                        runOnUiThread {
                                            MyHelper.conResponseError(this@LoginActivity, response.getString("status"), response.getString("message"), "absen")
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                runOnUiThread {
                                    Log.e("LOGIN", Gson().toJson(e))
                                    Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                                }
                            }
                            // Runs after every outcome except a team leader's login (it returns
                            // above), so the form is re-enabled whenever this activity is still shown.
                            runOnUiThread {
                                toggleGui(true)
                            }
                        }
                    }
                    // Transport and HTTP failures arrive here without a parsed body; the form is
                    // re-enabled directly, without runOnUiThread.
                    override fun onError(error: ANError) {
                        MyHelper.handleANError(error, applicationContext, "LOGIN")
                        toggleGui(true)
                    }
                })
        }

        // Any other stored value leaves the normal form visible and waiting for the button.
        if (SharedData.getKey(applicationContext, "is_login") == "1") {

            // Hides the form and logo so only the loading spinner shows; toggleGui(true) on any
            // failure path makes them visible again.
            findViewById<View>(R.id.containerForm).visibility = View.GONE
            findViewById<TextView>(R.id.txtLogo).visibility = View.GONE
            // Comes after setOnClickListener above, which sets the button clickable, so this order
            // keeps the button unclickable while auto-login runs.
            toggleGui(false)

            // Sends the stored token of the stored role instead of a password; these keys are
            // written by either successful login path.
            AndroidNetworking.post("$baseUrl/auto-login")
                    .addBodyParameter("version", "2.1.0")
                    .addBodyParameter("username", SharedData.getKey(applicationContext, "username"))
                    .addBodyParameter("token", SharedData.getKey(applicationContext, if (SharedData.getKey(applicationContext, "role") == "tl") "tl_token" else "spg_token"))
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            doAsync {
                                Log.e("LOGIN", response.optString("status"))
                                // false after a successful auto-login so the form remains hidden
                                var needToggle = true
                                try {
                                    // The "ok" branch matches the form path step for step, apart
                                    // from needToggle.
                                    when(response.getString("status")){
                                        "ok" -> {
                                            val jData = response.getJSONObject("data")
                                            // As in the form path, a team leader returns before
                                            // needToggle is read, so the form stays hidden while
                                            // the team leader screen opens.
                                            if (jData.optString("role") == "tl") return@doAsync loginTl(jData)
                                            SharedData.setKey(applicationContext, "role", "spg")
                                            SharedData.setKey(applicationContext, "is_login", "1")
                                            SharedData.setKey(applicationContext, "spg_id", jData.getString("id"))
                                            SharedData.setKey(applicationContext, "username", jData.getString("phone"))
                                            SharedData.setKey(applicationContext, "spg_token", jData.getString("token"))

                                            syncViews(jData)
                                            // Cleared once all is parsed, so an exception above
                                            // shows the form again.
                                            needToggle = false

                                            startActivity(Intent(applicationContext, MainActivity::class.java))
                                            finish()
                                        }
                                        else -> {
                                            runOnUiThread {
                                                MyHelper.conResponseError(this@LoginActivity, response.getString("status"), response.getString("message"), "absen")
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    runOnUiThread {
                                        Log.e("LOGIN", Gson().toJson(e))
                                        Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                                    }
                                }
                                runOnUiThread {
                                    if (needToggle){
                                        toggleGui(true)
                                    }
                                }
                            }
                        }
                        // A failed auto-login keeps the stored keys and shows the form again, so
                        // the user can fall back to the password.
                        override fun onError(error: ANError) {
                            MyHelper.handleANError(error, applicationContext, "LOGIN")
                            toggleGui(true)
                        }
                    })
        }

    }// end fun

    /**
     * Only the enable branch restores logo and form visibility, so toggleGui(false) alone never
     * hides the form; callers that want it hidden, like the auto-login path, hide it themselves.
     */
    internal fun toggleGui(enable: Boolean) {
        editPhone.isEnabled = enable
        editPassword.isEnabled = enable
        btnLogin.isClickable = enable

        if (enable){
            findViewById<TextView>(R.id.btnLoginText).text = "Log In"
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            findViewById<TextView>(R.id.txtLogo).visibility = View.VISIBLE
            findViewById<View>(R.id.containerForm).visibility = View.VISIBLE
        }else{
            // The busy state keeps the form visible but disabled, with the button label and
            // spinner showing progress.
            findViewById<TextView>(R.id.btnLoginText).text = "logging in..."
            findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        }

    }


    /**
     * Each view_* object must hold a "data" object; a missing one throws JSONException to the
     * caller's catch after the earlier syncData calls have already run.
     */
    internal fun syncViews(jData: JSONObject){
        val timeStart = System.currentTimeMillis()
        // The same list goes to every syncData call and grows between them: "absen" gets an empty
        // list, "posm" gets locations, brands, skus, and "pricing" gets those plus locations,
        // posm, brands_c, skus_c. Duplicates such as the repeated "locations" are kept.
        var arrKeep = ArrayList<String>()

        val jAbsen = jData.getJSONObject("view_absen").getJSONObject("data")
        ViewDataSync.syncData(applicationContext, jAbsen, "absen", arrKeep)
        arrKeep.addAll(listOf("locations", "brands", "skus"))

        val jPosm = jData.getJSONObject("view_posm").getJSONObject("data")
        ViewDataSync.syncData(applicationContext, jPosm, "posm", arrKeep)
        arrKeep.addAll(listOf("locations", "posm", "brands_c", "skus_c"))

        val jPricing = jData.getJSONObject("view_pricing").getJSONObject("data")
        ViewDataSync.syncData(applicationContext, jPricing, "pricing", arrKeep)
        arrKeep.addAll(listOf("locations", "brands", "skus", "brands_c", "skus_c", "pricing_mbi", "pricing_c"))

        val jComp = jData.getJSONObject("view_ca").getJSONObject("data")
        ViewDataSync.syncData(applicationContext, jComp, "comp", arrKeep)
        arrKeep.addAll(listOf("locations", "brands_c", "ca_data"))

        val jProfile = jData.getJSONObject("view_profile").getJSONObject("data")
        ViewDataSync.syncData(applicationContext, jProfile, "profile", arrKeep)
        arrKeep.addAll(listOf("spg_db"))

        // Logs elapsed seconds, for example 2350 ms as 2.35.
        Log.e("LOGIN TIME", ((System.currentTimeMillis() - timeStart) / 1000.0f).toString())
    }
    /**
     * A team leader's reply: the session keys go under tl_*, the TL views are synced and the TL
     * tabs open. Like the SPG path, a sync failure leaves the keys in place.
     */
    private fun loginTl(jData: JSONObject) {
        // Same key order as the SPG path but under tl_id and tl_token; the auto-login block reads
        // "role" to choose which token to send.
        SharedData.setKey(applicationContext, "role", "tl")
        SharedData.setKey(applicationContext, "is_login", "1")
        SharedData.setKey(applicationContext, "tl_id", jData.getString("id"))
        SharedData.setKey(applicationContext, "username", jData.getString("phone"))
        SharedData.setKey(applicationContext, "tl_token", jData.getString("token"))

        syncViewsTl(jData)

        // Fully qualified because the unqualified MainActivity in this file resolves to the SPG
        // screen in this activity's own package.
        startActivity(Intent(applicationContext, id.cynelia.bintang.tl.activity.MainActivity::class.java))
        finish()
    }

    /**
     * Uses syncDataTl for three views; the shared list again grows between calls, so "location"
     * receives one "locations" and "profile" receives it twice.
     */
    private fun syncViewsTl(jData: JSONObject){
        val timeStart = System.currentTimeMillis()
        var arrKeep = ArrayList<String>()

        val jAbsen = jData.getJSONObject("view_absen").getJSONObject("data")
        ViewDataSync.syncDataTl(applicationContext, jAbsen, "absen", arrKeep)
        arrKeep.addAll(listOf("locations"))

        val jLoc = jData.getJSONObject("view_location").getJSONObject("data")
        ViewDataSync.syncDataTl(applicationContext, jLoc, "location", arrKeep)
        arrKeep.addAll(listOf("locations"))

        val jProfile = jData.getJSONObject("view_profile").getJSONObject("data")
        ViewDataSync.syncDataTl(applicationContext, jProfile, "profile", arrKeep)

        Log.e("LOGIN TIME", ((System.currentTimeMillis() - timeStart) / 1000.0f).toString())
    }

}// end class
