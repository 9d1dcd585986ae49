package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olap.backup.DirectFile

/**
 * Backs up the connection's cube into the directory of file; afterwards file names the saved file.
 */
class BackupCommandInfo(@JsonIgnore val file: DirectFile) : CommandInfo()
