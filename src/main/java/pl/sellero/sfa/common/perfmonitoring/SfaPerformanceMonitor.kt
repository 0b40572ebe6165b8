/*
 * Chooses the app-wide PerformanceMonitor from the settings_config.txt asset by scanning lines
 * until the first one whose key is MonitorPerformance. init must run before instance is read,
 * otherwise the lateinit getter throws.
 */
package pl.sellero.sfa.common.perfmonitoring

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import pl.sellero.sfa.common.perfmonitoring.dummy.DummyPerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.monitor.AndroidPerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.monitor.PerformanceMonitor

class SfaPerformanceMonitor {
    companion object {
        /**
         * Lets Java callers reach the getter as a static method on SfaPerformanceMonitor.
         */
        @JvmStatic
        lateinit var instance : PerformanceMonitor
            private set

        fun init(context : Context) {
            var monitor: PerformanceMonitor? = null
            val br = BufferedReader(InputStreamReader(context.assets.open("settings_config.txt")))
            var line : String? = br.readLine()
            while(line != null) {
                val parts = line.split("=")
                // "MonitorPerformance=1" splits into [MonitorPerformance, 1] and selects
                // AndroidPerformanceMonitor, while "=0" or "= 1" select the dummy; a line without
                // '=' gives one part and is skipped.
                if(parts.size > 1 && parts[0] == "MonitorPerformance") {
                    monitor = if(parts[1] == "1") AndroidPerformanceMonitor else DummyPerformanceMonitor
                    break
                }
                line = br.readLine()
            }
            br.close()
            // If the key never appears, monitoring falls back to the dummy.
            instance = monitor ?: DummyPerformanceMonitor
        }
    }
}
