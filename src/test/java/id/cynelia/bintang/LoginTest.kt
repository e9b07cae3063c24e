/*
 * Logs in with a phone number and password and checks the attendance tab that follows. It then
 * starts the login screen again and expects it to lead to the main screen.
 */
package id.cynelia.bintang

import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {
    @Test
    fun logsInThenAutoLogsInWithStoredToken() {
        val login = start(LoginActivity::class.java)
        assertEquals("v2.1.0", text(login, R.id.txtVersion))
        assertEquals("Log In", text(login, R.id.btnLoginText))
        login.findViewById<android.widget.EditText>(R.id.edit_phone).setText("081200000001")
        login.findViewById<android.widget.EditText>(R.id.edit_password).setText("spg111")
        click(login, R.id.btnLogin)
        val main = follow(login, MainActivity::class.java)
        val absen = tab(main, "absen")
        waitUntil("name shown") { text(absen, R.id.txtName) == "Siti Aminah" }
        assertEquals("Absensi", text(absen, R.id.txtTitle))
        // Recreated, as on rotation, it holds its five tabs once.
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        // Recreation must not add a second set of fragments: there are five, one per tab.
        assertEquals(5, recreated.supportFragmentManager.fragments.size)

        val again = start(LoginActivity::class.java)
        // No fields are filled on this second launch, so reaching the main screen rests on the
        // earlier login alone.
        follow(again, MainActivity::class.java)
    }
}
