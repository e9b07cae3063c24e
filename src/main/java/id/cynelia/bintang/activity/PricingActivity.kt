/*
 * Shows pricing for one outlet at one location as two tabs, driven by the "target_id" and
 * "location_id" intent extras. onCreate reads both extras, looks up the outlet by target_id to
 * title the toolbar, and attaches the inner PagerAdapter to a ViewPager whose tabs mirror its
 * titles. Each tab is a PricingDetailFragment built from both ids plus a kind string, "mbi" or
 * "competitor", so both fields must be set before the pager creates its pages.
 */
package id.cynelia.bintang.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import id.cynelia.bintang.R
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.view.ui.PricingDetailFragment

class PricingActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar

    /**
     * Both ids stay null when the intent carries no extras bundle, which leads to the early finish
     * below.
     */
    var target_id: String? = null
    var location_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pricing)

        val intent = intent
        val bd = intent.extras
        if (bd != null) {
            target_id = bd.getString("target_id")
            location_id = bd.getString("location_id")
        }

        // A missing target_id or location_id closes the screen here, as getItem reads both through
        // !!.
        if (target_id == null || location_id == null) {
            finish()
            return
        }

        var outlet = ModelOutlet.getByTargetId(applicationContext, target_id!!)

        /* START TOOLBAR */
        toolbar = findViewById(R.id.toolbar)


        // With no matching outlet, string concatenation makes the title "Pricing: null" instead of
        // failing.
        title = "Pricing: " + outlet?.name

        setSupportActionBar(toolbar)
        // These calls rely on the toolbar having been set as the action bar just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        /* END TOOLBAR */

        /* START TABBED */
        val pageAdapter = PagerAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = pageAdapter
        val tabs = findViewById<TabLayout>(R.id.sliding_tabs)
        // The tabs read their labels from getPageTitle and switch pages together with the pager.
        tabs.setupWithViewPager(viewPager)
        /* END TABBED */
    }
    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                // Page 0 shows the "mbi" kind and page 1 the "competitor" kind, both for the same
                // target and location.
                PricingDetailFragment(target_id!!, location_id!!, "mbi")
            } else {
                PricingDetailFragment(target_id!!, location_id!!, "competitor")
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "MBI"
                1 -> return "KOMPETITOR"
            }
            // Null is only returned for positions outside the two pages that getCount reports.
            return null
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is routed through Back, so it returns to the previous screen instead of a
        // parent activity.
        onBackPressed()
        return true
    }
}
