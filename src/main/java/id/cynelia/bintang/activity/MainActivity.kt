/*
 * Hosts five tab fragments in one container and switches between them from a bottom navigation bar
 * by hiding and showing, so each fragment stays alive while off screen. initFragments builds and
 * adds them all hidden, then shows the one named by the intent's fragment extra, or absen by
 * default. fragmentActive and the key-to-menu-position map keep the visible fragment and the
 * checked bar item in step. After each tab switch the shown fragment may be asked to refresh.
 */
package id.cynelia.bintang.activity

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomnavigation.BottomNavigationView

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.view.ui.AbsenFragment
import id.cynelia.bintang.view.ui.CompetitorFragment
import id.cynelia.bintang.view.ui.POSMFragment
import id.cynelia.bintang.view.ui.PricingFragment
import id.cynelia.bintang.view.ui.ProfileFragment

class MainActivity : AppCompatActivity() {
    /**
     * Null until initFragments sets it; swapFragment hides whatever it holds.
     */
    var fragmentActive: Fragment? = null
    lateinit var navigation: BottomNavigationView
    var fragments = HashMap<String, Fragment>()
    /**
     * Values are menu positions, not item ids, so they must follow the order of the items in the
     * bar's menu.
     */
    var menuIds = HashMap<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // initFragments adds every tab anew, so the saved ones are not restored beside them.
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        MyHelper.checkPermission(this)
        navigation = findViewById(R.id.nav_view)
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        initFragments()
    }

    private fun initFragments() {
        val intent = intent
        // Stays absen when there are no extras or no fragment string; a key other than the five
        // below makes fragments[target]!! throw.
        var target = "absen"
        val b = Bundle()
        intent.extras?.apply {
            if (getString("fragment") != null) {
                Log.e("fragment", getString("fragment")!!)
                target = getString("fragment")!!
            }
            // getBoolean gives false when the sync extra is absent; only the target fragment
            // receives this bundle.
            b.putBoolean("sync", getBoolean("sync"))
        }
        fragments["absen"] = AbsenFragment()
        fragments["posm"] = POSMFragment()
        fragments["pricing"] = PricingFragment()
        fragments["comp"] = CompetitorFragment()
        fragments["profile"] = ProfileFragment()
        menuIds["absen"] = 0
        menuIds["posm"] = 1
        menuIds["pricing"] = 2
        menuIds["comp"] = 3
        menuIds["profile"] = 4
        fragments[target]!!.arguments = b
        // Because the target is already active, the first swapFragment hides and shows the same
        // fragment in one transaction, which leaves it shown.
        fragmentActive = fragments[target]
        // Each fragment is added hidden in its own commit, so only the target becomes visible
        // after the swap.
        supportFragmentManager.beginTransaction().add(R.id.content, fragments["profile"]!!, "profile").hide(fragments["profile"]!!).commit()
        supportFragmentManager.beginTransaction().add(R.id.content, fragments["comp"]!!, "comp").hide(fragments["comp"]!!).commit()
        supportFragmentManager.beginTransaction().add(R.id.content, fragments["pricing"]!!, "pricing").hide(fragments["pricing"]!!).commit()
        supportFragmentManager.beginTransaction().add(R.id.content, fragments["posm"]!!, "posm").hide(fragments["posm"]!!).commit()
        supportFragmentManager.beginTransaction().add(R.id.content, fragments["absen"]!!, "absen").hide(fragments["absen"]!!).commit()
        swapFragment(target)
    }


    /**
     * Each branch swaps first, so the casts that follow act on the newly shown fragment and must
     * match the class stored under that key. Returning true marks the item selected, and unknown
     * ids return false.
     */
    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_absensi -> {
                    swapFragment("absen")
                    // syncUI runs only when SharedData.mustSyncUi reports true for this key;
                    // unlike the other four tabs, absen never calls showNotif.
                    if (SharedData.mustSyncUi(applicationContext, "absen"))
                        (fragmentActive as AbsenFragment).syncUI()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.nav_psom -> {
                    swapFragment("posm")
                    if (SharedData.mustSyncUi(applicationContext, "posm"))
                        (fragmentActive as POSMFragment).syncUI()
                    (fragmentActive as POSMFragment).showNotif()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.nav_pricing -> {
                    swapFragment("pricing")
                    if (SharedData.mustSyncUi(applicationContext, "pricing"))
                        (fragmentActive as PricingFragment).syncUI()
                    (fragmentActive as PricingFragment).showNotif()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.nav_competitor -> {
                    swapFragment("comp")
                    if (SharedData.mustSyncUi(applicationContext, "comp"))
                        (fragmentActive as CompetitorFragment).syncUI()
                    (fragmentActive as CompetitorFragment).showNotif()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.nav_profile -> {
                    swapFragment("profile")
                    if (SharedData.mustSyncUi(applicationContext, "profile"))
                        (fragmentActive as ProfileFragment).syncUI()
                    (fragmentActive as ProfileFragment).showNotif()
                    return@OnNavigationItemSelectedListener true
                }
            }
            false
        }

    private fun swapFragment(showFragment: String) {
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        // The commit runs later, but fragmentActive is updated right away, so the next swap hides
        // the right fragment.
        ft.hide(fragmentActive!!).show(fragments[showFragment]!!).commit()
        fragmentActive = fragments[showFragment]!!
        val menu: Menu = navigation.menu
        // Example: pricing maps to 2, so the third bar item is checked, which keeps the bar in
        // step when the swap comes from the intent rather than a tap.
        val item: MenuItem = menu.getItem(menuIds[showFragment]!!)
        item.isChecked = true
    }

    private fun commitFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.design_bottom_sheet_slide_in,
                R.anim.design_bottom_sheet_slide_out
            )
            .replace(R.id.content, fragment, fragment.javaClass.simpleName)
            .commit()
    }

    override fun onBackPressed() {
        // must to prevent backbutton on android
    }
}
