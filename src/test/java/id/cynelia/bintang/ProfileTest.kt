/*
 * Drives the profile tab after a sales login, against the server on port 8765 that AppTest starts
 * for each test. openProfile logs in, selects the profile bottom-bar item and waits for form rows.
 * field finds a row by its label text, and value reads that row's edit box, so each lookup sees
 * the rows as currently drawn. pick answers the latest request started for result with a URI, so
 * it must follow the tap that opened the picker.
 */
package id.cynelia.bintang

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class ProfileTest : TabTest() {
    /**
     * Set by openProfile and read by pick, so each test calls openProfile first.
     */
    private lateinit var main: MainActivity

    private fun openProfile(): View {
        main = loginSpg()
        val profile = openTab(main, R.id.nav_profile, "profile")
        // The form fills asynchronously; without this wait, first() in field would throw on an
        // empty form.
        waitUntil("form shown") { views(profile).any { it.id == R.id.txtData } }
        return profile
    }

    /** The row of the profile form labelled [name]. */
    private fun field(profile: View, name: String): View =
        views(profile).first { it.id == R.id.txtData && (it as TextView).text.toString() == name }.parent as View

    /**
     * Every row reuses the same ids, so editData is looked up inside the labelled row only, never
     * in the whole tab.
     */
    private fun value(profile: View, name: String) = text(field(profile, name), R.id.editData)

    /** Answers the picker the fragment started with [uri]. */
    private fun pick(action: String, uri: Uri) {
        // Pops the latest started-for-result request; receiveResult needs that same intent to
        // route the answer to the fragment.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun showsProfileAndSavesTextAndDate() {
        val profile = openProfile()
        // The notice lists the three fields the server's seed data leaves empty.
        assertEquals("Terdapat data profil yang belum terisi:\n- Alamat\n- Foto KTP\n- CV", message())
        assertEquals(listOf("Siti Aminah", "PT Cahaya Niaga", "Agus Prasetyo", "Budi Santoso", "Jabodetabek", "Jakarta Selatan"),
            listOf(R.id.txtName, R.id.txtAgency, R.id.txtTl, R.id.txtPo, R.id.txtRegion, R.id.txtArea).map { text(profile, it) })
        assertEquals("3174015506950002", value(profile, "NIK"))
        // Hidden while nothing has been edited.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btnSaveText).visibility)
        // The date row bound again to the NIK field, as a recycling list does: no edit, and it types again.
        val date = field(profile, "Tanggal Lahir")
        // Climbs the parents to the list, whose holders give adapter positions.
        val list = generateSequence(date.parent) { it.parent }.filterIsInstance<RecyclerView>().first()
        val datePosition = list.findContainingViewHolder(date)!!.adapterPosition
        val nik = rebind(date, list.findContainingViewHolder(field(profile, "NIK"))!!.adapterPosition)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btnSaveText).visibility)
        // The reused holder must take the NIK row's typing setting, not keep whatever the date
        // binding left.
        assertTrue(nik.findViewById<EditText>(R.id.editData).isFocusableInTouchMode)
        // Bound back so later label lookups find the date row at its own position.
        rebind(nik, datePosition)

        field(profile, "Alamat").findViewById<EditText>(R.id.editData).setText("Jl. Kenanga No. 5")
        // Months count from 0, so (1996, 2, 7) is 7 March and reads "07-03-1996", day-month-year.
        pickDate(field(profile, "Tanggal Lahir").findViewById(R.id.editData), 1996, 2, 7)
        assertEquals("07-03-1996", value(profile, "Tanggal Lahir"))
        // A single save sends both the typed address and the picked date.
        click(main, R.id.btnSaveText)
        waitUntil("texts saved") { toast() == "Data profil tersimpan" }

        // The server holds them: a sync shows them and no longer lists the address as unfilled.
        profile.findViewById<View>(R.id.btnSync).performClick()
        waitUntil("synced notice") { message() == "Terdapat data profil yang belum terisi:\n- Foto KTP\n- CV" }
        // The sync reloads the rows asynchronously, so the redrawn value is polled.
        waitUntil("form redrawn") { value(profile, "Alamat") == "Jl. Kenanga No. 5" }
        assertEquals("07-03-1996", value(profile, "Tanggal Lahir"))
    }

    @Test
    fun uploadsImageAndFileThenOpensTheFile() {
        val profile = openProfile()
        // Opens a content picker for the image row.
        field(profile, "Foto KTP").findViewById<View>(R.id.btnImgNew).performClick()
        val image = Uri.parse("content://gallery/images/ktp.jpg")
        // A real 40×30 JPEG, so the app has image bytes it can decode and upload.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The app's content resolver will read these bytes for the picked URI.
        shadowOf(main.contentResolver).registerInputStream(image, ByteArrayInputStream(jpeg.toByteArray()))
        pick(Intent.ACTION_GET_CONTENT, image)
        waitUntil("image uploaded") { toast() == "Foto tersimpan" }
        waitUntil("image shown") { field(profile, "Foto KTP").findViewById<View>(R.id.containerImage1).visibility == View.VISIBLE }

        // A file URI in the cache dir, which the app reads directly.
        val cv = File(main.cacheDir, "cv_siti.txt").apply { writeText("CV Siti Aminah\n") }
        field(profile, "CV").findViewById<View>(R.id.btnFileNew).performClick()
        pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(cv))
        waitUntil("file uploaded") { toast() == "File tersimpan" }
        waitUntil("file shown") { field(profile, "CV").findViewById<View>(R.id.containerFile1).visibility == View.VISIBLE }
        // Only the ending of the shown name is checked.
        assertTrue(text(field(profile, "CV"), R.id.txtFile).endsWith("cv_siti.txt"))

        // Opening it hands the server's file URL to a viewer; the server serves the uploaded file.
        field(profile, "CV").findViewById<View>(R.id.btnFileDownload).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Dropping the server's base URL leaves the path get needs; the served body must equal the
        // text written to the cache file.
        assertEquals("CV Siti Aminah\n", get(open.data.toString().removePrefix("http://127.0.0.1:8765")))
    }

    @Test
    fun opensManualBookAndLogsOut() {
        val profile = openProfile()
        profile.findViewById<View>(R.id.btnManualBook).performClick()
        val manual = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, manual.action)
        assertTrue(get(manual.data!!.path!!).contains("Buku Manual"))

        profile.findViewById<View>(R.id.btnLogout).performClick()
        // Logging out finishes the main screen.
        assertTrue(main.isFinishing)
        val login = follow(main, LoginActivity::class.java)
        // The stored session is no longer used: the form shows and nothing else starts.
        idle()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.containerForm).visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
