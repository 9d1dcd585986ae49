package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olap.backup.DirectFile

/**
 * Restores the cube that the backup file holds.
 */
class RecoveryCommandInfo(@JsonIgnore val file: DirectFile) : CommandInfo()
