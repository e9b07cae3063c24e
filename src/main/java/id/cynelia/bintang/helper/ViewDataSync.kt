/*
 * Copies a server JSON payload into local storage, choosing what to store by a view name. Each
 * branch first writes scalar fields through SharedData.setKey, then hands named JSON arrays to the
 * matching model's massRenew, unless the caller lists that array's name in the skip list. syncData
 * and syncDataTl read different source keys but write many of the same local keys, so whichever
 * ran last decides what those keys hold. A missing key makes getString or getJSONArray throw
 * JSONException, which stops the sync partway, after the earlier calls have already been made.
 */
package id.cynelia.bintang.helper

import android.content.Context
import id.cynelia.bintang.model.ModelBrand
import id.cynelia.bintang.model.ModelBrandC
import id.cynelia.bintang.model.ModelCaData
import id.cynelia.bintang.model.ModelDbBp
import id.cynelia.bintang.model.ModelDbTl
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.model.ModelPosm
import id.cynelia.bintang.model.ModelPricingC
import id.cynelia.bintang.model.ModelPricingMbi
import id.cynelia.bintang.model.ModelSku
import id.cynelia.bintang.model.ModelSkuC
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Holds no state of its own; both methods sit in the companion object, so callers use them without
 * an instance.
 */
class ViewDataSync {
    companion object {
        @Throws(IOException::class, JSONException::class)
        fun syncData(context: Context, data: JSONObject, viewName: String, _skips: ArrayList<String>?) {
            // A null skip list is treated as empty, so every array branch runs; passing
            // arrayListOf("skus") runs every array branch except the "skus" one.
            val skips = _skips ?: arrayListOf()

            // A viewName that matches no branch falls through the when, and the method returns
            // without writing anything.
            when(viewName) {
                "pricing" -> {

                    // "periode" is written before any array; if it is absent, getString throws and
                    // none of the arrays below are renewed.
                    SharedData.setKey(context, "periode", data.getString("periode"))

                    // A skip entry must equal the JSON array key exactly, so "locations" skips
                    // this step but "location" does not.
                    if(!skips.contains("locations")) {
                        // Arrays are renewed in a fixed order: outlets, brands, SKUs, the _c
                        // variants, then the two pricing sets. A throw in one leaves every later
                        // one untouched.
                        ModelOutlet.massRenew(context, data.getJSONArray("locations"))
                    }

                    if(!skips.contains("brands")) {
                        ModelBrand.massRenew(context, data.getJSONArray("brands"))
                    }

                    if(!skips.contains("skus")) {
                        ModelSku.massRenew(context, data.getJSONArray("skus"))
                    }

                    if(!skips.contains("brands_c")) {
                        ModelBrandC.massRenew(context, data.getJSONArray("brands_c"))
                    }

                    if(!skips.contains("skus_c")) {
                        ModelSkuC.massRenew(context, data.getJSONArray("skus_c"))
                    }

                    if(!skips.contains("pricing_mbi")) {
                        ModelPricingMbi.massRenew(context, data.getJSONArray("pricing_mbi"))
                    }

                    if(!skips.contains("pricing_c")) {
                        ModelPricingC.massRenew(context, data.getJSONArray("pricing_c"))
                    }

                }
                "profile" -> {
                    // The JSON keys differ from the stored keys here. For example, "name" is
                    // stored as "spg_name" and "area" as "spg_area".
                    SharedData.setKey(context, "spg_name", data.getString("name"))
                    SharedData.setKey(context, "spg_agency", data.getString("agency"))
                    SharedData.setKey(context, "spg_hoas", data.getString("hoas"))
                    SharedData.setKey(context, "spg_tl", data.getString("tl"))
                    SharedData.setKey(context, "spg_area", data.getString("area"))
                    SharedData.setKey(context, "spg_region", data.getString("region"))
                    SharedData.setKey(context, "meta_profile", data.getString("meta_profile"))
                    SharedData.setKey(context, "database_bp", data.getString("database_bp"))

                    // The skip name "spg_db" is the same as the JSON array key that feeds
                    // ModelDbBp.
                    if(!skips.contains("spg_db")) {
                        ModelDbBp.massRenew(context, data.getJSONArray("spg_db"))
                    }
                }
                "comp" -> {
                    // The "comp", "pricing" and "posm" branches all write the same "periode" key,
                    // so it holds the value from whichever of these views synced last.
                    SharedData.setKey(context, "periode", data.getString("periode"))
                    SharedData.setKey(context, "ca_merch", data.getString("ca_merch"))
                    SharedData.setKey(context, "ca_promo", data.getString("ca_promo"))

                    if(!skips.contains("locations")) {
                        ModelOutlet.massRenew(context, data.getJSONArray("locations"))
                    }

                    if(!skips.contains("brands_c")) {
                        ModelBrandC.massRenew(context, data.getJSONArray("brands_c"))
                    }

                    // Only this branch renews ModelCaData; "pricing" and "posm" never touch it.
                    if(!skips.contains("ca_data")) {
                        ModelCaData.massRenew(context, data.getJSONArray("ca_data"))
                    }
                }
                "posm" -> {
                    SharedData.setKey(context, "periode", data.getString("periode"))
                    // "posm_types" is stored as one string, exactly as getString returns it.
                    SharedData.setKey(context, "posm_types", data.getString("posm_types"))

                    if(!skips.contains("locations")) {
                        ModelOutlet.massRenew(context, data.getJSONArray("locations"))
                    }

                    if(!skips.contains("posm")) {
                        ModelPosm.massRenew(context, data.getJSONArray("posm"))
                    }

                    if(!skips.contains("brands_c")) {
                        ModelBrandC.massRenew(context, data.getJSONArray("brands_c"))
                    }

                    if(!skips.contains("skus_c")) {
                        ModelSkuC.massRenew(context, data.getJSONArray("skus_c"))
                    }
                }
                "absen" -> {
                    // All seventeen scalar keys are written before any array, so one absent field
                    // aborts the branch before locations, brands or SKUs are renewed.
                    SharedData.setKey(context, "absen_status", data.getString("absen_status"))
                    SharedData.setKey(context, "setting_strict_distance", data.getString("setting_strict_distance"))
                    SharedData.setKey(context, "setting_min_distance", data.getString("setting_min_distance"))
                    SharedData.setKey(context, "setting_allow_edit_sellout", data.getString("setting_allow_edit_sellout"))
                    // The same local "spg_name" key is filled from "spg_name" here but from "name"
                    // in the profile branch.
                    SharedData.setKey(context, "spg_name", data.getString("spg_name"))
                    SharedData.setKey(context, "spg_last_stock", data.getString("spg_last_stock"))
                    SharedData.setKey(context, "spg_last_notes", data.getString("spg_last_notes"))
                    SharedData.setKey(context, "spg_area", data.getString("spg_area"))
                    SharedData.setKey(context, "spg_region", data.getString("spg_region"))
                    SharedData.setKey(context, "spg_absen_location_object", data.getString("spg_absen_location_object"))
                    SharedData.setKey(context, "spg_absen_location_id", data.getString("spg_absen_location_id"))
                    SharedData.setKey(context, "spg_absen_location", data.getString("spg_absen_location"))
                    SharedData.setKey(context, "spg_absen_target", data.getString("spg_absen_target"))
                    SharedData.setKey(context, "spg_absen_akumulasi", data.getString("spg_absen_akumulasi"))
                    SharedData.setKey(context, "spg_absen_sellout", data.getString("spg_absen_sellout"))
                    SharedData.setKey(context, "spg_absen_penjualan", data.getString("spg_absen_penjualan"))
                    SharedData.setKey(context, "spg_absen_notes", data.getString("spg_absen_notes"))

                    if(!skips.contains("locations")) {
                        ModelOutlet.massRenew(context, data.getJSONArray("locations"))
                    }

                    if(!skips.contains("brands")) {
                        ModelBrand.massRenew(context, data.getJSONArray("brands"))
                    }

                    if(!skips.contains("skus")) {
                        ModelSku.massRenew(context, data.getJSONArray("skus"))
                    }
                }
            }
        }

        /**
         * Mirrors syncData for another set of views and writes into the same spg_ keys, so readers
         * of those keys see whichever method ran last.
         */
        @Throws(IOException::class, JSONException::class)
        fun syncDataTl(context: Context, data: JSONObject, viewName: String, _skips: ArrayList<String>?) {
            val skips = _skips ?: arrayListOf()

            when(viewName) {
                "profile" -> {
                    SharedData.setKey(context, "spg_name", data.getString("name"))
                    SharedData.setKey(context, "spg_agency", data.getString("agency"))
                    SharedData.setKey(context, "spg_hoas", data.getString("hoas"))
                    SharedData.setKey(context, "spg_area", data.getString("area"))
                    SharedData.setKey(context, "spg_region", data.getString("region"))
                    SharedData.setKey(context, "meta_profile", data.getString("meta_profile"))
                    // The JSON "database_tl" value is stored under "database_bp", overwriting what
                    // the profile branch of syncData put there.
                    SharedData.setKey(context, "database_bp", data.getString("database_tl"))

                    // The guard checks "spg_db", but the array read is "tl_db" and it goes to
                    // ModelDbTl. A caller that wants to skip this step must still pass "spg_db".
                    if(!skips.contains("spg_db")) {
                        ModelDbTl.massRenew(context, data.getJSONArray("tl_db"))
                    }
                }
                "absen" -> {
                    SharedData.setKey(context, "absen_status", data.getString("absen_status"))
                    // Each tl_ field is stored under the matching spg_ key, so the same stored
                    // entries serve both roles.
                    SharedData.setKey(context, "spg_name", data.getString("tl_name"))
                    SharedData.setKey(context, "spg_area", data.getString("tl_area"))
                    SharedData.setKey(context, "spg_region", data.getString("tl_region"))
                    SharedData.setKey(context, "spg_absen_location_id", data.getString("tl_absen_location_id"))
                    SharedData.setKey(context, "spg_absen_location", data.getString("tl_absen_location"))
                    // This branch writes no "spg_absen_target", sellout or notes keys, so any
                    // values left by syncData's absen branch stay in place.
                    SharedData.setKey(context, "spg_absen_location_object", data.getString("tl_absen_location_object"))
                    if(!skips.contains("locations")) {
                        ModelOutlet.massRenew(context, data.getJSONArray("locations"))
                    }
                }
                "location" -> {
                    // Renews only outlets and writes no scalar keys. If "locations" is skipped,
                    // the call changes nothing.
                    if(!skips.contains("locations")) {
                        ModelOutlet.massRenew(context, data.getJSONArray("locations"))
                    }
                }
            }
        }
    }
}
