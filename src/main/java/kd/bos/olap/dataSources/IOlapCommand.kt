/*
 * Declares what a provider's command can run: queries returned as a reader or as a fully read
 * CellSet, row writes through a writer, metadata updates, backup, recovery, compute, and a server
 * function that returns a PropertyBag.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.IMetadataBuilder

/**
 * A provider's command, made by IOlapConnection.CreateCommand for one CommandInfo.
 */
interface IOlapCommand {
    fun executeNonQuery()

    fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader

    fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet

    fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter

    fun executeRecovery()

    fun executeBackup()

    fun executeCompute()

    fun updateMetadata()

    fun executeFunction(): PropertyBag
}
