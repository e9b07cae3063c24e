/*
 * Exercises how screens answer a wrong password, a stopped server, a server requiring a newer app
 * version, an item deleted elsewhere, and a session ended by a second login. post sends a form
 * straight to the server with optional headers and parses its JSON answer, acting as another
 * device of the same account. The version case starts a second server process from the same script
 * on the same port with APP_VERSION raised. It runs after the per-test server is stopped and is
 * destroyed in finally.
 */
package id.cynelia.bintang

import android.content.Intent
import android.view.View
import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.activity.MainActivity
import id.cynelia.bintang.activity.POSMActivity
import id.cynelia.bintang.helper.SharedData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files

/** How the screens handle the server's non-ok answers and a missing connection. */
class ServerAnswerTest : TabTest() {
    /** A form POST to the server from another client than the app. */
    private fun post(path: String, form: Map<String, String>, headers: Map<String, String> = emptyMap()): JSONObject {
        // Only values are URL-encoded, as UTF-8, not keys; a reply that is not JSON makes the
        // JSONObject constructor throw.
        val c = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        c.outputStream.use { out -> out.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun loginShowsWrongPasswordNoConnectionAndOutdatedVersion() {
        val login = login("081200000001", "salah")
        waitUntil("answer") { toast() == "Nomor HP atau password salah" }
        // The button label returning to "Log In" shows the loading state has ended.
        assertEquals("Log In", text(login, R.id.btnLoginText))
        assertNull(shadowOf(login).nextStartedActivity)

        // Stops the per-test server so the next tap finds no connection.
        stopServer()
        click(login, R.id.btnLogin)
        waitUntil("network error") { toast() == "Tidak dapat terhubung ke server, mohon cek koneksi internet" }
        assertEquals("Log In", text(login, R.id.btnLoginText))

        // The same server once it supports only a newer app version.
        val newer = ProcessBuilder("python3", "-c", "import sys; sys.path.insert(0, 'stubs/server'); import server; " +
            "server.APP_VERSION = '2.2.0'; sys.argv = ['server.py', '--port', '8765', '--data', sys.argv[1]]; server.main()",
            Files.createTempDirectory("bintang-server").toString()).redirectErrorStream(true).start()
        // The second process binds the port freed by stopServer and uses its own temp data dir;
        // readLine blocks until it prints its first line.
        try {
            assertTrue(newer.inputStream.bufferedReader().readLine().startsWith("listening"))
            // The correct password this time, so only the version check refuses the login.
            login.findViewById<android.widget.EditText>(R.id.edit_password).setText("spg111")
            click(login, R.id.btnLogin)
            waitUntil("version answer") { toast() == "Versi aplikasi tidak didukung lagi, silakan perbarui aplikasi" }
            // The store view intent is read from the application's shadow, not the login
            // activity's.
            val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("market://details?id=id.cynelia.bintang", store.dataString)
        } finally {
            newer.destroy()
            // Waiting for exit frees port 8765 for the next test's server.
            newer.waitFor()
        }
    }

    @Test
    fun staleListGoesBackToTheSyncedTabAndStaleSessionToLogin() {
        val main = loginSpg()
        row(openTab(main, R.id.nav_psom, "posm").findViewById(R.id.listOutlet), R.id.txtOutlet, "Toko Sumber Rejeki").performClick()
        val posm = follow(main, POSMActivity::class.java)
        // Page 0 of the POSM screen's view pager.
        val poster = row(page(posm, 0).findViewById(R.id.listPosm), R.id.txtDesc, "Poster Bintang di pintu masuk")

        // The poster is removed on the server meanwhile, from another device of the account.
        val spgId = SharedData.getKey(main, "spg_id")
        // The same headers as the app's requests, so the server accepts the delete for this
        // account.
        val session = mapOf("version" to "2.1.0", "spg-id" to spgId, "spg-token" to SharedData.getKey(main, "spg_token"))
        assertEquals("ok", post("/action/posm/delete", mapOf("spg_id" to spgId, "target_id" to "101", "posm_id" to "1"), session).getString("status"))
        poster.findViewById<View>(R.id.btnHapus).performClick()
        // Confirms the delete dialog, whose request now targets a poster already gone on the
        // server.
        confirm()
        waitUntil("error-menu answer") { toast() == "POSM tidak ditemukan, data dimuat ulang" }

        // Back to the POSM tab, synced from the server.
        val again = follow(posm, MainActivity::class.java)
        // The POSM tab is the one shown, not hidden.
        assertFalse(again.supportFragmentManager.findFragmentByTag("posm")!!.isHidden)
        val posmTab = tab(again, "posm")
        // Waits for the sync to end before tapping the outlet again.
        waitUntil("posm sync") { posmTab.findViewById<View>(R.id.containerLoading).visibility == View.GONE }
        row(posmTab.findViewById(R.id.listOutlet), R.id.txtOutlet, "Toko Sumber Rejeki").performClick()
        // The reloaded list no longer has the poster.
        assertTrue(rows(page(follow(again, POSMActivity::class.java), 0).findViewById(R.id.listPosm)).isEmpty())

        // Logging in on another phone ends this session.
        assertEquals("ok", post("/login", mapOf("version" to "2.1.0", "username" to "081200000001", "password" to "spg111")).getString("status"))
        // A sync still carries the old token, which the new login replaced.
        posmTab.findViewById<View>(R.id.btnSync).performClick()
        waitUntil("login answer") { toast() == "Sesi habis, silakan login kembali" }
        val login = follow(again, LoginActivity::class.java)
        // No auto-login with the ended session: the form is shown.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.containerForm).visibility)
        assertEquals("Log In", text(login, R.id.btnLoginText))
    }
}
