/*
 * Shows the POSM screen for one outlet, chosen by the "target_id" intent extra, as two tabs.
 * onCreate closes the screen when that extra is missing, looks up the outlet to title the toolbar,
 * then links a ViewPager to the TabLayout through the inner PagerAdapter. The adapter creates one
 * POSMDetailFragment per tab from target_id and a kind string, so target_id must be set before the
 * pager asks for pages.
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
import id.cynelia.bintang.view.ui.POSMDetailFragment

class POSMActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar

    /**
     * The inner PagerAdapter reads this through !!, which holds because onCreate finishes before
     * creating the adapter when it is null.
     */
    var target_id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posm)

        val intent = intent
        val bd = intent.extras
        if (bd != null) {
            target_id = bd.getString("target_id")
        }

        if (target_id == null) {
            finish()
            return
        }

        var outlet = ModelOutlet.getByTargetId(applicationContext, target_id!!)

        /* START TOOLBAR */
        toolbar = findViewById(R.id.toolbar)


        // The outlet lookup can return null, and concatenating a null name yields the text "POSM:
        // null".
        title = "POSM: " + outlet?.name

        // The toolbar becomes the action bar before the up-button flags are set on it.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        /* END TOOLBAR */

        /* START TABBED */
        val pageAdapter = PagerAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = pageAdapter
        val tabs = findViewById<TabLayout>(R.id.sliding_tabs)
        // Tab labels come from the adapter's getPageTitle.
        tabs.setupWithViewPager(viewPager)
        /* END TABBED */
    }

    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            // Position 0 gets the "mbi" kind; every other position gets "competitor", which with a
            // count of 2 is only position 1.
            return if (position == 0) {
                POSMDetailFragment(target_id!!, "mbi")
            } else {
                POSMDetailFragment(target_id!!, "competitor")
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return "MBI"
                1 -> return "KOMPETITOR"
            }
            return null
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like Back, and returning true marks the navigation as
        // handled.
        onBackPressed()
        return true
    }
}
