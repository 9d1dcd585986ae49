package kd.bos.olap.shrek.dataSources

import java.io.File
import java.io.InputStream

import kd.bos.olap.backup.DirectFile
import kd.bos.olap.common.Paths
import kd.bos.olap.dataSources.BackupCommandInfo

/**
 * Saves the reply of /backup.v2: its body, byte for byte, is the backup file, and its
 * Content-Disposition header ends with "filename=NAME", the name to save it under.
 */
internal class Shrek_OlapBackup(private val conn: BoxedHttpConnection, private val info: BackupCommandInfo) {
    fun backup() {
        save(info.file, conn.getHeaderField("Content-Disposition").orEmpty(), conn.inputStream)
    }

    companion object {
        /**
         * Saves stream as the named file in the directory that target names; target then names the
         * file.
         */
        internal fun save(target: DirectFile, contentDisposition: String, stream: InputStream) {
            Paths.processFileNameFromHeader(target, contentDisposition)
            File(target.url).outputStream().use { stream.copyTo(it) }
        }
    }
}
