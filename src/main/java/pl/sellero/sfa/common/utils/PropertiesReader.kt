package pl.sellero.sfa.common.utils

import android.content.Context

import java.io.IOException
import java.util.Properties

import pl.sellero.sfa.utils.sql.Bpower2Logs

/**
 * Loads a key=value asset file (server_data.txt, settings_config.txt) into the given properties.
 * A missing file leaves them as they are.
 */
class PropertiesReader(private val context: Context, private val properties: Properties) {

    fun readMyProperties(fileName: String): Properties {
        try {
            context.assets.open(fileName).use { properties.load(it) }
        } catch (e: IOException) {
            Bpower2Logs.e(javaClass.simpleName, "$fileName not read: ${e.message}")
        }
        return properties
    }
}
