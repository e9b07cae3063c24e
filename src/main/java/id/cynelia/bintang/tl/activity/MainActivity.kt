/*
 * Keeps three tab fragments, named "absen", "location" and "profile", alive in one container and
 * switches between them by hiding and showing rather than replacing. onCreate hooks up the bottom
 * navigation, then initFragments builds the fragments and the menu index map, adds all three
 * hidden, and shows the one named by the "fragment" intent extra. Each tap goes through
 * swapFragment, which keeps fragmentActive on the visible fragment. After the switch,
 * SharedData.mustSyncUi decides whether that fragment's syncUI runs.
 */
package id.cynelia.bintang.tl.activity

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.tl.fragment.AbsenFragment
import id.cynelia.bintang.tl.fragment.LocationFragment
import id.cynelia.bintang.tl.fragment.ProfileFragment

class MainActivity : AppCompatActivity() {
    /**
     * Holds the visible fragment; swapFragment hides it, so it must be set before the first swap.
     */
    var fragmentActive: Fragment? = null
    lateinit var navigation: BottomNavigationView
    var fragments: HashMap<String, Fragment> = hashMapOf()
    /**
     * Maps a fragment name to its item position in the bottom menu: absen 0, location 1, profile
     * 2.
     */
    var menuIds: HashMap<String, Int> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        // initFragments adds every tab anew, so the saved ones are not restored beside them.
        super.onCreate(null)
        setContentView(R.layout.tl_activity_main)

        MyHelper.checkPermission(this@MainActivity)
        navigation = findViewById(R.id.nav_view)
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        initFragments()
    }

    private fun initFragments() {
        // inisialisasi akan menggunakan nama-nama fragment
        var toShow = "absen"    // default menampilkan fragment
        val extras = intent.extras
        var b: Bundle = Bundle()
        if (extras != null) {
            if (extras.getString("fragment") != null) {
                Log.e("fragment", extras.getString("fragment"))
                // Only the three names put into fragments below are valid; any other name makes
                // the !! at the arguments line throw.
                toShow = extras.getString("fragment")!!
            } else {
                toShow = "absen"
            }

            // Only the fragment chosen to show gets the "sync" flag; getBoolean gives false when
            // the key is missing, and without extras the bundle stays empty.
            b.putBoolean("sync", extras.getBoolean("sync"))
        }


        // isi fragments dengan nama-nama fragment
        fragments?.put("absen", AbsenFragment())
        fragments?.put("location", LocationFragment())
        fragments?.put("profile", ProfileFragment())

        menuIds?.put("absen", 0)
        menuIds?.put("location", 1)
        menuIds?.put("profile", 2)

        // Arguments are set here, before the fragment is added in the transactions below.
        fragments?.get(toShow)!!.arguments = b
        fragmentActive = fragments!!.get(toShow)

        // Each fragment is added hidden in its own transaction, tagged with its name, so none is
        // visible until swapFragment runs.
        supportFragmentManager.beginTransaction()
            .add(R.id.content, fragments?.get("profile")!!, "profile")
            .hide(fragments?.get("profile")!!)
            .commit()

        supportFragmentManager.beginTransaction()
            .add(R.id.content, fragments?.get("location")!!, "location")
            .hide(fragments?.get("location")!!)
            .commit()

        supportFragmentManager.beginTransaction()
            .add(R.id.content, fragments?.get("absen")!!, "absen")
            .hide(fragments?.get("absen")!!)
            .commit()

        // fragmentActive is already toShow, so this hides and shows the same fragment; for
        // "location" the result is location visible and the other two still hidden.
        swapFragment(toShow)
    }

    private fun swapFragment(showFragment: String) {

        supportFragmentManager.beginTransaction()
            .hide(fragmentActive!!)
            .show(fragments?.get(showFragment)!!)
            .commit()

        fragmentActive = fragments?.get(showFragment)
        // Checks the tab directly, so the bottom bar matches a fragment chosen by the intent;
        // "profile" gives index 2.
        navigation.menu.getItem(menuIds?.get(showFragment)!!).isChecked = true
    }

    /**
     * Replaces the whole container with an animation, unlike swapFragment, which keeps all three
     * fragments alive.
     */
    private fun commitFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.design_bottom_sheet_slide_in,
            R.anim.design_bottom_sheet_slide_out
        ).replace(R.id.content, fragment, fragment.javaClass.simpleName).commit()
    }

    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_absensi -> {
                    swapFragment("absen")
                    // The cast holds because swapFragment just set fragmentActive to the "absen"
                    // fragment.
                    if (SharedData.mustSyncUi(applicationContext, "absen")) {
                        (fragmentActive as AbsenFragment).syncUI()
                    }
                    return@OnNavigationItemSelectedListener true
                }

                R.id.nav_location -> {
                    swapFragment("location")
                    if (SharedData.mustSyncUi(applicationContext, "location")) (fragmentActive as LocationFragment).syncUI()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.nav_profile -> {
                    swapFragment("profile")
                    if (SharedData.mustSyncUi(applicationContext, "profile")) {
                        (fragmentActive as ProfileFragment).syncUI()

                    }

                    return@OnNavigationItemSelectedListener true
                }
            }
            // Any other item id returns false, so that item is not shown as selected.
            false
        }

    /**
     * The body is empty and super is not called, so Back neither finishes the activity nor pops a
     * fragment.
     */
    override fun onBackPressed() {

    }
}
