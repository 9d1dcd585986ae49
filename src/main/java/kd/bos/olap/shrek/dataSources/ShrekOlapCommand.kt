/*
 * Sends OLAP commands to the server over HTTP. Each operation opens a connection on its own path
 * and most write the command as JSON and check the response status. The connection is then either
 * closed at once or handed to a reader, writer, backup or recovery object that consumes its stream
 * and must close it. The command actually sent can differ from the one given: when the connection
 * has a persistent sandbox, sandbox-aware commands are converted to that sandbox name first.
 * Sandbox create and drop metadata commands also update the connection's sandbox identity once the
 * server has accepted them.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.common.CellSet
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.IPSandboxCommand
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

internal open class ShrekOlapCommand(private val commandInfo: CommandInfo, private val dbConn: Shrek_OlapConnection)
    : IOlapCommand {

    // With a persistent sandbox only sandbox-aware commands may be sent, converted to that sandbox
    private val sendCommandInfo: CommandInfo
        get() {
            return if (dbConn.persistentSandboxName.isNotEmpty()) {
                // Outside a sandbox environment, only sandbox metadata commands and
                // IPSandboxCommand instances are accepted here; inside one, any command passes
                // through.
                if (!dbConn.isSandboxEnv()
                        && !(commandInfo is MetadataCommandInfo && commandInfo.metadataType == MetadataTypes.Sandbox)
                        && commandInfo !is IPSandboxCommand<*>)
                    throw Res.getRuntimeException(Res.UnsupportedPSandboxCommandInfoException, commandInfo)
                if (commandInfo is IPSandboxCommand<*>)
                    // This getter runs on every access, so each read converts again; createWriter
                    // copies it into a local so that the type check and the writer use one value.
                    commandInfo.copyAndConvert(dbConn.persistentSandboxName)
                else commandInfo
            } else commandInfo
        }

    override fun executeBackup() {
        // The connection is not auto-closed so that the backup can read the response stream; use
        // closes it when backup() returns or throws.
        execute("/backup.v2", false).use {
            val backup = Shrek_OlapBackup(it, (commandInfo as BackupCommandInfo))
            backup.backup()
        }
    }

    override fun executeRecovery() {
        // Recovery bypasses execute, so no command JSON is written and no result is validated
        // here; the raw connection goes to Shrek_OlapRecovery and use closes it afterwards.
        dbConn.createConnection("/recovery.v2", commandInfo).use {
            val recover = Shrek_OlapRecovery(it, (commandInfo as RecoveryCommandInfo))
            recover.recovery()
        }
    }

    override fun executeNonQuery() {
        when (commandInfo) {
            is BatchCommandInfo -> executeBatch()
            is ComputingCommandInfo -> executeCompute()
            is MetadataCommandInfo -> updateMetadata()
            else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
        }
    }

    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        val conn = execute("/query", false)
        // On success the returned reader owns the open connection and closes it; the connection is
        // closed here only if building the reader fails.
        try {
            return executeReaderCore(conn, metadataBuilder)
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        }
    }

    internal fun executeReaderCore(conn: BoxedHttpConnection, metadataBuilder: IMetadataBuilder): IOlapDataReader {
        val (format, stream) = conn.formatAndStream
        val info = commandInfo
        return when (info) {
            is SelectCommandInfoV1 -> ShrekOlapDataReaderV1(conn, conn.createReader(stream), info, metadataBuilder)
            is SelectCommandInfo -> {
                // The response format matters only for SelectCommandInfo: a KDJL stream goes to
                // the binary reader, and anything else is parsed as text.
                if (format == ShrekOlapBinaryDataReader.KDJL)
                    ShrekOlapBinaryDataReader(conn, stream, info, metadataBuilder)
                else ShrekOlapDataReader(conn, conn.createReader(stream), info, metadataBuilder)
            }
            else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, info.toString())
        }
    }

    override fun executeFunction(): PropertyBag {
        execute("/function", false).use {
            val reader = it.createReader(it.formatAndStream.second)
            val info = commandInfo
            // The type is checked only after the request has already been sent to /function; a
            // wrong type throws here and use closes the connection.
            if (info !is FunctionCommandInfo)
                throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, info.toString())
            // The response body must be a single JSON object, which is read into a string map.
            val map = JsonHelper.mapper.readValue(reader, HashMap::class.java) as HashMap<String, String>
            return PropertyBag(map)
        }
    }

    override fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        // The CellSet is built completely from the reader before use closes it.
        OlapDataReader(executeReader(metadataBuilder)).use {
            return CellSet(it)
        }
    }

    override fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter {
        // No command JSON is written here; the writer receives the open connection together with
        // the converted command info.
        val conn = dbConn.createConnection("/write", commandInfo)
        try {
            val sendCommandInfo = sendCommandInfo

            // The first matching branch wins, so the V1 and V2 types are tested before the general
            // SaveCommandInfo.
            return when (sendCommandInfo) {
                is SaveCommandInfoV1 -> ShrekOlapDataWriterV1(conn, sendCommandInfo, metadataBuilder)
                is SaveCommandInfoV2 -> ShrekOlapDataWriterV2(conn, sendCommandInfo, metadataBuilder)
                is SaveCommandInfo -> ShrekOlapDataWriter(conn, sendCommandInfo, metadataBuilder)
                else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, sendCommandInfo.toString())
            }
        } catch (ex: Throwable) {
            conn.close()
            throw ex
        }
    }

    private fun executeBatch() {
        // With autoCloseConnection true, the connection is closed after validation and the
        // response body is ignored.
        execute("/batch", true)
    }

    override fun executeCompute() {
        execute("/computing", true)
    }

    override fun updateMetadata() {
        val sandboxMeta = this.commandInfo as? MetadataCommandInfo
        // Preconditions for creating a sandbox are checked before anything is sent: no sandbox may
        // be active and a non-blank name is required.
        if (sandboxMeta != null && sandboxMeta.metadataType == MetadataTypes.Sandbox
                && sandboxMeta.action == CommandTypes.create) {
            if (dbConn.isSandboxEnv())
                throw RuntimeException("sandbox has started.")
            if (sandboxMeta.name.isBlank())
                throw RuntimeException("sandbox name must be set.")
        }
        // The identity below is changed only if this call returns; a failed request leaves it as
        // it was.
        execute("/updateMetadata", true)
        if (sandboxMeta != null && sandboxMeta.metadataType == MetadataTypes.Sandbox) {
            when (sandboxMeta.action) {
                CommandTypes.create -> dbConn.sandBoxIdentity = sandboxMeta.name
                CommandTypes.drop -> dbConn.sandBoxIdentity = null
                else -> throw RuntimeException("sandbox not support action ${sandboxMeta.action}")
            }
        }
    }

    /**
     * If autoCloseConnection is true, the returned connection is already closed, so callers
     * passing true do not use the result.
     */
    internal fun execute(accessStr: String, autoCloseConnection: Boolean, olapConn: Shrek_OlapConnection = dbConn): BoxedHttpConnection {
        var conn: BoxedHttpConnection? = null
        try {
            conn = olapConn.createConnection(accessStr, commandInfo)
            conn.setRequestProperty("Content-Type", "application/json")
            val out = conn.outputStream
            // Reading sendCommandInfo can throw for an unsupported sandbox command; the catch
            // below then closes the connection that was just opened.
            JsonHelper.mapper.writeValue(out, sendCommandInfo)
            out.flush()
            // An error status makes validateResult throw, and the connection is closed before the
            // exception propagates.
            conn.validateResult()
            return conn
        } catch (ex: Throwable) {
            conn?.close()
            throw ex
        } finally {
            if (autoCloseConnection)
                conn?.close()
        }
    }

}
