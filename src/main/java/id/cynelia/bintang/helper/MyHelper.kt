/*
 * Collects stateless helpers shared by the activities: runtime permission checks, distance maths
 * and formatting, network error messages, request headers, navigation back to a role-specific main
 * screen, and small view, file and string utilities. Most functions read or write values through
 * SharedData, keyed by strings such as "role", "spg_id" or "is_login", so they rely on those keys
 * having been stored at login. conResponseError ties several together, showing a message and then
 * choosing logout, popToRoot or a store redirect from the server's status string.
 */
package id.cynelia.bintang.helper

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.androidnetworking.error.ANError
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.activity.MainActivity
import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

class MyHelper {
    companion object {

        /**
         * Request code handed to requestPermissions; the activity's permission result callback
         * receives this same number.
         */
        var PERMISSION_ALL = 1

        fun initSharedData(c: Context) {
            // Only writes the default "out" when the key is missing, so an existing attendance
            // status is never reset.
            if (!SharedData.hasKey(c, "absen_status")) {
                SharedData.setKey(c, "absen_status", "out")
            }
        }

        fun checkPermission(a: Activity) {
            // Runs before the permission check so the attendance default exists even when every
            // permission is already granted.
            initSharedData(a.applicationContext)
            val permissions = arrayOf<String>(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
            // One denied permission is enough to re-request all five together.
            if (!hasPermissions(a.applicationContext, permissions)) {
                ActivityCompat.requestPermissions(a, permissions, PERMISSION_ALL)
            }
        }

        private fun hasPermissions(context: Context?, permissions: Array<String>?): Boolean {
            // Below API 23, or with a null context or array, the loop is skipped and true is
            // returned, because those platforms grant permissions at install time.
            if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
                for (permission in permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
            }
            return true
        }

        fun prettyDistance(lat_a: Float, lng_a: Float, lat_b: Float, lng_b: Float): String {
            // Rounds up before formatting, e.g. 999.2 m becomes 1000 and is shown as "1.0km",
            // while 1250 m gives 1.25, rounded HALF_EVEN to "1.2km".
            val distance = Math.ceil(meterDistanceBetweenPoints(lat_a, lng_a, lat_b, lng_b))
            if (distance < 1000) {
                return "${distance.toInt()}m"
            } else {
                return BigDecimal(distance/1000).setScale(1, RoundingMode.HALF_EVEN).toString()+"km"
            }
        }

        /**
         * Unlike the coordinate overload there is no ceil: toInt truncates, so 999.9 shows as
         * "999m".
         */
        fun prettyDistance(meter: Double): String {
            if (meter < 1000) {
                return "${meter.toInt()}m"
            } else {
                return BigDecimal(meter/1000).setScale(1, RoundingMode.HALF_EVEN).toString()+"km"
            }
        }

        /**
         * Uses the spherical law of cosines: t1 + t2 equals cos(latA)·cos(latB)·cos(lngA − lngB),
         * and adding t3 gives the cosine of the central angle, which is multiplied by an earth
         * radius of 6,366,000 m.
         */
        fun meterDistanceBetweenPoints(lat_a: Float, lng_a: Float, lat_b: Float, lng_b: Float): Double {
            // Degrees per radian, so dividing each coordinate by it converts degrees to radians.
            val pk = (180 / Math.PI).toFloat()
            val a1 = (lat_a / pk).toDouble()
            val a2 = (lng_a / pk).toDouble()
            val b1 = (lat_b / pk).toDouble()
            val b2 = (lng_b / pk).toDouble()
            val t1 = cos(a1) * cos(a2) * cos(b1) * cos(b2)
            val t2 = cos(a1) * sin(a2) * cos(b1) * sin(b2)
            val t3 = sin(a1) * sin(b1)
            // Rounding can push the cosine slightly above 1 for identical points, which would make
            // acos return NaN; clamping yields 0 m instead.
            val tt = acos(minOf(t1 + t2 + t3, 1.0))
            return 6366000 * tt
        }

        fun volleyErrorMessage(error: VolleyError): String {
            var message = ""
            // Branch order matters because Volley's NoConnectionError subclasses NetworkError, so
            // it is caught by the first branch; auth failures also get the connectivity message,
            // and any unmatched type yields an empty string.
            message = if (error is NetworkError) {
                "Cannot connect to Internet...Please check your connection!"
            } else if (error is ServerError) {
                "The server experienced a technical difficulties. Please try again after some time!!"
            } else if (error is AuthFailureError) {
                "Cannot connect to Internet...Please check your connection!"
            } else if (error is ParseError) {
                "Parsing error! Please try again after some time!!"
            } else if (error is NoConnectionError) {
                "Cannot connect to Internet...Please check your connection!"
            } else if (error is TimeoutError) {
                "Connection TimeOut! Please check your internet connection."
            } else {
                ""
            }
            return message
        }

        fun handleANError(error: ANError, context: Context, tag: String) {
            var errMsg: String
            // A non-zero errorCode means the server answered, so its body and detail are logged
            // and the code is appended to a generic retry message; zero is treated as no response
            // and shows a connectivity message.
            if (error.errorCode != 0) {
                Log.e(tag, "onError errorCode : " + error.errorCode);
                Log.e(tag, "onError errorBody : " + error.getErrorBody());
                Log.e(tag, "onError errorDetail : " + error.getErrorDetail());
                errMsg = "Terjadi kesalahan, mohon coba beberapa saat lagi. " + error.errorCode
            } else {
                Log.e(tag, "onError errorDetail : " + error.getErrorDetail());
                errMsg = "Tidak dapat terhubung ke server, mohon cek koneksi internet"
            }
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        }

        fun conResponseError(a: Activity, status: String, message: String, fragment_name: String) {
            // The toast always appears; the status then picks a follow-up, and any status other
            // than the three listed does nothing more.
            Toast.makeText(a.applicationContext, message, Toast.LENGTH_LONG).show()
            when (status) {
                "login" -> {
                    // Marks the session as logged out and starts the login screen in a fresh task
                    // that clears the back stack.
                    SharedData.setKey(a.applicationContext, "is_login", "0")
                    val intent = Intent(a.applicationContext, LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    a.startActivity(intent)
                }
                "error-menu" -> {
                    popToRoot(a.applicationContext, fragment_name, true)
                }
                "version" -> {
                    val appPackageName: String = a.getPackageName()
                    // Tries the store app's market URI first and falls back to the web listing
                    // when no activity can handle it.
                    try {
                        a.startActivity(
                                Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$appPackageName")
                                )
                        )
                    } catch (e: ActivityNotFoundException) {
                        a.startActivity(
                                Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                                )
                        )
                    }
                }
            }
        }

        /**
         * Header map for requests made under the "spg" role; the version string is sent on every
         * call.
         */
        fun basicRequest(c: Context) :HashMap<String, String> {
            val headers: HashMap<String, String> = HashMap<String, String>()
            headers["version"] = "2.1.0"
            headers["spg-id"] = SharedData.getKey(c, "spg_id")
            headers["spg-token"] = SharedData.getKey(c, "spg_token")
            return headers
        }

        /**
         * Same shape as basicRequest, but with the team-leader id and token keys.
         */
        fun basicRequestTl(c: Context) :HashMap<String, String> {
            val headers: HashMap<String, String> = HashMap<String, String>()
            headers["version"] = "2.1.0"
            headers["tl-id"] = SharedData.getKey(c, "tl_id")
            headers["tl-token"] = SharedData.getKey(c, "tl_token")
            return headers
        }

        fun subStr(context: Context, s: String, limit: Int): String {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            // Converts the pixel width to dp so the 450 dp test is independent of screen density.
            val dpWidth = displayMetrics.widthPixels / displayMetrics.density
            // Strings up to the limit pass unchanged; longer ones are kept whole on wide screens,
            // otherwise cut to limit − 3 characters plus "...", e.g. 15 characters with limit 10
            // on a 360 dp screen gives 7 characters and "...", 10 in total.
            return if (s.length > limit) {
                if (dpWidth > 450) {
                    s
                } else {
                    "${s.take(limit-3)}..."
                }
            } else {
                s
            }
        }

        fun nullToStrip(s: String?, to: String = "-") :String {
            // Only the literal text "null" is replaced; a real null reaches s!! and throws
            // NullPointerException.
            return if(s == "null"){
                to
            } else {
                s!!
            }
        }

        fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
            val vectorDrawable: Drawable = ContextCompat.getDrawable(context, vectorResId)!!
            // Bounds must be set to the intrinsic size before drawing, or the drawable renders
            // into an empty area and the bitmap stays blank.
            vectorDrawable.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
            val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            vectorDrawable.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }

        fun popToRoot(c: Context, fragment_name: String, sync: Boolean) {
            // Only the exact role "spg" opens the first main screen; any other value, including a
            // missing one, opens the team-leader main screen.
            if(SharedData.getKey(c, "role") == "spg"){
                val intent = Intent(c, MainActivity::class.java)
                // Both branches clear the task and start a new one, so the chosen main activity
                // becomes the only screen, receiving the fragment name and sync flag as extras.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("fragment", fragment_name)
                intent.putExtra("sync", sync)
                c.startActivity(intent)
            } else {
                val intent = Intent(c, id.cynelia.bintang.tl.activity.MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("fragment", fragment_name)
                intent.putExtra("sync", sync)
                c.startActivity(intent)
            }
        }

        fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
            // Views whose layout params lack margins are left untouched; requestLayout makes the
            // new margins take effect.
            if (view.getLayoutParams() is MarginLayoutParams) {
                val p: MarginLayoutParams = view.getLayoutParams() as MarginLayoutParams
                p.setMargins(left, top, right, bottom)
                view.requestLayout()
            }
        }

        fun fileFromUri(context: Context, uri: Uri) :File {
            // A null path from FilePath makes !! throw, so callers must pass URIs it can resolve.
            val path = FilePath.getPath(context, uri)!!
            return File(path)
        }

        @Throws(IOException::class)
        fun imageFromUri(context: Context, uri: Uri) :File {
            // The source image is compressed into a new file of at most 1024 by 1024 pixels at
            // quality 75.
            val compressor =
                    Compressor(context)
                            .setMaxWidth(1024)
                            .setMaxHeight(1024)
                            .setQuality(75)

            val path = FilePath.getPath(context, uri)!!
            return compressor.compressToFile(File(path))
        }

        fun initDialogLoading(activity: Activity, layoutInflater: LayoutInflater, viewId: Int) :AlertDialog {
            val dialogBuilder = AlertDialog.Builder(activity)
            val dialog = dialogBuilder.create()
            dialog.setView(layoutInflater.inflate(viewId, null))
            // Back presses and outside taps cannot dismiss this loading dialog, so the caller must
            // dismiss it when its work ends.
            dialog.setCancelable(false)
            return dialog
        }

        @Throws(IOException::class)
        fun mysqlRealScapeString(str: String?): String? {
            var str = str
            // Null or empty input returns null, not an empty string.
            if (str != null && str.length > 0) {
                // Backslashes are doubled first so that backslashes added by the later
                // replacements are not doubled again; a quote is doubled, e.g. "it's" becomes
                // "it''s".
                str = str.replace("\\", "\\\\")
                str = str.replace("'", "''")
                str = str.replace("\u0000", "\\0")
                str = str.replace("\n", "\\n")
                str = str.replace("\r", "\\r")
                str = str.replace("\"", "\\\"")
                str = str.replace("\u001a", "\\Z")
                return str
            }
            return null
        }

        fun arrToStringNewLine(arrString: ArrayList<String>) :String {
            var s = ""
            // Prefixes each item with "- " and joins them with newlines and no trailing one, e.g.
            // ["a", "b"] gives "- a\n- b"; an empty list gives "".
            for (i in arrString.indices) {
                s += "- ${arrString[i]}"
                if(i + 1 < arrString.size){
                    s += "\n"
                }
            }
            return s
        }

        /**
         * Returns the bounding box that encloses every point, not a single centre; an empty list
         * leaves the builder with no points, and build() then throws.
         */
        fun getCenterCoordinate(points: ArrayList<LatLng>): LatLngBounds {
            val builder = LatLngBounds.Builder()
            for (point in points) {
                builder.include(point)
            }
            return builder.build()
        }
    }
}
