/*
 * Drives the attendance flow through the app: the attendance tab's outlet targets, the map
 * screen's live outlet distances, check-in with a photo, check-out with notes, and the refusals
 * for a far verified outlet and for a missing position. The top-level helpers chain into one
 * another. openMap reaches the map screen from the tab, and outletRow and pick find an outlet's
 * list row by its shown name. checkIn runs pick, the check-in screen and synced in that order.
 */
package id.cynelia.bintang

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import id.cynelia.bintang.activity.CheckInActivity
import id.cynelia.bintang.activity.CheckOutActivity
import id.cynelia.bintang.activity.MainActivity
import id.cynelia.bintang.activity.MapActivity
import id.cynelia.bintang.helper.SharedData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Outlet 1 (verified, strict minimum 100 m) lies at -6.2615, 106.8106; these points are about 22 m and 1.1 km north. */
const val NEAR_LAT = -6.2613
/**
 * FAR_LAT is 0.0100 degrees north of the outlet. At about 111 km per degree that is about 1113 m,
 * which the map list shows as 1.1km.
 */
const val FAR_LAT = -6.2515
/**
 * Every test point shares the outlet's longitude, so only the latitude gap sets the distance.
 * NEAR_LAT is 0.0002 degrees off, about 22 m.
 */
const val OUTLET_LON = 106.8106

/** The rows of a table as the user reads them. */
fun rows(table: TableLayout): List<List<String>> = (0 until table.childCount).map { r ->
    val row = table.getChildAt(r) as TableRow
    (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
}

/** Taps the target cell of a table row and reads the per-brand target dialog it opens. */
fun targetDialog(table: TableLayout, row: Int, cell: Int): String {
    (table.getChildAt(row) as TableRow).getChildAt(cell).performClick()
    // This reads the newest dialog, so the click must have shown one synchronously. If the cell
    // opened none, an older dialog would be read.
    return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.targets).text.toString()
}

fun AppTest.openMap(main: MainActivity): MapActivity {
    tab(main, "absen").findViewById<View>(R.id.btnCheckin).performClick()
    return follow(main, MapActivity::class.java)
}

/** The list row of an outlet on the map screen: its index and shown distance. */
fun AppTest.outletRow(map: MapActivity, name: String): Pair<Int, String> {
    val list = map.findViewById<ListView>(R.id.list_data)
    // getView with a null convertView builds a fresh row for each index, so the text comes from
    // the adapter's current data rather than from laid-out views. first throws if no row carries
    // the name.
    val i = (0 until list.adapter.count).first { text(list.adapter.getView(it, null, list), R.id.txtOutlet) == name }
    return i to text(list.adapter.getView(i, null, list), R.id.txtDistance)
}

fun AppTest.pick(map: MapActivity, name: String) {
    val list = map.findViewById<ListView>(R.id.list_data)
    val i = outletRow(map, name).first
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
}

/** Picks Toko Sumber Rejeki, takes the photo and checks in; returns the attendance screen it lands on, synced. */
fun AppTest.checkIn(map: MapActivity): MainActivity {
    pick(map, "Toko Sumber Rejeki")
    click(map, R.id.btn_next)
    val checkin = follow(map, CheckInActivity::class.java)
    takePhoto(checkin, R.id.btnPhoto)
    click(checkin, R.id.btnCheckin1)
    click(checkin, R.id.btnCheckin2)
    val main = follow(checkin, MainActivity::class.java)
    waitUntil("attendance synced") { synced(main) }
    return main
}

/** The attendance tab has redrawn from a finished sync (both state views are shown before the first draw). */
fun AppTest.synced(main: MainActivity): Boolean = tab(main, "absen").let {
    // The != works as an exclusive or: exactly one of the in and out containers must be gone.
    // Before the first draw neither is gone, so both sides are false and the check fails until a
    // finished sync hides one of them.
    it.findViewById<View>(R.id.containerLoading).visibility == View.GONE &&
        (it.findViewById<View>(R.id.containerIn).visibility == View.GONE) != (it.findViewById<View>(R.id.containerOut).visibility == View.GONE)
}

class AbsenTest : AppTest() {
    @Test
    fun attendanceTabShowsOutletTargetsAndSyncs() {
        val main = loginSpg()
        val absen = tab(main, "absen")
        assertEquals(View.VISIBLE, absen.findViewById<View>(R.id.containerOut).visibility)
        assertEquals(View.GONE, absen.findViewById<View>(R.id.containerIn).visibility)
        val table = absen.findViewById<TableLayout>(R.id.table_target)
        val shown = rows(table)
        assertEquals(listOf("Outlet", "Target", "Sales MTD"), shown[0])
        // Each cut name is 12 characters plus three dots, 15 in all. The third name has 14
        // characters and fits whole.
        assertEquals(listOf("Toko Sumber ...", "Minimarket M...", "Warung Bu Tini", "Toko Berkah ..."), shown.drop(1).map { it[0] }) // cut at 15 on a narrow screen
        // Row 0 is the header, so index 3 is the third outlet, with a target of 600 and no sales.
        assertEquals(listOf("Warung Bu Tini", "600", "0"), shown[3])
        // Row 1, cell 1 is the first outlet's target. Its per-brand lines, 900 and 600, add up to
        // the 1500 that the progress table shows after check-in.
        assertEquals("Bintang : 900\nHeineken : 600", targetDialog(table, 1, 1))
        // An outlet without per-brand figures gets the fixed fallback text instead of a breakdown.
        assertEquals("Target lama, target per brand tidak tersedia", targetDialog(table, 3, 1))

        // The sync button pulls the attendance data again from the server.
        SharedData.setKey(main, "spg_name", "")
        // The stored name was blanked just before this tap, so the name check in the wait can pass
        // only once this sync has answered and written the name back.
        absen.findViewById<View>(R.id.btnSync).performClick()
        waitUntil("synced name") { text(absen, R.id.txtName) == "Siti Aminah" && synced(main) }
        assertEquals(5, table.childCount)
    }

    @Test
    fun checksInAtPickedOutletWithLiveDistanceAndPhoto() {
        setPosition(NEAR_LAT, OUTLET_LON)
        val map = openMap(loginSpg())
        val near = outletRow(map, "Toko Sumber Rejeki").second
        // The regex allows 20 to 29 m, which leaves room around the 22 m worked out from the
        // 0.0002-degree gap. near is kept for the comparison after the device moves back.
        assertTrue(near, Regex("(2[0-9])m").matches(near))
        assertEquals("", outletRow(map, "Toko Berkah Abadi").second) // no coordinates, no distance
        pauseAndResume(map) // as when the user comes back to the screen
        setPosition(FAR_LAT, OUTLET_LON)
        waitUntil("distance follows the device") { outletRow(map, "Toko Sumber Rejeki").second == "1.1km" }
        setPosition(NEAR_LAT, OUTLET_LON)
        // Moving back must give exactly the same text, so the shown distance depends on the
        // current position alone.
        waitUntil("distance back") { outletRow(map, "Toko Sumber Rejeki").second == near }

        val main = checkIn(map)
        assertEquals("Check in berhasil di Toko Sumber Rejeki", toast())
        val absen = tab(main, "absen")
        assertEquals(View.VISIBLE, absen.findViewById<View>(R.id.containerIn).visibility)
        assertEquals("Toko Sumber Rejeki", text(absen, R.id.txtOutlet))
        assertEquals("-", text(absen, R.id.txtNotes))
        val progress = absen.findViewById<TableLayout>(R.id.tableProgress)
        assertEquals(listOf("Target", "Sales MTD", "Sales today"), rows(progress)[0])
        // Columns 0 and 2 are the target and today's sales; the month-to-date column in between is
        // skipped.
        assertEquals(listOf("1500", "0"), rows(progress)[1].let { listOf(it[0], it[2]) })
        assertEquals("Bintang : 900\nHeineken : 600", targetDialog(progress, 1, 0))
    }

    @Test
    fun checksOutWithPhotoNotesAndPosition() {
        setPosition(NEAR_LAT, OUTLET_LON)
        val main = checkIn(openMap(loginSpg()))
        tab(main, "absen").findViewById<View>(R.id.btnCheckout).performClick()
        val out = follow(main, CheckOutActivity::class.java)
        assertEquals("Toko Sumber Rejeki", text(out, R.id.txtOutlet))
        waitUntil("distance shown") { Regex("2[0-9]m").matches(text(out, R.id.txtDistance)) }
        out.findViewById<EditText>(R.id.editNotes).setText("Rak penuh")
        takePhoto(out, R.id.btnPhoto)
        // A second shot cancelled in the camera: the screen keeps the first photo and its updates.
        click(out, R.id.btnPhoto)
        // The screen is paused and resumed while the camera is open. It then receives a cancelled
        // result, with no data, for the intent that the second tap started.
        pauseAndResume(out)
        shadowOf(out).receiveResult(shadowOf(out).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // This point is 0.0001 degrees off, about 11 m. A match of 10 to 19 m shows that position
        // updates survived the pause and the cancelled shot.
        setPosition(NEAR_LAT - 0.0001, OUTLET_LON)
        waitUntil("distance after the camera") { Regex("1[0-9]m").matches(text(out, R.id.txtDistance)) }
        click(out, R.id.btnCheckout1)
        click(out, R.id.btnCheckout2)
        val back = follow(out, MainActivity::class.java)
        waitUntil("attendance synced") { synced(back) }
        assertEquals("Check out berhasil", toast())
        assertEquals(View.VISIBLE, tab(back, "absen").findViewById<View>(R.id.containerOut).visibility)
        assertEquals("Rak penuh", SharedData.getKey(back, "spg_last_notes")) // as the server now holds it
    }

    @Test
    fun strictDistanceRefusesOnlyAFarVerifiedOutlet() {
        setPosition(FAR_LAT, OUTLET_LON)
        val map = openMap(loginSpg())
        waitUntil("distance") { outletRow(map, "Toko Sumber Rejeki").second == "1.1km" }
        pick(map, "Toko Sumber Rejeki")
        click(map, R.id.btn_next)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Jarak Anda ke outlet harus kurang dari 100m", toast())
        assertNull(shadowOf(map).nextStartedActivity)

        // An unverified outlet is not held to the distance.
        pick(map, "Warung Bu Tini")
        click(map, R.id.btn_next)
        val checkin = follow(map, CheckInActivity::class.java)
        assertEquals("Warung Bu Tini", text(checkin, R.id.txtOutlet))
        assertEquals(View.GONE, checkin.findViewById<View>(R.id.cardWarning).visibility)
    }

    @Test
    fun checkInNeedsAPositionAndAPhoto() {
        val main = loginSpg()
        // Opened before the location permission is granted; the permission dialog pauses the screen.
        val location = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Location is denied before the map opens and granted afterwards, so the screen first
        // starts without location access.
        shadowOf(main.application).denyPermissions(*location)
        val map = openMap(main)
        shadowOf(main.application).grantPermissions(*location)
        pauseAndResume(map)
        // Each read of nextStartedActivity takes one entry off Robolectric's queue. The loop
        // therefore empties the queue, and the later assertNull sees only what the next tap
        // starts.
        while (shadowOf(map).nextStartedActivity != null) Unit // the permission requests
        click(map, R.id.btn_next)
        assertEquals("Lokasi Anda belum ditemukan, mohon tunggu sebentar", toast())
        assertNull(shadowOf(map).nextStartedActivity)

        setPosition(NEAR_LAT, OUTLET_LON)
        waitUntil("distance") { outletRow(map, "Toko Sumber Rejeki").second.isNotEmpty() }
        pick(map, "Toko Sumber Rejeki")
        click(map, R.id.btn_next)
        val checkin = follow(map, CheckInActivity::class.java)
        click(checkin, R.id.btnCheckin1)
        assertEquals("Ambil foto terlebih dahulu", toast())
        assertEquals(View.GONE, checkin.findViewById<View>(R.id.btnCheckin2).visibility)
    }

    @Test
    fun mapsActivityShowsOneMarker() {
        // MapsActivity is checked on its own: one titled marker at -34 latitude, with the camera
        // centred on 151 longitude.
        val maps = start(MapsActivity::class.java)
        var map: GoogleMap? = null
        ((maps as FragmentActivity).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("map") { map != null }
        assertEquals(1, map!!.markers.size)
        assertEquals("Marker in Sydney", map!!.markers[0].title)
        assertEquals(-34.0, map!!.markers[0].position.latitude, 0.0)
        assertEquals(151.0, map!!.cameraPosition.target.longitude, 0.0)
    }
}
