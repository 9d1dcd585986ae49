package kd.bos.olap.shrek.dataSources

import java.io.File

import kd.bos.olap.dataSources.RecoveryCommandInfo

/**
 * Uploads a backup file, byte for byte, as the body of /recovery.v2; the server restores the cube
 * it holds.
 */
internal class Shrek_OlapRecovery(private val conn: BoxedHttpConnection, private val info: RecoveryCommandInfo) {
    fun recovery() {
        val file = File(info.file.url)
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.setFixedLengthStreamingMode(file.length())
        val out = conn.outputStream
        file.inputStream().use { it.copyTo(out) }
        out.close()
        conn.validateResult()
    }
}
