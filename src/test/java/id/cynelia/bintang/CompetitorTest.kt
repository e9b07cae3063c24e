/*
 * Covers the competitor-activity flow: the tab's notice of unfilled outlets, an outlet's activity
 * list, the add form with brand, mechanism, merchandise, period and two photos, then deletion. A
 * second test covers the order in which the form refuses an upload. The private helpers share
 * request. openAdd stores the intent that the outlet screen started for a result, the form is
 * started with that intent, and returnResult later gets the same intent back so the outcome
 * returns to the outlet screen.
 */
package id.cynelia.bintang

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import id.cynelia.bintang.activity.CompActivity
import id.cynelia.bintang.activity.MainActivity
import id.cynelia.bintang.activity.TambahCaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CompetitorTest : TabTest() {
    /**
     * openAdd writes this and returnResult reads it, so openAdd must run before a result is
     * returned.
     */
    private lateinit var request: Intent

    /** Taps add on an outlet's screen and opens the form it asked for. */
    private fun openAdd(comp: CompActivity): TambahCaActivity {
        click(comp, R.id.btnAdd)
        request = shadowOf(comp).nextStartedActivityForResult.intent
        return start(TambahCaActivity::class.java, request)
    }

    private fun openOutlet(main: MainActivity, name: String): CompActivity {
        row(tab(main, "comp").findViewById(R.id.listOutlet), R.id.txtOutlet, name).performClick()
        return follow(main, CompActivity::class.java)
    }

    private fun select(add: TambahCaActivity, spinner: Int, position: Int) {
        add.findViewById<Spinner>(spinner).setSelection(position)
        // Idling lets the spinner's selection listener run, so the form's fields have changed
        // before the next check.
        idle()
    }

    private fun pickMerch(add: TambahCaActivity, index: Int) {
        click(add, R.id.spinnerMerch)
        val d = dialog() as AlertDialog
        // The dialog is the multi-choice one that MultiSelectionSpinner shows on a tap. An item
        // click toggles that index before confirm, so each call adds one index to the checked set.
        d.listView.performItemClick(null, index, index.toLong())
        confirm(d)
    }

    private fun upload(add: TambahCaActivity): String? {
        click(add, R.id.btnUploadCa)
        return toast()
    }

    @Test
    fun addsActivityWithTwoPhotosAndMerchThenDeletesIt() {
        val main = loginSpg()
        val compTab = openTab(main, R.id.nav_competitor, "comp")
        assertEquals("Terdapat aktivitas kompetitor yang belum terisi pada outlet:\n- Minimarket Maju Jaya\n- Warung Bu Tini\n- Toko Berkah Abadi", message())
        val comp = openOutlet(main, "Minimarket Maju Jaya")
        assertEquals("Competitor Act: Minimarket Maju Jaya", comp.title)
        assertTrue(rows(comp.findViewById(R.id.listCa)).isEmpty())

        val add = openAdd(comp)
        // Brands: [Bir Impor], San Miguel, [Bir Lokal], Anker, Prost, [Lainnya], Anggur Orang Tua.
        select(add, R.id.spinnerBrand, 3)
        // Mechanisms: [Diskon], Potongan harga, Harga spesial, [Bundling], Beli X gratis Y, [Merchandise], Gratis merchandise.
        select(add, R.id.spinnerMech, 6)
        // Counting from zero over the listed rows, brand 3 and mechanism 6 are each the first
        // plain entry after a header. Mechanism 6 is the one that brings up the merchandise
        // picker.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.containerMerch).visibility)
        assertEquals("Minimal beli (pcs)", text(add, R.id.txtField1))
        add.findViewById<EditText>(R.id.editField1).setText("6")
        pickMerch(add, 1)
        pickMerch(add, 3)
        pickDate(add.findViewById(R.id.txtPeriod1), 2025, 0, 5)
        pickDate(add.findViewById(R.id.txtPeriod2), 2025, 1, 20)
        // pickDate takes a zero-based month, so month 0 shows as 1, without zero padding.
        assertEquals("2025-1-5", text(add, R.id.txtPeriod1))
        add.findViewById<EditText>(R.id.editDesc).setText("Gratis gelas")
        takePhoto(add, R.id.btnImgMaterial)
        // takePhoto writes into the newest picture file: age the first so the second is newest.
        add.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.forEach { it.setLastModified(0) }
        takePhoto(add, R.id.btnImgActivity)
        click(add, R.id.btnUploadCa)
        waitUntil("activity uploaded") { add.isFinishing }
        assertEquals("Aktivitas kompetitor tersimpan", toast())
        returnResult(add, comp, request)

        val shown = rows(comp.findViewById(R.id.listCa)).single()
        assertEquals("Anker", text(shown, R.id.txtBrand))
        // The two picked merchandise names appear in item order, index 1 then index 3, after the
        // mechanism's field label and value.
        assertEquals("Merchandise - Gratis merchandise (Minimal beli (pcs): 6; merchandise: Gelas, Payung)", text(shown, R.id.txtType))
        // The list shows zero-padded months, so months 0 and 1 from the pickers become 01 and 02.
        assertEquals("2025-01-05 - 2025-02-20", text(shown, R.id.txtPeriode))
        assertEquals("Gratis gelas", text(shown, R.id.txtDesc))

        // The server holds it: a sync of the tab no longer lists the outlet as unfilled.
        compTab.findViewById<View>(R.id.btnSync).performClick()
        // The outlet drops out of the notice, and the other two stay in the same order.
        waitUntil("synced notice") { message() == "Terdapat aktivitas kompetitor yang belum terisi pada outlet:\n- Warung Bu Tini\n- Toko Berkah Abadi" }

        shown.findViewById<View>(R.id.btnHapus).performClick()
        assertEquals("Hapus competitor activity?", message())
        confirm()
        // After the confirmation, the list empties once the delete has gone through.
        waitUntil("activity deleted") { rows(comp.findViewById(R.id.listCa)).isEmpty() }
    }

    @Test
    fun addChecksPeriodMechanismFieldsMerchAndPhotos() {
        val main = loginSpg()
        openTab(main, R.id.nav_competitor, "comp")
        val add = openAdd(openOutlet(main, "Warung Bu Tini"))
        idle()
        // Header rows are passed over: the first brand and the first mechanism are picked.
        assertEquals("San Miguel", (add.findViewById<Spinner>(R.id.spinnerBrand).selectedItem))
        // The first mechanism takes one field, so the second field and the merchandise picker stay
        // hidden.
        assertEquals("Potongan (%)", text(add, R.id.txtField1))
        assertEquals(View.GONE, add.findViewById<View>(R.id.containerField2).visibility)
        assertEquals(View.GONE, add.findViewById<View>(R.id.containerMerch).visibility)
        // Each upload tap stops at the first missing item, in this order: period, mechanism
        // fields, merchandise, material photo, activity photo. The test fills them one at a time
        // to reach each message.
        assertEquals("Tentukan periode terlebih dahulu", upload(add))
        pickDate(add.findViewById(R.id.txtPeriod1), 2025, 5, 1)
        pickDate(add.findViewById(R.id.txtPeriod2), 2025, 5, 30)
        assertEquals("Lengkapi bagian tipe promo \"Potongan (%)\"terlebih dahulu", upload(add))
        // With mechanism 2 and field1 filled, the refusal names another field, so this mechanism
        // asks for more than field1.
        select(add, R.id.spinnerMech, 2)
        add.findViewById<EditText>(R.id.editField1).setText("30000")
        assertEquals("Lengkapi bagian tipe promo \"Harga promo\"terlebih dahulu", upload(add))
        select(add, R.id.spinnerMech, 6)
        add.findViewById<EditText>(R.id.editField1).setText("6")
        assertEquals("Pilih merchandise terlebih dahulu", upload(add))
        pickMerch(add, 0)
        assertEquals("Ambil foto POSM terlebih dahulu", upload(add))
        takePhoto(add, R.id.btnImgMaterial)
        assertEquals("Ambil foto aktivitas terlebih dahulu", upload(add))
        // Nothing was sent.
        assertEquals("Unggah Activity", text(add, R.id.btnUploadText))
    }
}
