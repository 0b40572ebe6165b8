/*
 * Runs a group of stored SQL scripts in parallel on a fixed thread pool. Calls must go in this
 * order: prepareScripts, then prepareTasks, then execute, then getCollectiveResult. prepareScripts
 * reads script ids and a pool-size factor, then loads the script texts. The remaining steps wrap
 * each script for a ScriptExecutor, submit them, and combine the results. The lists are never
 * cleared, so each call adds to what earlier calls left.
 */
package pl.sellero.sfa.utils.sql

import android.database.SQLException
import pl.sellero.sfa.SFARuntime
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.roundToInt

class SqlExecutor {

    private lateinit var executor: ThreadPoolExecutor
    private val tasks: MutableList<Callable<Int>> = mutableListOf()
    private val futures: MutableList<Future<Int>> = mutableListOf()
    private var ids: List<String> = listOf()
    private val scripts: MutableList<String> = mutableListOf()
    /**
     * Starts as the core count; prepareScripts scales it into the pool size.
     */
    private var processorUsage = Runtime.getRuntime().availableProcessors()

    fun prepareScripts(sql: String): List<String> {
        // arguments of ExecuteScriptParallel(...): processor usage factor followed by script ids
        if (!sql.contains(")$")) {
            throw SQLException("No )$ after ExecuteScriptParallel( in " + sql)
        }
        // Skips the 22 characters of "ExecuteScriptParallel(" and keeps the text up to ")$", for
        // example "0.5,3,7".
        val idsAndCores = sql.substring(sql.indexOf("ExecuteScriptParallel(") + 22, sql.indexOf(")$"))
        val split = idsAndCores.split(",")
        // With 8 cores and factor 0.5 the pool gets 4 threads; a product that rounds to 0 becomes
        // 1.
        processorUsage = (processorUsage * split[0].toDouble()).roundToInt().coerceAtLeast(1)
        ids = split.drop(1)
        var selector = "select * from SQL_ZAPYTANIE where SQLZ_ID = ?"
        // Adds one OR clause per extra id, so the number of placeholders matches the ids.
        for((index, _) in ids.withIndex()) {
            if(index > 0) {
                selector += " OR SQLZ_ID = ?"
            }
        }
        val cursor = SFARuntime.getInstance().sfaDb.readableDatabase.rawQuery(selector, ids.toTypedArray())
        while(cursor.moveToNext()) {
            scripts.add(cursor.getString(cursor.getColumnIndex("SQLZ_ZAPYTANIE")))
        }
        cursor.close()
        return scripts
    }

    fun prepareTasks(scriptExecutor: ScriptExecutor) {
        for(script in scripts) {
            tasks.add(Callable {
                    scriptExecutor.processSql(script)
            })
        }
    }

    fun execute() {
        // Must come after prepareTasks; getCollectiveResult relies on this lateinit executor.
        executor = Executors.newFixedThreadPool(processorUsage) as ThreadPoolExecutor
        for(task in tasks) {
            futures.add(executor.submit(task))
        }
    }

    fun getCollectiveResult(): Int {
        var result = 0
        try {
            for(future in futures) {
                // Waits on each future in submit order and stops at the first nonzero result,
                // which gives -1. An exception from get propagates, after the pool is shut down.
                if(future.get() != 0) {
                    result = -1
                    break
                }
            }
        } finally {
            executor.shutdown()
        }
        return result
    }
}
