/*
 * Exercises the POSM screens: the tab's notice of unfilled outlets and its outlet order, adding a
 * POSM with a photo on the first page and then deleting it, and on the second page the required
 * description, the required photo and the brand picker. Each add follows one pattern. Tap
 * btn_tambah, take the intent it started for a result, start the form with that intent, and hand
 * the result back with returnResult so the page shows the new row.
 */
package id.cynelia.bintang

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import id.cynelia.bintang.activity.POSMActivity
import id.cynelia.bintang.activity.TambahPOSMActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PosmTest : TabTest() {
    @Test
    fun addsPosmWithPhotoThenDeletesIt() {
        val main = loginSpg()
        val posmTab = openTab(main, R.id.nav_psom, "posm")
        // Only the first outlet has POSM in the seed.
        assertEquals("Terdapat POSM yang belum terisi pada outlet:\n- Minimarket Maju Jaya\n- Warung Bu Tini\n- Toko Berkah Abadi", message())
        assertEquals(listOf("Toko Sumber Rejeki", "Minimarket Maju Jaya", "Warung Bu Tini", "Toko Berkah Abadi"),
            rows(posmTab.findViewById(R.id.listOutlet)).map { text(it, R.id.txtOutlet) })
        row(posmTab.findViewById(R.id.listOutlet), R.id.txtOutlet, "Minimarket Maju Jaya").performClick()
        val posm = follow(main, POSMActivity::class.java)
        assertEquals("POSM: Minimarket Maju Jaya", posm.title)
        // Page 0 holds the outlet's own POSM. Page 1, used in the second test, takes a competitor
        // brand.
        val mbi = page(posm, 0)
        assertTrue(rows(mbi.findViewById(R.id.listPosm)).isEmpty())

        mbi.findViewById<View>(R.id.btn_tambah).performClick()
        val request = shadowOf(posm).nextStartedActivityForResult.intent
        val add = start(TambahPOSMActivity::class.java, request)
        // Type index 1 is the one later listed as Wobbler.
        add.findViewById<Spinner>(R.id.spinnerType).setSelection(1)
        add.findViewById<EditText>(R.id.editDesc).setText("Wobbler di rak bir")
        takePhoto(add, R.id.btnPhoto)
        click(add, R.id.btnUpload)
        waitUntil("POSM uploaded") { add.isFinishing }
        assertEquals("POSM tersimpan", toast())
        returnResult(add, posm, request)
        // single fails unless exactly one row is shown.
        val shown = rows(mbi.findViewById(R.id.listPosm)).single()
        assertEquals("Wobbler", text(shown, R.id.txtType))
        assertEquals("Wobbler di rak bir", text(shown, R.id.txtDesc))

        // The server holds it: a sync of the tab no longer lists the outlet as unfilled.
        posmTab.findViewById<View>(R.id.btnSync).performClick()
        waitUntil("synced notice") { message() == "Terdapat POSM yang belum terisi pada outlet:\n- Warung Bu Tini\n- Toko Berkah Abadi" }

        shown.findViewById<View>(R.id.btnHapus).performClick()
        assertEquals("Hapus POSM?", message())
        confirm()
        waitUntil("POSM deleted") { rows(mbi.findViewById(R.id.listPosm)).isEmpty() }
        // The confirmation dialog is closed once the delete is done.
        assertFalse(dialog().isShowing)
    }

    @Test
    fun addChecksDescriptionAndPhotoAndCompetitorPosmTakesABrand() {
        val main = loginSpg()
        row(openTab(main, R.id.nav_psom, "posm").findViewById(R.id.listOutlet), R.id.txtOutlet, "Warung Bu Tini").performClick()
        val posm = follow(main, POSMActivity::class.java)
        val competitor = page(posm, 1)
        competitor.findViewById<View>(R.id.btn_tambah).performClick()
        val request = shadowOf(posm).nextStartedActivityForResult.intent
        val add = start(TambahPOSMActivity::class.java, request)
        idle()
        // The brand picker passes over its category header rows.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.containerBrandC).visibility)
        // Index 0 is a header row, so the default selection lands on index 1.
        assertEquals("San Miguel", add.findViewById<Spinner>(R.id.spinnerBrand).selectedItem)
        // The description is checked before the photo. Both refusals come before anything is sent,
        // so the button keeps its label.
        click(add, R.id.btnUpload)
        assertEquals("Isi keterangan terlebih dahulu", toast())
        add.findViewById<EditText>(R.id.editDesc).setText("Wobbler Prost")
        click(add, R.id.btnUpload)
        assertEquals("Ambil foto terlebih dahulu", toast())
        assertEquals("Unggah POSM", text(add, R.id.btnUploadText))

        // Index 4 is the second brand under the second header row.
        add.findViewById<Spinner>(R.id.spinnerBrand).setSelection(4)
        takePhoto(add, R.id.btnPhoto)
        click(add, R.id.btnUpload)
        waitUntil("POSM uploaded") { add.isFinishing }
        returnResult(add, posm, request)
        val shown = rows(competitor.findViewById(R.id.listPosm)).single()
        assertEquals("Prost", text(shown, R.id.txtBrand))
        // spinnerType was never changed in this test, so Poster is the form's default type on this
        // page.
        assertEquals("Poster", text(shown, R.id.txtType))
    }
}
