/*
 * Stores brand rows (id, name, urutan, logo) in the brand table of the SQLite database reached
 * through MyDatabase. An instance carries one row, and insert replaces any stored row with the
 * same id. The companion reads rows back as objects, id lists, name lists or an id-to-name map,
 * and massRenew replaces the whole table from a JSON array inside one transaction. Each method
 * that touches the database opens its own handle and closes it before returning, so the calls need
 * no set order, and brand reads go through all() or getById().
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import id.cynelia.bintang.helper.MyDatabase

import org.json.JSONArray

class ModelBrand {
    var id: String? = null
    var name: String? = null
    var urutan: String? = null
    var logo: String? = null
    /**
     * Starts empty; only all(c, withSku = true) fills it, by way of skus(c).
     */
    var skus: ArrayList<ModelSku> = ArrayList()

    /**
     * Acts as an upsert by id: a stored row with the same id is deleted first and then this
     * object's fields are inserted. Throws if c or id is null, and returns true in every case
     * because the result of db.insert is not checked.
     */
    fun insert(c: Context?): Boolean {
        val isDup = getById(c!!, id!!)
        isDup?.delete(c)

        val dbHelper = MyDatabase(c)
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("id", id)
            put("name", name)
            put("urutan", urutan)
            put("logo", logo)
        }

        db?.insert(table, null, values)
        db.close()

        return true
    }

    private fun delete(c: Context) {
        val dbHelper = MyDatabase(c)
        val db = dbHelper.writableDatabase
        db.execSQL("delete from $table where id = ?", arrayOf<Any?>(id))
        db.close()
    }

    /**
     * Returns an empty list without querying when id is null; otherwise the SKU rows come from
     * ModelSku.getByBrandId.
     */
    fun skus(c: Context): ArrayList<ModelSku> {
        if (id == null) return ArrayList()
        return ModelSku.getByBrandId(c, id as String)
    }

    companion object {
        /**
         * Shared by every companion query and also read by the instance methods insert and delete.
         */
        private var table = "brand"

        @Synchronized
        fun massRenew(c: Context, jsonData: JSONArray) {
            val modelBrands = ArrayList<ModelBrand>()
            for (i in 0 until jsonData.length()) {
                val b = ModelBrand().apply {
                    id = jsonData.getJSONObject(i).getString("id")
                    name = jsonData.getJSONObject(i).getString("name")
                    urutan = jsonData.getJSONObject(i).getString("urutan")
                    logo = jsonData.getJSONObject(i).getString("logo")
                }
                modelBrands.add(b)
            }

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.writableDatabase

            // The clear and the inserts share one transaction, so either every row lands or, on
            // an exception, none of them do and the old rows stay.
            db.beginTransaction()
            try {
                db.execSQL("delete from ${table};")
                if (modelBrands.size > 0) {
                    val query: String = "insert into ${table} ('id','name','urutan','logo') values (?,?,?,?)"
                    for (i in 0 until modelBrands.size) {
                        db.execSQL(query, arrayOf<Any?>(modelBrands[i].id, modelBrands[i].name, modelBrands[i].urutan, modelBrands[i].logo))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * Reads rows with no ORDER BY, so they come back in SQLite's default order. On an empty
         * table moveToFirst leaves the cursor after the last row, the loop is skipped and an empty
         * list is returned. With withSku each brand runs one more query for its SKUs.
         */
        fun all(c: Context, withSku: Boolean = false): ArrayList<ModelBrand> {
            val modelBrands = ArrayList<ModelBrand>()

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.readableDatabase

            val cursor: Cursor = db.rawQuery("select * from ${table}", null)

            cursor.moveToFirst()
            while (!cursor.isAfterLast()) {
                val b = ModelBrand().apply {
                    id = cursor.getString(cursor.getColumnIndex("id"))
                    name = cursor.getString(cursor.getColumnIndex("name"))
                    urutan = cursor.getString(cursor.getColumnIndex("urutan"))
                    logo = cursor.getString(cursor.getColumnIndex("logo"))
                    if (withSku) {
                        // Inside apply, skus(c) calls the instance method of the new object, whose
                        // id was set a few lines above, and the result is assigned to the
                        // property.
                        skus = skus(c)
                    }
                }
                modelBrands.add(b)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()

            return modelBrands
        }

        fun allId(c: Context): ArrayList<String> {
            val l = ArrayList<String>()
            for (b in all(c)) {
                l.add(b.id!!)
            }
            return l
        }

        fun allName(c: Context): ArrayList<String> {
            val l = ArrayList<String>()
            for (b in all(c)) {
                l.add(b.name!!)
            }
            return l
        }

        /**
         * If several rows share the id, each pass overwrites m, so the last row read wins; m stays
         * null when nothing matches. The cursor named c shadows the Context parameter from this
         * point on.
         */
        fun getById(c: Context, id: String): ModelBrand? {
            var m: ModelBrand? = null

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.readableDatabase
            val c: Cursor = db.rawQuery("select * from ${table} where id=?", arrayOf(id))

            c.moveToFirst()
            while (!c.isAfterLast()) {
                m = ModelBrand().apply {
                    this.id = c.getString(c.getColumnIndex("id"))
                    this.name = c.getString(c.getColumnIndex("name"))
                    this.urutan = c.getString(c.getColumnIndex("urutan"))
                    this.logo = c.getString(c.getColumnIndex("logo"))
                }
                c.moveToNext()
            }
            c.close()
            db.close()
            return m
        }

        fun deleteAll(c: Context) {
            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.writableDatabase

            db.execSQL("delete from ${table}")
            db.close()
        }

        fun mapIdName(c: Context): HashMap<String, String> {
            val m = HashMap<String, String>()
            for (b in all(c)) {
                // When an id repeats, the name from the last row read replaces the earlier one.
                m.put(b.id!!, b.name!!)
            }
            return m
        }
    }
}
