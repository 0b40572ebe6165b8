/*
 * Picks the process-wide Firebase monitor from the settings_config.txt asset at startup, so init
 * must run before instance is read or the lateinit getter throws. The first line keyed
 * MonitorPerformance decides. A value of exactly 1 selects a new FirebasePerformanceMonitor, and
 * any other value, or a missing key, selects DummyPerformanceMonitor.
 */
package pl.sellero.sfa.common.firebaseperfmonitoring

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader

class SfaFirebasePerformanceMonitor {
    companion object {
        lateinit var instance : PerformanceMonitor
            private set

        fun init(context : Context) {
            var monitor : PerformanceMonitor? = null
            val br = BufferedReader(InputStreamReader(context.assets.open("settings_config.txt")))
            var line : String? = br.readLine()
            while(line != null) {
                val parts = line.split("=")
                if(parts.size > 1 && parts[0] == "MonitorPerformance") {
                    monitor = if(parts[1] == "1") FirebasePerformanceMonitor() else DummyPerformanceMonitor
                    break
                }
                line = br.readLine()
            }
            br.close()
            instance = monitor ?: DummyPerformanceMonitor
        }
    }
}
