/*
 * Wraps a command description and runs it through the provider connection held by an
 * OlapConnection. Each operation asks that connection's adapter for an IOlapCommand and delegates
 * to it. Reader and writer results are wrapped in OlapDataReader and OlapDataWriter. The
 * capitalized legacy methods pass StringMetadataBuilder, while the newer ones take the caller's
 * IMetadataBuilder.
 */
package kd.bos.olap.dataSources

import java.io.IOException

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.util.JsonHelper

class OlapCommand(val connection: OlapConnection, val command: CommandInfo) {

    /**
     * Parses the text as JSON into CommandInfo before delegating to the primary constructor; a
     * parse failure is declared as IOException.
     */
    @Throws(IOException::class)
    constructor(connection: OlapConnection, commandText: String)
            : this(connection, JsonHelper.jsonToObjectForCommand(commandText, CommandInfo::class.java))

    /**
     * A getter rather than a stored value: every access calls CreateCommand again, so each method
     * call on one OlapCommand gets its own adapter command.
     */
    private val adapter: IOlapCommand get() = connection.adapter.CreateCommand(command)

    fun executeNonQuery() {
        adapter.executeNonQuery()
    }

    @Deprecated("please use 'fun executeReader(metadataBuilder : IMetadataBuilder) : OlapDataReader'")
    @Throws(Exception::class)
    fun ExecuteReader(): OlapDataReader {
        return OlapDataReader(adapter.executeReader(StringMetadataBuilder))
    }

    fun executeReader(metadataBuilder: IMetadataBuilder): OlapDataReader {
        return OlapDataReader(adapter.executeReader(metadataBuilder))
    }

    @Deprecated("please use 'fun executeCellSet(metadataBuilder : IMetadataBuilder): CellSet'")
    @Throws(Exception::class)
    fun ExecuteCellSet(): CellSet {
        return adapter.executeCellSet(StringMetadataBuilder)
    }

    fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        return adapter.executeCellSet(metadataBuilder)
    }

    /**
     * Behaves like createWriter when given StringMetadataBuilder.
     */
    fun CreateWriter(): OlapDataWriter {
        return OlapDataWriter(adapter.createWriter(StringMetadataBuilder))
    }

    fun createWriter(metadataBuilder: IMetadataBuilder): OlapDataWriter {
        return OlapDataWriter(adapter.createWriter(metadataBuilder))
    }

    fun executeRecovery() {
        adapter.executeRecovery()
    }

    fun executeBackup() {
        adapter.executeBackup()
    }

    fun executeCompute() {
        adapter.executeCompute()
    }

    fun updateMetadata() {
        adapter.updateMetadata()
    }

    fun executeFunction(): PropertyBag {
        return adapter.executeFunction()
    }
}
