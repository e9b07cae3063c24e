/*
 * Opens the server's sellout-editing page in a WebView. The address is built from the server
 * string resource and the stored spg_token, and every link the page follows stays inside that same
 * view. Leaving by the back button or the toolbar's up arrow finishes with RESULT_OK and a sync
 * extra set to true.
 */
package id.cynelia.bintang.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.SharedData

class HistoryActivity : AppCompatActivity() {
    private lateinit var baseUrl: String
    private lateinit var wv: WebView
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        toolbar = findViewById(R.id.toolbar)
        title = "Ubah sellout terdahulu"
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        baseUrl = resources.getString(R.string.server)
        wv = findViewById(R.id.wv)
        wv.webViewClient = MyBrowser()
        wv.settings.loadsImagesAutomatically = true
        wv.settings.javaScriptEnabled = true
        wv.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        try {
            // Yields <server>/edit-sellout/<token>/index; any exception while building or loading
            // it is only printed.
            val url =
                "$baseUrl/edit-sellout/${SharedData.getKey(applicationContext, "spg_token")}/index"
            wv.loadUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routing up through onBackPressed gives both exits the same result for the caller.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("sync", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private inner class MyBrowser : WebViewClient() {

        /**
         * Loading the URL here and returning true keeps the link from being handed to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

    }
}
