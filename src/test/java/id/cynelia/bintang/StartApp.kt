package id.cynelia.bintang

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: README's start command runs it (mvn test -Dtest=StartApp) to start the manifest's
 * launcher activity under Robolectric, against the server already running, and print its screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className)
            .asSubclass(android.app.Activity::class.java), launcher).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.name} ==")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is EditText -> println("[${v.text.ifEmpty { v.hint ?: "" }}]")
            v is TextView && v.text.isNotEmpty() -> println(v.text)
            v is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
