/*
 * Runs as an Anko background task for a profile fragment. It posts the profile texts to the UI
 * thread, looks up a stored profile record and posts it only if one is found. It then parses a
 * stored JSON array of entries into per-category lists, with arrCat keeping categories in
 * first-seen order and categoryMap holding their entries. The result replaces owner.arrCat before
 * showCategoryList is posted to the UI thread.
 */
package id.cynelia.bintang.view.ui

import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelDbBp
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONArray

internal class SyncUIAsync (private val owner: ProfileFragment) : (AnkoAsyncContext<ProfileFragment>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<ProfileFragment>) {
        // Profile texts
        owner.activity!!.runOnUiThread { owner.showProfileTexts() }

        // Profile image
        val root = ModelDbBp.getByKey(owner.context!!, SharedData.getKey(owner.c!!, "meta_profile"))
        if(root != null) {
            owner.activity!!.runOnUiThread { owner.syncMetaProfile(root) }
        }

        // Throws JSONException if the stored value is not a JSON array; each element needs
        // category, key, name, type and placeholder strings.
        val arrJson = JSONArray(SharedData.getKey(owner.c!!, "database_bp"))
        val arrCat = ArrayList<String>()
        // Reset before filling, so a repeated run rebuilds the list instead of appending to it.
        owner.arrCat = arrayListOf()

        // String catName, arrayList all key
        val categoryMap = HashMap<String, ArrayList<ProfileFragment.InnerDbBp>>()
        for (i in 0 until arrJson.length()) {
            val catName = arrJson.getJSONObject(i).getString("category")
            // Example: categories A, B, A give arrCat [A, B], with two entries under A.
            if(!arrCat.contains(catName)) {
                arrCat.add(catName)
                categoryMap[catName] = arrayListOf()
                categoryMap[catName]?.add(
                    owner.InnerDbBp(
                        arrJson.getJSONObject(i).getString("key"),
                        arrJson.getJSONObject(i).getString("name"),
                        arrJson.getJSONObject(i).getString("type"),
                        arrJson.getJSONObject(i).getString("category"),
                        arrJson.getJSONObject(i).getString("placeholder"),
                        null
                    )
                )
            } else {
                categoryMap[catName]?.add(
                    owner.InnerDbBp(
                        arrJson.getJSONObject(i).getString("key"),
                        arrJson.getJSONObject(i).getString("name"),
                        arrJson.getJSONObject(i).getString("type"),
                        arrJson.getJSONObject(i).getString("category"),
                        arrJson.getJSONObject(i).getString("placeholder"),
                        null
                    )
                )
            }
        }

        for(categoryMapName in arrCat) {
            owner.arrCat.add(
                owner.InnerCategory(categoryMapName, categoryMap[categoryMapName]!!)
            )
        }

        // Posted last, so the list is shown only after arrCat is filled.
        owner.activity!!.runOnUiThread { owner.showCategoryList() }

    }
}
