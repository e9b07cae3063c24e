/*
 * Keeps string values, one-shot UI sync flags and a JSON list of TargetBrand records in one
 * private SharedPreferences file. Each access first reloads that file from the given Context into
 * the shared companion field, so callers need no setup step. The TargetBrand helpers read the
 * whole list stored under "target_brands" with Gson, change it in memory and write the whole list
 * back. Writes use apply, so they are queued rather than finished when the call returns.
 */
package id.cynelia.bintang.helper

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import id.cynelia.bintang.model.TargetBrand

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class SharedData {

    companion object {
        private const val MyPREFERENCES = "PrefsBintang"
        private var sharedPreferences: SharedPreferences? = null


        fun hasKey(c: Context, key: String): Boolean {
            sharedPreferences = c.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
            return sharedPreferences!!.contains(key)
        }

        /**
         * A missing key yields the empty string.
         */
        fun getKey(c: Context, key: String): String {
            sharedPreferences = c.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
            return sharedPreferences!!.getString(key, "")!!
        }

        fun setKey(c: Context, key: String, value: String) {
            sharedPreferences = c.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
            val editor = sharedPreferences!!.edit()
            // The literal text "null" is stored as an empty string, so getKey returns "" for it.
            if (value == "null") {
                editor.putString(key, "")
            } else editor.putString(key, value)
            editor.apply()
        }

        fun setSyncUi(c: Context, viewName: String, value: Boolean) {
            sharedPreferences = c.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
            val editor = sharedPreferences!!.edit()
            editor.putBoolean(viewName, value)
            editor.apply()
        }

        // Reads the sync flag for the view and clears it afterwards
        fun mustSyncUi(c: Context, viewName: String): Boolean {
            sharedPreferences = c.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
            val value = sharedPreferences!!.getBoolean(viewName, false)
            // The value is read before it is cleared, so a set flag is returned as true once, and
            // later calls return false until setSyncUi sets it again.
            setSyncUi(c, viewName, false)
            return value
        }

        fun setLocDate(c: Context){
            val calendar = Calendar.getInstance()
            // Stores year and month as six digits, so every call within the same month writes the
            // same value.
            val sdf = SimpleDateFormat("yyyyMM")
            val date = sdf.format(calendar.time)

            setKey(c,"location_date", date)
        }

        fun getTargetBrand(c: Context): ArrayList<TargetBrand> {
            // On first use, an empty JSON array is written so that the parse below has a list to
            // read.
            if (!hasKey(c, "target_brands")) {
                val gson = Gson()
                val target = gson.toJson(ArrayList<TargetBrand>())
                setKey(c, "target_brands", target)
            }
            val gson = Gson()
            val type = object : TypeToken<ArrayList<TargetBrand>>() {}.type
            // Each call builds a new list, so a change to it only lasts if the list is written
            // back with setKey.
            return gson.fromJson(getKey(c, "target_brands"), type)
        }

        fun getTargetBrandByTarget(c: Context, location_id: String): ArrayList<TargetBrand> {
            if (!hasKey(c, "target_brands")) {
                val gson = Gson()
                val target = gson.toJson(ArrayList<TargetBrand>())
                setKey(c, "target_brands", target)
            }

            val list: ArrayList<TargetBrand> = ArrayList<TargetBrand>()
            val targetBrand = getTargetBrand(c)
            // Keeps every match in stored order and returns an empty list when none match.
            for (item in targetBrand){
                if(item.location_id == location_id)
                    list.add(item)
            }

            return list
        }

        fun addTargetBrand(c: Context, targetBrand: TargetBrand){
            val gson = Gson()
            val target = getTargetBrand(c)
            target.add(targetBrand)
            setKey(c, "target_brands", gson.toJson(target))
        }

        fun removeTargetBrand(c: Context, location_id: String){
            val gson = Gson()
            val target = getTargetBrand(c)
            var i : Int = 0
            // i stops at the first match, or reaches the size when nothing matches. For example,
            // with three entries and a match at index 1, i is 1. With no match, i is 3 and the
            // check below skips the write. Only the first match is removed.
            for(item in target){
                if(item.location_id == location_id)
                    break
                else i++
            }
            if(i < target.size){
                target.removeAt(i)
                setKey(c, "target_brands", gson.toJson(target))
            }
        }

        /**
         * Replaces whatever was stored with an empty array.
         */
        fun emptyTargetBrand(c: Context) {
            val gson = Gson()
            val target = gson.toJson(ArrayList<TargetBrand>())
            setKey(c, "target_brands", target)
        }

    }
}
