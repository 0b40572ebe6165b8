/*
 * Contract for reading registry values by key as strings or ints, each with a default value; some
 * overloads take an explicit SQLiteDatabase, and one wraps the int read in a Single.
 */
package pl.sellero.sfa.common

import android.database.sqlite.SQLiteDatabase

import io.reactivex.Single

interface SysRegistry {
    fun getStringRegistryValue(key: String, defaultValue: String) : String
    fun getRegistryValue(key: String, defaultValue: Int) : Int
    fun getStringRegistryValue(database: SQLiteDatabase, key: String, defaultValue: String) : String
    fun getRegistryValue(database: SQLiteDatabase, key: String, defaultValue: Int) : Int
    fun getRegistryValueSingle(key: String, defaultValue: Int): Single<Int>
}
