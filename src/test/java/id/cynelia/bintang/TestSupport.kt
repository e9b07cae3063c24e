package id.cynelia.bintang

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.activity.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** Starts the stand-in server of stubs/server for each test, and drives the app's screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private var server: Process? = null

    @Before
    fun startServer() {
        val data = Files.createTempDirectory("bintang-server").toFile()
        server = ProcessBuilder("python3", "stubs/server/server.py", "--port", "8765", "--data", data.path)
            .redirectErrorStream(true).start()
        val line = server!!.inputStream.bufferedReader().readLine()
        check(line != null && line.startsWith("listening")) { "server did not start: $line" }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Android starts the manifest's providers with the app; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "id.cynelia.bintang.com.squareup.picasso")
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("camera", "camera.Capture"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("camera", "camera.Capture"),
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    /** Runs the main looper until the condition holds, while network and background work go on. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        i.component = ComponentName(RuntimeEnvironment.getApplication(), cls)
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /** The next activity the given one started, as the user would see it. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        var next: Intent? = null
        waitUntil("start of ${cls.simpleName}") {
            next = shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity
            // The camera and other outside intents are passed over.
            next != null && next!!.component?.packageName == from.packageName
        }
        check(next!!.component!!.className == cls.name) { "started ${next!!.component} instead of ${cls.name}" }
        return start(cls, next)
    }

    fun pauseAndResume(a: Activity) = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(a)
        callActivityOnResume(a)
    }

    /** Binds the list row holding [view] again, to [position] of its list (its own by default), as a recycling list does. */
    @Suppress("UNCHECKED_CAST")
    fun rebind(view: View, position: Int? = null): View {
        val list = generateSequence(view.parent) { it.parent }.filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first()
        val holder = list.findContainingViewHolder(view)!!
        (list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>)
            .bindViewHolder(holder, position ?: holder.adapterPosition)
        return holder.itemView
    }

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /** The view of a tab: the tabs share ids, so lookups go through the tab's own view. */
    fun tab(a: Activity, tag: String): View =
        (a as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun login(phone: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.edit_phone).text = phone
        login.findViewById<TextView>(R.id.edit_password).text = password
        click(login, R.id.btnLogin)
        return login
    }

    fun loginSpg(phone: String = "081200000001", password: String = "spg111"): MainActivity =
        follow(login(phone, password), MainActivity::class.java)

    /** Sets the device's position, which the fused-location stand-in reads from LocationManager. */
    fun setPosition(lat: Double, lon: Double) {
        val lm = RuntimeEnvironment.getApplication()
            .getSystemService(LocationManager::class.java)
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
        }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(loc)
    }

    /** Taps the photo button; the registered camera writes a picture and answers RESULT_OK. */
    fun takePhoto(a: Activity, buttonId: Int) {
        click(a, buttonId)
        val capture = shadowOf(a).nextStartedActivityForResult
        val dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val file = dir.listFiles()!!.maxByOrNull { it.lastModified() }!!
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null)
    }

    /** Reads a page or file from the stand-in server, as a browser would. */
    fun get(path: String): String =
        (URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

    /** FileProvider caches its roots statically, so they would still name the first test's storage dir. */
    @Before
    fun clearFileProviderRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }
}
