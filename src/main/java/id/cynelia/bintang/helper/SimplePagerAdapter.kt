/*
 * Stores the given Context privately and defines no other members.
 */
package id.cynelia.bintang.helper

import android.content.Context

import androidx.fragment.app.FragmentManager

class SimplePagerAdapter(private val mContext: Context, fm: FragmentManager) {


}
