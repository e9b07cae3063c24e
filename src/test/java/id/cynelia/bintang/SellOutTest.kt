/*
 * Checks entering sell-out quantities per product after a checked-in visit, and how they show on
 * the attendance tab, in list rows bound again, and on the history web page. openBintang goes from
 * the attendance tab's sell-out button to the brand list, then expands the first brand. It returns
 * the sell-out activity and its product list. The test saves quantities and hands the sell-out
 * screen's result back to the main screen by hand. It then reopens the screen and matches the
 * history page's HTML against a pattern.
 */
package id.cynelia.bintang

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import androidx.recyclerview.widget.RecyclerView
import id.cynelia.bintang.activity.HistoryActivity
import id.cynelia.bintang.activity.MainActivity
import id.cynelia.bintang.activity.SellOutActivity
import id.cynelia.bintang.helper.SharedData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SellOutTest : AppTest() {
    /** Opens the sell-out screen from the attendance tab and expands the Bintang brand row. */
    private fun openBintang(main: MainActivity): Pair<SellOutActivity, RecyclerView> {
        tab(main, "absen").findViewById<View>(R.id.btnSellout).performClick()
        val sellout = follow(main, SellOutActivity::class.java)
        val brands = sellout.findViewById<RecyclerView>(R.id.listBrand)
        waitUntil("brands listed") { brands.childCount == 4 }
        assertEquals(listOf("Bintang", "Bintang Zero", "Heineken", "Guinness"), (0 until 4).map { text(brands.getChildAt(it), R.id.txtBrand) })
        val bintang = rebind(brands.getChildAt(0)) // a row bound again, as when the list scrolls back
        assertEquals(View.GONE, bintang.findViewById<View>(R.id.expandable_layout).visibility)
        bintang.findViewById<View>(R.id.headerBrand).performClick()
        // The close control shows once the row is expanded.
        assertEquals(View.VISIBLE, bintang.findViewById<View>(R.id.containerClose).visibility)
        val skus = bintang.findViewById<RecyclerView>(R.id.listSku)
        waitUntil("skus listed") { skus.childCount == 3 }
        return sellout to skus
    }

    @Test
    fun entersSellOutPerSkuByBrandThenOpensPastSellOutPage() {
        // Set before the map opens, so check-in reads this position.
        setPosition(NEAR_LAT, OUTLET_LON)
        val main = checkIn(openMap(loginSpg()))
        val absen = tab(main, "absen")
        val (sellout, skus) = openBintang(main)
        // Taken after openBintang, this is the request that started the sell-out screen; it is
        // kept so its result can be routed back later.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(listOf("Bintang Pilsener Botol 620ml", "Bintang Pilsener Kaleng 330ml", "Bintang Radler Lemon 330ml"),
            (0 until 3).map { text(skus.getChildAt(it), R.id.txtSku) })
        assertEquals(View.GONE, skus.getChildAt(2).findViewById<View>(R.id.containerCarton).visibility) // sold by the piece only
        skus.getChildAt(0).findViewById<EditText>(R.id.editPcs).setText("5")
        skus.getChildAt(0).findViewById<EditText>(R.id.editCarton).setText("1")
        // Sends the entries; the screen finishes once the server has them.
        click(sellout, R.id.btn_simpan)
        waitUntil("sell-out sent") { sellout.isFinishing }

        // Back on the attendance tab, today's sales: 5 bottles + 1 carton of 12.
        shadowOf(main).receiveResult(request.intent, shadowOf(sellout).resultCode, shadowOf(sellout).resultIntent)
        val progress = absen.findViewById<TableLayout>(R.id.tableProgress)
        // Second row, third cell: 5 + 1 × 12 = 17; polled because the tab reloads over the
        // network.
        waitUntil("today's sales") { rows(progress)[1][2] == "17" }

        // Opened again, the screen shows what was sent.
        val sent = openBintang(main).second.getChildAt(0)
        assertEquals("5", text(sent, R.id.editPcs))
        // Its row bound again to a SKU with nothing sent and no carton, then back: each shows its own.
        waitUntil("picture") { sent.findViewById<ImageView>(R.id.imgSku).drawable != null }
        // Typed but not saved; it must survive the rebinds.
        sent.findViewById<EditText>(R.id.editPcs).setText("7")
        val radler = rebind(sent, 2)
        assertNull(radler.findViewById<ImageView>(R.id.imgSku).drawable) // it has none
        assertEquals("", text(radler, R.id.editPcs))
        assertEquals(View.GONE, radler.findViewById<View>(R.id.containerCarton).visibility)
        radler.findViewById<EditText>(R.id.editPcs).setText("3")
        val back = rebind(radler, 0)
        // Each product keeps its own typed value: 7, not the sent 5 or the other row's 3.
        assertEquals("7", text(back, R.id.editPcs))
        assertEquals(View.VISIBLE, back.findViewById<View>(R.id.containerCarton).visibility)

        absen.findViewById<View>(R.id.btnHistory).performClick()
        val history = follow(main, HistoryActivity::class.java)
        // The history page is keyed by the stored session token.
        val path = "/edit-sellout/${SharedData.getKey(main, "spg_token")}/index"
        assertEquals("http://127.0.0.1:8765$path", shadowOf(history.findViewById<WebView>(R.id.wv)).lastLoadedUrl)
        val page = get(path)
        // Matches a 10-character date of digits and dashes, the outlet, the product, and inputs
        // holding 5 pieces and 1 carton; the input names are matched loosely.
        val row = Regex("<td>[-0-9]{10}</td><td>Toko Sumber Rejeki</td><td>Bintang Pilsener Botol 620ml</td>" +
            "<td><input name='pcs:[^']+' value='5' inputmode='numeric'></td><td><input name='carton:[^']+' value='1'")
        // The page is the failure message, so a mismatch prints it.
        assertTrue(page, row.containsMatchIn(page))
    }
}
