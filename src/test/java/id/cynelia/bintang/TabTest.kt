package id.cynelia.bintang

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import id.cynelia.bintang.activity.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the tests of the POSM, pricing, competitor and profile tabs. */
abstract class TabTest : AppTest() {
    /** Taps a bottom-bar item, as the user does, and gives that tab's view. */
    fun openTab(main: MainActivity, item: Int, tag: String): View {
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        idle()
        return tab(main, tag)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /** The message of a dialog; "" for one without (the loading dialog). */
    fun message(d: Dialog = dialog()): String = d.findViewById<TextView?>(android.R.id.message)?.text?.toString() ?: ""
    fun confirm(d: Dialog = dialog()) {
        val button = if (d is AlertDialog) d.getButton(DialogInterface.BUTTON_POSITIVE) else (d as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        button.performClick()
        idle()
    }

    /** Taps a date field and sets the date in the picker it opens (month from 0). */
    fun pickDate(field: View, year: Int, month: Int, day: Int) {
        field.performClick()
        val picker = dialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        confirm(picker)
    }

    /** The shown rows of a list. */
    fun rows(list: View): List<View> {
        idle()
        val rv = list as RecyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The row of a list whose text view [id] reads [label]. */
    fun row(list: View, id: Int, label: String): View = rows(list).first { text(it, id) == label }

    /** The view of a ViewPager page of an activity. */
    fun page(a: FragmentActivity, position: Int): View =
        a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:$position")!!.requireView()

    /** Hands the result a finished activity set back to the screen that started it. */
    fun returnResult(from: Activity, to: Activity, request: android.content.Intent) =
        shadowOf(to).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    /** Every descendant view of [root], depth first. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}
