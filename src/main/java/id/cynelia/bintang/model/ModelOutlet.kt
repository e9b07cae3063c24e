/*
 * Keeps a local SQLite copy of outlet records in the location table and maps its rows to and from
 * ModelOutlet objects. massRenew replaces the whole table from a JSON array inside one
 * transaction, and also resets and refills the per-outlet brand targets held in SharedData. The
 * static readers all, getById and getByTargetId build a helper on each call. The instance methods
 * getAll, insert, insertOrUpdate and deleteAll need an object built with the Context constructor,
 * because they dereference its helper and context with !!. Each database operation opens its own
 * handle and closes it before returning.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import id.cynelia.bintang.helper.MyDatabase
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

class ModelOutlet {

    var id: String? = null
    var target_id: String? = null
    var target: String? = null
    var akumulasi: String? = null
    var name: String? = null
    var area: String? = null
    var lon: String? = null
    var lat: String? = null
    var verified: String? = null
    /**
     * distance and distanceMeter are never read from or written to the table; they start as "" and
     * 0.0 and are left for callers to fill.
     */
    var distance: String = ""
    var distanceMeter: Double = 0.0

    /**
     * Set only by the Context constructor. getAll, insert, insertOrUpdate, delete and deleteAll
     * dereference these with !!, so calling them on an object from another constructor throws
     * NullPointerException.
     */
    private var context: Context? = null
    private var myDatabaseHelper: MyDatabase? = null

    companion object {
        /**
         * Used only by massRenew; the other queries name the location table literally.
         */
        private var table = "location"
        /**
         * Shared by the companion and overwritten with a fresh helper by each static reader call.
         */
        private var myDatabaseOpenHelper: MyDatabase? = null

        /**
         * Synchronized on the companion object, so concurrent massRenew calls run one after
         * another; the static readers and instance methods take no lock.
         */
        @Synchronized
        @Throws(IOException::class, JSONException::class)
        fun massRenew(c: Context, jData: JSONArray) {
            val ds: MutableList<ModelOutlet>
            ds = mutableListOf()
            // Brand targets are cleared and then refilled as each outlet is parsed. This happens
            // outside the database transaction below, so a rollback there does not restore them.
            SharedData.emptyTargetBrand(c)
            // For an empty array the range is 0..-1, so no outlet is parsed and the later delete
            // still empties the table.
            for (a in 0..(jData.length() - 1)) {
                val model = ModelOutlet()
                // getString throws JSONException when a key is missing. That aborts before the
                // transaction starts, so the table is unchanged, but the brand targets cleared
                // above stay cleared.
                model.id = jData.getJSONObject(a).getString("id")
                model.target_id = jData.getJSONObject(a).getString("target_id")
                model.target = jData.getJSONObject(a).getString("target")
                model.akumulasi = jData.getJSONObject(a).getString("akumulasi")
                model.name = jData.getJSONObject(a).getString("name")
                model.area = jData.getJSONObject(a).getString("area")
                model.lon = MyHelper.nullToStrip(jData.getJSONObject(a).getString("lon"), "0")
                model.lat = MyHelper.nullToStrip(jData.getJSONObject(a).getString("lat"), "0")
                model.verified = jData.getJSONObject(a).getString("verified")
                ds.add(model)

                // Insert Location Brand
                insertTargetBrand(c, model.id!!, jData.getJSONObject(a).getJSONArray("brands"))
            }

            // The delete and all inserts commit together. If any execSQL throws, endTransaction in
            // the finally block rolls back the delete and the inserts without
            // setTransactionSuccessful.
            val db = MyDatabase(c).writableDatabase
            db.beginTransaction()
            try {
                db.execSQL("delete from $table;")

                if (ds.size > 0) {
                    // Placeholders bind the values, so quotes in names cannot break the statement;
                    // the column list order must match the array order below.
                    val sql: String = "insert into $table ('id','target_id','target','akumulasi','name','area','lon','lat','verified') values (?,?,?,?,?,?,?,?,?)"
                    for (a in 0..(ds.size - 1)) {
                        db.execSQL(
                            sql,
                            arrayOf<Any?>(
                                ds[a].id, ds[a].target_id, ds[a].target, ds[a].akumulasi, ds[a].name,
                                ds[a].area, ds[a].lon, ds[a].lat, ds[a].verified
                            )
                        )
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * Turns each entry of brands into a TargetBrand tied to location_id and hands it to
         * SharedData. A missing name or target key throws JSONException out of massRenew.
         */
        @Throws(JSONException::class)
        private fun insertTargetBrand(c: Context, location_id: String, brands: JSONArray) {
            for (a in 0..(brands.length() - 1)) {
                val name = brands.getJSONObject(a).getString("name")
                val target = brands.getJSONObject(a).getString("target")

                val model = TargetBrand(location_id, name, target)

                SharedData.addTargetBrand(c, model)
            }
        }

        /**
         * Reads every row into models built with the Context constructor, so the results can call
         * the instance methods.
         */
        fun all(c: Context): ArrayList<ModelOutlet> {
            myDatabaseOpenHelper = MyDatabase(c)
            val ds: ArrayList<ModelOutlet>
            ds = ArrayList()

            val db: SQLiteDatabase = myDatabaseOpenHelper!!.readableDatabase
            var cur: Cursor? = db.rawQuery("select * from location", null)
            // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and an empty list is returned.
            cur!!.moveToFirst()
            while (!cur.isAfterLast) {
                val model = ModelOutlet(c)
                model.id = cur.getString(cur.getColumnIndex("id"))
                model.target_id = cur.getString(cur.getColumnIndex("target_id"))
                model.target = cur.getString(cur.getColumnIndex("target"))
                model.akumulasi = cur.getString(cur.getColumnIndex("akumulasi"))
                model.name = cur.getString(cur.getColumnIndex("name"))
                model.area = cur.getString(cur.getColumnIndex("area"))
                model.lon = cur.getString(cur.getColumnIndex("lon"))
                model.lat = cur.getString(cur.getColumnIndex("lat"))
                model.verified = cur.getString(cur.getColumnIndex("verified"))

                ds.add(model)
                cur.moveToNext()

            }
            cur.close()
            db.close()
            return ds
        }

        /**
         * Returns null when no row matches. If several rows share the id, each one overwrites ds
         * and the last row read is returned.
         */
        fun getById(c: Context, id: String): ModelOutlet? {
            myDatabaseOpenHelper = MyDatabase(c)
            var ds: ModelOutlet? = null

            val db: SQLiteDatabase = myDatabaseOpenHelper!!.readableDatabase
            var cur: Cursor? = db.rawQuery("select * from location where id=?", arrayOf(id))
            cur!!.moveToFirst()
            while (!cur.isAfterLast) {
                // Built with the Context constructor, so insert and insertOrUpdate can delete the
                // row they replace through this model.
                val model = ModelOutlet(c)
                model.id = cur.getString(cur.getColumnIndex("id"))
                model.target_id = cur.getString(cur.getColumnIndex("target_id"))
                model.target = cur.getString(cur.getColumnIndex("target"))
                model.akumulasi = cur.getString(cur.getColumnIndex("akumulasi"))
                model.name = cur.getString(cur.getColumnIndex("name"))
                model.area = cur.getString(cur.getColumnIndex("area"))
                model.lon = cur.getString(cur.getColumnIndex("lon"))
                model.lat = cur.getString(cur.getColumnIndex("lat"))
                model.verified = cur.getString(cur.getColumnIndex("verified"))

                ds = model
                cur.moveToNext()

            }
            cur.close()
            db.close()
            return ds
        }

        /**
         * Same lookup as getById but by target_id, also keeping the last match. The model comes
         * from the no-arg constructor, so its context and helper stay null.
         */
        fun getByTargetId(c: Context, targetId: String): ModelOutlet? {
            myDatabaseOpenHelper = MyDatabase(c)
            var ds: ModelOutlet? = null

            val db: SQLiteDatabase = myDatabaseOpenHelper!!.readableDatabase
            var cur: Cursor? = db.rawQuery("select * from location where target_id=?", arrayOf(targetId))
            cur!!.moveToFirst()
            while (!cur.isAfterLast) {
                val model = ModelOutlet()
                model.id = cur.getString(cur.getColumnIndex("id"))
                model.target_id = cur.getString(cur.getColumnIndex("target_id"))
                model.target = cur.getString(cur.getColumnIndex("target"))
                model.akumulasi = cur.getString(cur.getColumnIndex("akumulasi"))
                model.name = cur.getString(cur.getColumnIndex("name"))
                model.area = cur.getString(cur.getColumnIndex("area"))
                model.lon = cur.getString(cur.getColumnIndex("lon"))
                model.lat = cur.getString(cur.getColumnIndex("lat"))
                model.verified = cur.getString(cur.getColumnIndex("verified"))

                ds = model
                cur.moveToNext()

            }
            cur.close()
            db.close()
            return ds
        }
    }

    /**
     * Leaves context and helper null, so objects built this way only carry data.
     */
    constructor() {
        distance = ""
    }

    constructor(c: Context) {
        distance = ""
        context = c
        myDatabaseHelper = MyDatabase(c)
    }

    /**
     * Fills every column field but, like the no-arg constructor, sets no context or helper.
     */
    constructor(
        id: String,
        target_id: String,
        target: String,
        akumulasi: String,
        name: String,
        area: String,
        lon: String,
        lat: String,
        verified: String
    ) {
        this.distance = ""
        this.id = id
        this.target_id = target_id
        this.target = target
        this.akumulasi = akumulasi
        this.name = name
        this.area = area
        this.lon = lon
        this.lat = lat
        this.verified = verified
    }

    /**
     * Instance counterpart of all, reading through this object's own helper and building each
     * model with this object's context.
     */
    fun getAll(): ArrayList<ModelOutlet> {
        val ds: ArrayList<ModelOutlet>
        ds = ArrayList()
        val db = myDatabaseHelper!!.readableDatabase
        var cur: Cursor?
        cur = db.rawQuery("select * from location", null)
        cur!!.moveToFirst()
        while (!cur.isAfterLast) {
            val model = ModelOutlet(context!!)
            model.id = cur.getString(cur.getColumnIndex("id"))
            model.target_id = cur.getString(cur.getColumnIndex("target_id"))
            model.target = cur.getString(cur.getColumnIndex("target"))
            model.akumulasi = cur.getString(cur.getColumnIndex("akumulasi"))
            model.name = cur.getString(cur.getColumnIndex("name"))
            model.area = cur.getString(cur.getColumnIndex("area"))
            model.lon = cur.getString(cur.getColumnIndex("lon"))
            model.lat = cur.getString(cur.getColumnIndex("lat"))
            model.verified = cur.getString(cur.getColumnIndex("verified"))

            ds.add(model)
            cur.moveToNext()

        }
        cur.close()
        db.close()
        return ds
    }

    /**
     * Replaces any row with the same id. getById finds that row, and its delete removes it on a
     * separate connection before the new row is inserted, so this path keeps one row per id. The
     * id must be non-null, and the result is always true.
     */
    fun insert(
        id: String?,
        target_id: String?,
        target: String?,
        akumulasi: String?,
        name: String?,
        area: String?,
        lon: String?,
        lat: String?,
        verified: String?
    ): Boolean {
        val x = getById(context!!, id!!)
        x?.delete()
        val db = myDatabaseHelper!!.writableDatabase
        val v = ContentValues()
        v.put("id", id)
        v.put("target_id", target_id)
        v.put("target", target)
        v.put("akumulasi", akumulasi)
        v.put("name", name)
        v.put("area", area)
        v.put("lon", lon)
        v.put("lat", lat)
        v.put("verified", verified)
        db.insert("location", null, v)
        db.close()
        return true
    }

    /**
     * Same delete-then-insert replacement as insert, with the same non-null id requirement and the
     * same true result.
     */
    fun insertOrUpdate(
        id: String?,
        target_id: String?,
        target: String?,
        akumulasi: String?,
        name: String?,
        area: String?,
        lon: String?,
        lat: String?
    ): Boolean {
        val x = getById(context!!, id!!)
        x?.delete()
        val db = myDatabaseHelper!!.writableDatabase
        val v = ContentValues()
        v.put("id", id)
        v.put("target_id", target_id)
        v.put("target", target)
        v.put("akumulasi", akumulasi)
        v.put("name", name)
        v.put("area", area)
        v.put("lon", lon)
        v.put("lat", lat)
        v.put("verified", verified)
        db.insert("location", null, v)
        db.close()
        return true
    }

    /**
     * Private, so single rows are removed only through insert and insertOrUpdate. It deletes by
     * this object's id field, and a null id matches no row.
     */
    private fun delete() {
        val db = myDatabaseHelper!!.writableDatabase
        db.execSQL("delete from location where id = ?", arrayOf<Any?>(id))
        db.close()
    }

    /**
     * Empties the table without touching the brand targets in SharedData, unlike massRenew.
     */
    fun deleteAll() {
        val db = myDatabaseHelper!!.writableDatabase
        db.execSQL("delete from location")
        db.close()
    }
}
