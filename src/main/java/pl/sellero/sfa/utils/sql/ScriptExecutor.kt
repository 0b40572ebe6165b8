/*
 * Runs one SQL script and returns an Int; SqlExecutor treats any nonzero value as failure.
 */
package pl.sellero.sfa.utils.sql

interface ScriptExecutor {
    fun processSql(sql: String): Int
}
