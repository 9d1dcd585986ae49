/*
 * Passes write and close through to the wrapped IOlapDataWriter and exposes nothing else.
 */
package kd.bos.olap.dataSources

import java.io.Closeable

class OlapDataWriter(private val writer: IOlapDataWriter) : Closeable {
    fun write(values: Array<Any?>) {
        writer.write(values)
    }

    override fun close() {
        writer.close()
    }
}
