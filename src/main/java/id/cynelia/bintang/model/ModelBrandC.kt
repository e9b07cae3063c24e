/*
 * Stores brands that carry a category in the brand_c table, reached through MyDatabase. An
 * instance's insert replaces a row by id, and massRenew replaces the whole table from a JSON array
 * in one transaction. The companion readers build lists for display. The category-aware readers
 * have all() sort by category and then name, and walk the result once. Each row's category is
 * compared with the previous row's to find group boundaries, where a marker or a label is
 * inserted. Categories containing "zzz_" get special handling: allCat can drop them and
 * allNameWithCat strips that prefix from the label.
 */
package id.cynelia.bintang.model

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import id.cynelia.bintang.helper.MyDatabase

import org.json.JSONArray

class ModelBrandC {
    /**
     * insert and delete are instance members, so table inside them resolves to this property
     * rather than to the companion's private one; both hold "brand_c".
     */
    var table = "brand_c"
    var id: String? = null
    var name: String? = null
    var urutan: String? = null
    var category: String? = null

    /**
     * Upsert by id: any existing row with this id is removed and then the fields are inserted.
     * Throws if c or id is null, and returns true without checking the insert result.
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
            put("category", category)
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

    companion object {
        private var table = "brand_c"

        @Synchronized
        fun massRenew(c: Context, jsonData: JSONArray) {
            val brands = ArrayList<ModelBrandC>()
            for (i in 0 until jsonData.length()) {
                val b = ModelBrandC().apply {
                    id = jsonData.getJSONObject(i).getString("id")
                    name = jsonData.getJSONObject(i).getString("name")
                    urutan = jsonData.getJSONObject(i).getString("urutan")
                    category = jsonData.getJSONObject(i).getString("category")
                }
                brands.add(b)
            }

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.writableDatabase

            db.beginTransaction()
            try {
                db.execSQL("delete from ${table};")
                if (brands.size > 0) {
                    val query: String = "insert into ${table} ('id','name','urutan','category') values (?,?,?,?)"
                    for (i in 0 until brands.size) {
                        db.execSQL(query, arrayOf<Any?>(brands[i].id, brands[i].name, brands[i].urutan, brands[i].category))
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }

        /**
         * sort_col is pasted verbatim into an ORDER BY clause, so it must be a valid column list
         * such as "category, name". When it is null the unsorted cursor is kept. Otherwise that
         * cursor is closed before the sorted one replaces it.
         */
        fun all(c: Context, sort_col: String? = null): ArrayList<ModelBrandC> {
            val mb = ArrayList<ModelBrandC>()

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.readableDatabase

            var cursor: Cursor = db.rawQuery("select * from ${table}", null)
            sort_col?.let {
                cursor.close()
                cursor = db.rawQuery("select * from ${table} order by ${sort_col}", null)
            }

            cursor.moveToFirst()
            while (!cursor.isAfterLast()) {
                val b = ModelBrandC().apply {
                    id = cursor.getString(cursor.getColumnIndex("id"))
                    name = cursor.getString(cursor.getColumnIndex("name"))
                    urutan = cursor.getString(cursor.getColumnIndex("urutan"))
                    category = cursor.getString(cursor.getColumnIndex("category"))
                }
                mb.add(b)
                cursor.moveToNext()
            }
            cursor.close()
            db.close()

            return mb
        }

        fun allId(c: Context): ArrayList<String> {
            val l = ArrayList<String>()
            for (b in all(c)) {
                l.add(b.id!!)
            }
            return l
        }

        /**
         * Relies on the category sort so that each category forms one contiguous run. Example:
         * sorted rows (A, id "3"), (A, id "5"), (B, id "2") give ["0", "3", "5", "0", "2"].
         */
        fun allIdWithCat(c: Context): ArrayList<String> {
            val l = ArrayList<String>()
            var prev: String? = ""
            for (b in all(c, "category, name")) {
                if (prev != b.category) {
                    // "0" marks the start of a new category group
                    l.add("0")
                    l.add(b.id!!)
                    prev = b.category
                } else {
                    l.add(b.id!!)
                }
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
         * Returns distinct categories in the order they are first met in the unsorted all()
         * result. With ignoreOther, a category containing "zzz_" anywhere in it is skipped. Throws
         * if a row's category is null.
         */
        fun allCat(c: Context, ignoreOther: Boolean = false): ArrayList<String> {
            val l = ArrayList<String>()
            for (i in all(c)) {
                if (!ignoreOther) {
                    if (!l.contains(i.category!!)) l.add(i.category!!)
                } else {
                    if (!i.category!!.contains("zzz_") && !l.contains(i.category!!))
                        l.add(i.category!!)
                }
            }
            return l
        }

        fun allNameWithCat(c: Context): ArrayList<String> {
            val l = ArrayList<String>()
            var prev: String? = ""
            for (b in all(c, "category, name")) {
                if (prev != b.category) {
                    l.add(b.category!!.replace("zzz_", "") + "@category")
                    l.add(b.name!!)
                    prev = b.category
                } else {
                    l.add(b.name!!)
                }
            }
            return l
        }

        /**
         * Adds no separate header: the first name of each group carries "@" plus the raw category,
         * with any prefix kept. Example: (food, "a"), (food, "b"), (zzz_x, "c") give ["a@food",
         * "b", "c@zzz_x"].
         */
        fun allNameWithFirstCat(c: Context): ArrayList<String> {
            val l = ArrayList<String>()
            var prev: String? = ""
            for (b in all(c, "category, name")) {
                if (prev != b.category) {
                    l.add(b.name!! + "@" + b.category)
                    prev = b.category
                } else {
                    l.add(b.name!!)
                }
            }
            return l
        }

        /**
         * When ids repeat, the last matching row wins; the result is null when none match. The
         * cursor c shadows the Context parameter.
         */
        fun getById(c: Context, id: String): ModelBrandC? {
            var m: ModelBrandC? = null

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.readableDatabase
            val c: Cursor = db.rawQuery("select * from ${table} where id=?", arrayOf(id))

            c.moveToFirst()
            while (!c.isAfterLast()) {
                m = ModelBrandC().apply {
                    this.id = c.getString(c.getColumnIndex("id"))
                    this.name = c.getString(c.getColumnIndex("name"))
                    this.urutan = c.getString(c.getColumnIndex("urutan"))
                    this.category = c.getString(c.getColumnIndex("category"))
                }
                c.moveToNext()
            }
            c.close()
            db.close()
            return m
        }

        /**
         * Matches the whole category string exactly, unlike the substring test in allCat. An
         * unknown category yields an empty list.
         */
        fun getByCat(c: Context, cat: String): ArrayList<ModelBrandC> {
            val l = ArrayList<ModelBrandC>()

            val dbHelper = MyDatabase(c)
            val db: SQLiteDatabase = dbHelper.readableDatabase
            val c: Cursor = db.rawQuery("select * from ${table} where category = ? order by category", arrayOf(cat))

            c.moveToFirst()
            while (!c.isAfterLast()) {
                val m = ModelBrandC().apply {
                    this.id = c.getString(c.getColumnIndex("id"))
                    this.name = c.getString(c.getColumnIndex("name"))
                    this.urutan = c.getString(c.getColumnIndex("urutan"))
                    this.category = c.getString(c.getColumnIndex("category"))
                }
                l.add(m)
                c.moveToNext()
            }
            c.close()
            db.close()
            return l
        }

        /**
         * Clears every row and writes nothing back, unlike massRenew.
         */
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
