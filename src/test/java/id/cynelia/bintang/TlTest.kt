/*
 * Drives the team leader's side of the app end to end under Robolectric: each test logs in, then
 * walks the bottom-navigation tabs and the activities they start, and checks what the views show
 * against the server's data. The private helpers below the tests do the plumbing. visible and tap
 * make sure a view is shown before it is clicked. rows and row idle the main looper so that
 * RecyclerViews lay out their rows before anyone searches them. field searches the nested lists of
 * the profile form. Lists filled in the background are read inside waitUntil and retried, not
 * checked once.
 */
package id.cynelia.bintang

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import id.cynelia.bintang.activity.CheckInActivity
import id.cynelia.bintang.activity.CheckOutActivity
import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.activity.MapActivity
import id.cynelia.bintang.model.ModelDbTl
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.tl.activity.LocationActivity
import id.cynelia.bintang.tl.activity.LocationEditActivity
import id.cynelia.bintang.tl.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The team leader's jobs: log in, attendance, outlets, profile. */
class TlTest : AppTest() {
    /**
     * Logs in with the team leader's phone number and password and continues to MainActivity,
     * where every test starts.
     */
    private fun loginTl() = follow(login("081300000001", "tl1234"), MainActivity::class.java)

    /**
     * Only the view's own visibility is compared, not its parents', so a VISIBLE child inside a
     * GONE container still counts as visible.
     */
    private fun visible(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Searches the window's decor view, so ids inside fragments hosted by the activity are found
     * too.
     */
    private fun visible(a: Activity, id: Int) = visible(a.window.decorView, id)

    /** Taps a button the user can see. */
    private fun tap(v: View, id: Int) {
        // performClick runs the listener even on a hidden view, so without this assertion a test
        // could press a button the user cannot see.
        assertTrue("button shown", visible(v, id))
        v.findViewById<View>(id).performClick()
    }
    private fun tap(a: Activity, id: Int) = tap(a.window.decorView, id)

    /** Taps a bottom-navigation tab and returns the tab's view. */
    private fun open(main: MainActivity, item: Int, tag: String): View {
        // Setting selectedItemId makes the BottomNavigationView act as if the item were tapped and
        // fire its selection listener; the tab is then looked up by its tag.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        return tab(main, tag)
    }

    /** The bound rows of a list, once a layout pass has run. */
    private fun rows(list: RecyclerView): List<View> {
        // Robolectric's paused main looper runs posted work only when idled; idling for 100 ms
        // lets pending adapter updates and the layout pass run, so childCount reflects bound rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // childCount counts only the rows laid out on screen, not every adapter item, so a row
        // scrolled out of view is not found.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The row of an outlet, once the list (filled in the background) shows it. */
    private fun row(list: RecyclerView, label: String): View {
        var found: View? = null
        // The rows are read again on every try, so a list refilled by a later sync is searched
        // afresh.
        waitUntil("row $label") { found = rows(list).firstOrNull { text(it, R.id.txtOutlet) == label }; found != null }
        return found!!
    }

    @Test
    fun logsInThenAutoLogsInAsTeamLeader() {
        val absen = tab(loginTl(), "absen")
        assertEquals("Agus Prasetyo", text(absen, R.id.txtName))
        assertEquals("Jakarta", text(absen, R.id.txtArea))
        // Checked out, with the outlets of the leader's team.
        assertTrue(visible(absen, R.id.containerOut))
        // The count of outlets in the leader's team.
        assertEquals("5 outlet", text(absen, R.id.txtOutlet))

        // Starting LoginActivity again must lead on to MainActivity without the form being filled
        // in.
        follow(start(LoginActivity::class.java), MainActivity::class.java)
    }

    @Test
    fun checksInAndOutAtAnOutlet() {
        val main = loginTl()
        setPosition(-6.2616, 106.8107) // about 15 m from Toko Sumber Rejeki
        tap(tab(main, "absen"), R.id.btnCheckin)
        val map = follow(main, MapActivity::class.java)
        val list = map.findViewById<ListView>(R.id.list_data)
        // The adapter is set only once the outlet list has loaded, so its presence marks the list
        // as ready.
        waitUntil("outlet list") { list.adapter != null }
        // first throws when no outlet has that name, which fails the test.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ModelOutlet).name == "Toko Sumber Rejeki" }
        // getView with a null convertView builds a fresh row, which performItemClick needs as its
        // view argument.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        click(map, R.id.btn_next)
        val checkIn = follow(map, CheckInActivity::class.java)
        takePhoto(checkIn, R.id.btnPhoto)
        click(checkIn, R.id.btnCheckin1)
        // The second button goes through tap, which asserts that it is shown, so the test needs
        // the first click to reveal it.
        tap(checkIn, R.id.btnCheckin2)

        val afterIn = follow(checkIn, MainActivity::class.java)
        var absen = tab(afterIn, "absen")
        // The check-in state shows only after the tab has finished loading, so containerIn is read
        // only once the loading container has gone.
        waitUntil("absen sync") { !visible(absen, R.id.containerLoading) }
        assertTrue(visible(absen, R.id.containerIn))
        assertEquals("Toko Sumber Rejeki", text(absen, R.id.txtOutletIn))

        tap(absen, R.id.btnCheckout)
        val checkOut = follow(afterIn, CheckOutActivity::class.java)
        assertEquals("Toko Sumber Rejeki", text(checkOut, R.id.txtOutlet))
        // The distance text ends in "m" only once a position fix has arrived.
        waitUntil("position fix") { text(checkOut, R.id.txtDistance).endsWith("m") }
        takePhoto(checkOut, R.id.btnPhoto)
        click(checkOut, R.id.btnCheckout1)
        tap(checkOut, R.id.btnCheckout2)

        absen = tab(follow(checkOut, MainActivity::class.java), "absen")
        waitUntil("absen sync") { !visible(absen, R.id.containerLoading) }
        assertTrue(visible(absen, R.id.containerOut))
        // Both containers are checked, so the tab must have switched fully back to the checked-out
        // state.
        assertTrue(!visible(absen, R.id.containerIn))
    }

    @Test
    fun verifiesAnOutletAndMovesIt() {
        val main = loginTl()
        var list = open(main, R.id.nav_location, "location").findViewById<RecyclerView>(R.id.listOutlet)
        val bu = row(list, "Warung Bu Tini")
        // Before verification the row shows location0; after it, the same row must show location1.
        assertTrue(visible(bu, R.id.location0))
        bu.findViewById<View>(R.id.containerOutlet).performClick()
        val outlet = follow(main, LocationActivity::class.java)
        tap(outlet, R.id.btnVerify)

        var again = follow(outlet, MainActivity::class.java)
        var tab = tab(again, "location")
        // A new MainActivity means a new tab view, so the list is looked up again after its sync.
        waitUntil("location sync") { !visible(tab, R.id.containerLoading) }
        list = tab.findViewById(R.id.listOutlet)
        assertTrue(visible(row(list, "Warung Bu Tini"), R.id.location1))

        // Toko Berkah Abadi has no position yet: no verify button, so the leader places it.
        row(list, "Toko Berkah Abadi").findViewById<View>(R.id.containerOutlet).performClick()
        var berkah = follow(again, LocationActivity::class.java)
        assertTrue(!visible(berkah, R.id.btnVerify))
        click(berkah, R.id.btnEdit)
        val edit = follow(berkah, LocationEditActivity::class.java)
        var map: GoogleMap? = null
        (edit.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync answers through a posted callback, so the map is only there after the looper
        // has run it.
        waitUntil("map") { map != null }
        // newLatLng keeps the zoom and moves only the target, which the save then takes as the
        // outlet's new position.
        map!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(FAR_LAT, OUTLET_LON)))
        click(edit, R.id.btnSave)

        again = follow(edit, MainActivity::class.java)
        tab = tab(again, "location")
        waitUntil("location sync") { !visible(tab, R.id.containerLoading) }
        row(tab.findViewById(R.id.listOutlet), "Toko Berkah Abadi").findViewById<View>(R.id.containerOutlet).performClick()
        berkah = follow(again, LocationActivity::class.java)
        // Placed now: offered for verification, and shown where the camera was.
        assertTrue(visible(berkah, R.id.btnVerify))
        var shown: GoogleMap? = null
        (berkah.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { shown = it }
        waitUntil("map") { shown != null }
        // The camera of the outlet screen must start at exactly the saved point.
        assertEquals(LatLng(FAR_LAT, OUTLET_LON), shown!!.cameraPosition.target)

        // Standing just there, the leader sees it 0 m away on the check-in map.
        setPosition(FAR_LAT, OUTLET_LON)
        tap(tab(again, "absen"), R.id.btnCheckin)
        val checkIn = follow(again, MapActivity::class.java)
        // With the device standing on the saved point, the outlet's distance must read 0m.
        waitUntil("distance") { outletRow(checkIn, "Toko Berkah Abadi").second == "0m" }
    }

    /** The row of a profile form field, by its label. */
    private fun field(profile: View, name: String): View {
        var found: View? = null
        waitUntil("field $name") {
            // The profile form is a list of categories, each with its own listDb list of fields;
            // rows idles the looper for both levels.
            found = rows(profile.findViewById(R.id.listCategory)).flatMap { rows(it.findViewById(R.id.listDb)) }
                .firstOrNull { text(it, R.id.txtData) == name }
            found != null
        }
        return found!!
    }

    /** Answers the picker the fragment opened with the given file. */
    private fun pick(main: Activity, file: File): Intent {
        // Takes the activity that was last started for a result, which must be a content picker.
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Sends RESULT_OK with the file's Uri back, as if the user had picked that file.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picker's intent is returned so that the caller can check which MIME type it asked
        // for.
        return picker.intent
    }

    @Test
    fun profileSavesTextsUploadsFilesAndLogsOut() {
        val main = loginTl()
        val profile = open(main, R.id.nav_profile, "profile")
        waitUntil("profile") { text(profile, R.id.txtName) == "Agus Prasetyo" }
        val nik = rebind(field(profile, "NIK")).findViewById<EditText>(R.id.editData) // bound again: no edit
        // The save button stays hidden until a text field has changed.
        assertTrue(!visible(profile, R.id.btnSaveText))
        assertEquals("3171020304850001", nik.text.toString())
        nik.setText("3171020304850009")
        tap(profile, R.id.btnSaveText)
        // The toast text is the app's confirmation message.
        waitUntil("text saved") { toast() == "Data profil tersimpan" }

        val photo = File(main.cacheDir, "agus.jpg")
        // A real 20×20 JPEG is written so that the upload carries actual image bytes.
        android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
            .let { bmp -> photo.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) } }
        tap(field(profile, "Foto Profil"), R.id.btnImgUpdate)
        pick(main, photo)
        waitUntil("photo saved") { toast() == "Foto tersimpan" }

        val cv = File(main.cacheDir, "cv_agus.txt").apply { writeText("CV Agus") }
        tap(field(profile, "CV"), R.id.btnFileNew)
        assertEquals("*/*", pick(main, cv).type)
        waitUntil("file saved") { toast() == "File tersimpan" }

        // A sync shows what the server now holds.
        profile.findViewById<View>(R.id.btnSync).performClick()
        // The sync has finished once the sync icon's animation has been cleared.
        waitUntil("profile sync") { profile.findViewById<View>(R.id.imgBtnSync).animation == null }
        assertEquals("3171020304850009", field(profile, "NIK").findViewById<EditText>(R.id.editData).text.toString())
        val photoName = ModelDbTl.getByKey(main, "foto_profil")!!.m_value!!
        // The stored photo name must differ from the one before the upload, and the server must
        // return content for it.
        assertTrue(photoName != "profil_agus.png" && get("/files/img_db_tl?filename=$photoName").isNotEmpty())
        val cvRow = field(profile, "CV")
        assertTrue(text(cvRow, R.id.txtFile).endsWith("cv_agus.txt"))
        tap(cvRow, R.id.btnFileDownload)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        val url = view.data.toString()
        // The host prefix is stripped because get takes a path on the test server.
        assertEquals("CV Agus", get(url.removePrefix("http://127.0.0.1:8765")))

        profile.findViewById<View>(R.id.btnLogout).performClick()
        val login = follow(main, LoginActivity::class.java)
        // After logout the login form is shown instead of the app going on to MainActivity.
        assertTrue(visible(login, R.id.containerForm))
    }
}
