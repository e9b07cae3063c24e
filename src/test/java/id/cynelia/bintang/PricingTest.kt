/*
 * Tests price entry per SKU on the pricing screen. On the MBI page each SKU row under a brand row
 * opens a dialog directly; on the competitor page the rows sit under expandable category rows.
 * Prefilled stored prices, the required price and a failed send are also covered. priceDialog and
 * field are the shared path: tap a SKU row's container, take the dialog it opened, then read or
 * set its fields.
 */
package id.cynelia.bintang

import android.app.Dialog
import android.view.View
import android.widget.EditText
import id.cynelia.bintang.activity.PricingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PricingTest : TabTest() {
    /**
     * Logs in afresh on each call before opening the named outlet.
     */
    private fun openOutlet(name: String): PricingActivity {
        val main = loginSpg()
        val pricingTab = openTab(main, R.id.nav_pricing, "pricing")
        row(pricingTab.findViewById(R.id.listOutlet), R.id.txtOutlet, name).performClick()
        return follow(main, PricingActivity::class.java)
    }

    /** Taps a SKU row of a brand row and gives the price dialog it opens. */
    private fun priceDialog(brandRow: View, sku: String): Dialog {
        // The tap goes to containerSku inside the row, not to the row itself.
        row(brandRow.findViewById(R.id.listSku), R.id.txtSku, sku).findViewById<View>(R.id.containerSku).performClick()
        return dialog()
    }

    private fun field(d: Dialog, id: Int) = d.findViewById<EditText>(id)

    @Test
    fun entersMbiAndCompetitorPrices() {
        val main = loginSpg()
        val pricingTab = openTab(main, R.id.nav_pricing, "pricing")
        assertEquals("Terdapat pricing yang belum terisi pada outlet:\n- Minimarket Maju Jaya\n- Warung Bu Tini\n- Toko Berkah Abadi", message())
        row(pricingTab.findViewById(R.id.listOutlet), R.id.txtOutlet, "Minimarket Maju Jaya").performClick()
        val pricing = follow(main, PricingActivity::class.java)
        assertEquals("Pricing: Minimarket Maju Jaya", pricing.title)
        // Without its outlet id the screen closes.
        assertTrue(start(PricingActivity::class.java, android.content.Intent().putExtra("target_id", "1")).isFinishing)

        // MBI: brand rows hold their SKUs.
        val mbi = page(pricing, 0).findViewById<View>(R.id.listBrand)
        val d = priceDialog(row(mbi, R.id.txtBrand, "Bintang"), "Bintang Pilsener Kaleng 330ml")
        // A SKU with no stored price opens with an empty price field.
        assertEquals("", field(d, R.id.editPrice).text.toString())
        field(d, R.id.editPrice).setText("18000")
        field(d, R.id.editPromo).setText("16500")
        d.findViewById<View>(R.id.btnSubmit).performClick()
        // The dialog closing is the sign that the save has finished.
        waitUntil("MBI price saved") { !d.isShowing }
        // Opened again, the dialog shows the saved 18000 and 16500, so the values are kept for
        // that row.
        val again = priceDialog(row(mbi, R.id.txtBrand, "Bintang"), "Bintang Pilsener Kaleng 330ml")
        assertEquals("18000", field(again, R.id.editPrice).text.toString())
        assertEquals("16500", field(again, R.id.editPromo).text.toString())
        again.dismiss()

        // Competitor: category rows (no "zzz_" one) expand to show their brands and SKUs.
        val cats = page(pricing, 1).findViewById<View>(R.id.listCat)
        assertEquals(listOf("Bir Lokal", "Bir Impor"), rows(cats).map { text(it, R.id.txtCat) })
        val lokal = row(cats, R.id.txtCat, "Bir Lokal")
        assertFalse(lokal.findViewById<View>(R.id.expandable_layout).isShown)
        // The row starts collapsed. A tap on its header both expands it and shows its close
        // control.
        lokal.findViewById<View>(R.id.headerCat).performClick()
        assertTrue(lokal.findViewById<View>(R.id.expandable_layout).isShown)
        assertEquals(View.VISIBLE, lokal.findViewById<View>(R.id.containerClose).visibility)
        val c = priceDialog(row(lokal.findViewById(R.id.listBrand), R.id.txtBrand, "Prost"), "Prost Botol 620ml")
        field(c, R.id.editPrice).setText("21000")
        field(c, R.id.editDesc).setText("Harga rak")
        c.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("competitor price saved") { !c.isShowing }

        // The server holds both: a sync of the tab no longer lists the outlet as unfilled.
        pricingTab.findViewById<View>(R.id.btnSync).performClick()
        waitUntil("synced notice") { message() == "Terdapat pricing yang belum terisi pada outlet:\n- Warung Bu Tini\n- Toko Berkah Abadi" }
        // The category row is looked up again after the sync and opened through containerOpen
        // before its stored price is read.
        val lokalAgain = row(page(pricing, 1).findViewById(R.id.listCat), R.id.txtCat, "Bir Lokal")
        lokalAgain.findViewById<View>(R.id.containerOpen).performClick()
        val stored = priceDialog(row(lokalAgain.findViewById(R.id.listBrand), R.id.txtBrand, "Prost"), "Prost Botol 620ml")
        assertEquals("21000", field(stored, R.id.editPrice).text.toString())
        assertEquals("Harga rak", field(stored, R.id.editDesc).text.toString())
    }

    @Test
    fun storedPriceIsPrefilledAndPriceIsRequired() {
        val pricing = openOutlet("Toko Sumber Rejeki")
        val d = priceDialog(row(page(pricing, 0).findViewById(R.id.listBrand), R.id.txtBrand, "Bintang"), "Bintang Pilsener Botol 620ml")
        assertEquals("32000", field(d, R.id.editPrice).text.toString())
        assertEquals("29500", field(d, R.id.editPromo).text.toString())
        // The first outlet's seeded price opens prefilled in all three fields.
        assertEquals("Harga per botol", field(d, R.id.editDesc).text.toString())
        field(d, R.id.editPrice).setText("")
        d.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("Harga / pcs harus diisi", toast())
        assertTrue(d.isShowing)
        // The button still carries its idle label, so no send was started.
        assertEquals("Simpan Data", text(d.findViewById(R.id.btnSubmit), R.id.btn_simpan_text))

        // Without a connection the dialog stays ready for another try.
        field(d, R.id.editPrice).setText("33000")
        stopServer()
        d.findViewById<View>(R.id.btnSubmit).performClick()
        // With the server stopped, the send fails with the connection toast.
        waitUntil("network error") { toast() == "Tidak dapat terhubung ke server, mohon cek koneksi internet" }
        assertEquals("Simpan Data", text(d.findViewById(R.id.btnSubmit), R.id.btn_simpan_text))
        // After the failure the button's label and clickability are restored, so another try is
        // possible.
        assertTrue(d.findViewById<View>(R.id.btnSubmit).isClickable)
        d.dismiss()

        // The priced row bound again to a SKU without a price loses its mark.
        val skus = row(page(pricing, 0).findViewById(R.id.listBrand), R.id.txtBrand, "Bintang").findViewById<View>(R.id.listSku)
        // rebind binds the priced row's view to the index of the unpriced SKU, as the list does
        // when it reuses a view.
        val unpriced = rebind(row(skus, R.id.txtSku, "Bintang Pilsener Botol 620ml"),
            rows(skus).indexOf(row(skus, R.id.txtSku, "Bintang Pilsener Kaleng 330ml")))
        // The mark is read from containerGreen's left padding. A value of 0 means the new binding
        // reset it instead of keeping the priced row's state.
        assertEquals(0, unpriced.findViewById<View>(R.id.containerGreen).paddingLeft)
    }
}
