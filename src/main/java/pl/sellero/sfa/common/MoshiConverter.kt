/*
 * Converts entries of a Tape object queue to and from JSON bytes, using one Moshi adapter built
 * when the converter is created for the given class.
 */
package pl.sellero.sfa.common

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.tape2.ObjectQueue

import java.io.OutputStream

import okio.Buffer

class MoshiConverter<T> (moshi: Moshi, type:Class<T>): ObjectQueue.Converter<T> {
    private val jsonAdapter : JsonAdapter<T>

    init {
        jsonAdapter = moshi.adapter(type)
    }

    override fun from(source: ByteArray): T? {
        // Gives null when the bytes hold a JSON null; malformed JSON makes fromJson throw instead.
        return jsonAdapter.fromJson(Buffer().write(source))
    }

    override fun toStream(value: T, sink: OutputStream) {
        // The JSON is written to the caller's stream, which is then closed.
        sink.use { Buffer().apply { jsonAdapter.toJson(this, value) }.writeTo(it) }
    }

    companion object {
        @JvmStatic
        fun <T> getDefaultMoshiConverter(type: Class<T>): MoshiConverter<T> {
            // Each call builds a new Moshi with no custom adapters registered.
            val moshi = Moshi.Builder().build()
            return MoshiConverter(moshi, type)
        }
    }

}
