/*
 * Creates and versions the app's local SQLite database, taking its name and version from string
 * and integer resources passed to SQLiteOpenHelper. The framework calls onCreate on first open to
 * build eleven tables of locations, products, prices, promotions and key/value pairs. When the
 * version resource rises, onUpgrade drops all of them and rebuilds the same empty schema, so
 * locally stored rows do not survive an upgrade.
 */
package id.cynelia.bintang.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import id.cynelia.bintang.R

class MyDatabase constructor(context: Context) :
        SQLiteOpenHelper(context, context.resources.getString(R.string.db_name), null, context.resources.getInteger(R.integer.db_version)) {

    /**
     * Set from the db_name resource in init, the same value the constructor gives the helper; the
     * literal default is only seen before init runs.
     */
    var DATABASE_NAME = "bintang2.db"

    init {
        DATABASE_NAME =  context.resources.getString(R.string.db_name)
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // No table declares a primary key or unique constraint, so inserting the same id twice
        // keeps both rows; callers must clear or de-duplicate data themselves.
        sqLiteDatabase.execSQL("create table location (id integer, target_id integer, target text, akumulasi text, name text, area text, lon text, lat text, date text, verified text)")
        sqLiteDatabase.execSQL("create table brand (id integer, name text, urutan integer, logo text)")
        sqLiteDatabase.execSQL("create table sku (id integer, brand_id integer, name text, urutan integer, carton integer, logo text, satuan text)")
        sqLiteDatabase.execSQL("create table brand_c (id integer, name text, urutan integer, category text)")
        sqLiteDatabase.execSQL("create table sku_c (id integer, brand_c_id integer, name text, urutan integer, carton integer, satuan text)")
        sqLiteDatabase.execSQL("create table posm (id integer, target_id integer, type text, posm_type text, description text, filename text, brand_c_id integer, brand_id integer)")
        sqLiteDatabase.execSQL("create table pricing_mbi (id integer, sku_id integer, location_id integer, price_pcs integer, price_promo integer, description text)")
        sqLiteDatabase.execSQL("create table pricing_c (id integer, sku_c_id integer, location_id integer, price_pcs integer, price_promo integer, description text)")
        // db_bp and db_tl are plain key/value stores with text keys and text values.
        sqLiteDatabase.execSQL("create table db_bp (m_key text, m_value text)")
        sqLiteDatabase.execSQL("create table db_tl (m_key text, m_value text)")
        sqLiteDatabase.execSQL("create table ca_data (id text, brand_c_id text, promo_type text, description text, img_posm text, img_act text, location_id text, periode_1 text, periode_2 text)")
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF EXISTS lets the upgrade run even when some tables are absent; this list must cover
        // every table onCreate makes, because its plain create table statements fail on a table
        // that still exists.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS location")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS brand")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sku")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS brand_c")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sku_c")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS posm")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS pricing_mbi")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS pricing_c")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS db_bp")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS db_tl")
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ca_data")
        onCreate(sqLiteDatabase)
    }

}
