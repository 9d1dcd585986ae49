/*
 * Runs one OLAP command for a named cube over a TCP client, turning it into a typed request
 * message whose body is the command serialized to JSON. The constructor first checks that the
 * server version meets the command's minimum for the connection's provider. Each execute method
 * checks that the client is open, builds a message of its own type and sends it; queries and
 * functions then read the reply from the same client's stream. Sandbox state lives on the shared
 * client: sandbox metadata commands set or clear its identity, and a persistent sandbox name
 * changes which command is actually sent.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kd.bos.olap.common.CellSet
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.IPSandboxCommand
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapDataReader
import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.shrek.dataSources.ShrekOlapBinaryDataReader
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import net.jpountz.lz4.LZ4BlockInputStream

/**
 * Holds no mutable state of its own; connection is used only during construction to choose the
 * version check, while tcpClient is shared with the readers and writers this class returns.
 */
class OlapTcpCommand(private val cubeName: String,
                     private val commandInfo: CommandInfo,
                     private val tcpClient: OlapTcpClient,
                     connection: IOlapConnection) : IOlapCommand {

    init {
        // Providers are matched on their lower-cased name; a provider that matches neither TCP
        // constant makes construction throw.
        val minServerVersion: Version? = when (connection.getProvider().toLowerCase(Locale.getDefault())) {
            OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP -> commandInfo.getMinServerVersion(connection)
            OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP -> commandInfo.getMinServerXVersion(connection)
            else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
        }

        // A null minimum means no requirement; otherwise a minimum above the server's reported
        // version throws here, before any request is sent.
        if (minServerVersion != null && minServerVersion > tcpClient.getServerVersion()) {
            throw Res.getRuntimeException(Res.VersionException_2, tcpClient.getServerVersion(), minServerVersion)
        }
    }

    /**
     * Recomputed on every access. With a persistent sandbox name set, a command is allowed only if
     * a sandbox identity already exists, or it is a sandbox metadata command, or it implements
     * IPSandboxCommand. An IPSandboxCommand is replaced by a copy converted for that sandbox name.
     * Without a persistent name the command goes out unchanged.
     */
    private val sendCommandInfo: CommandInfo
        get() = if (tcpClient.getPersistentSandboxName().isNotEmpty()) {
            if (tcpClient.sandBoxIdentity == null && (commandInfo !is MetadataCommandInfo || commandInfo.metadataType != MetadataTypes.Sandbox) && commandInfo !is IPSandboxCommand<*>) {
                throw Res.getRuntimeException(Res.UnsupportedPSandboxCommandInfoException, commandInfo)
            }
            when (commandInfo) {
                is IPSandboxCommand<*> -> commandInfo.copyAndConvert(tcpClient.getPersistentSandboxName())
                else -> commandInfo
            }

        } else {
            commandInfo
        }

    /**
     * Dispatches by command type; select, save, function, recovery and backup commands fall into
     * the else branch and must use their own methods.
     */
    override fun executeNonQuery() {
        when (commandInfo) {
            is BatchCommandInfo -> executeBatch()
            is ComputingCommandInfo -> executeCompute()
            is MetadataCommandInfo -> updateMetadata()
            else -> throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
        }
    }

    private fun executeBatch() {
        throw NotImplementedError()
    }

    /**
     * Sends a QUERY message, reads the DATA header, then wraps the client's raw stream according
     * to the header's Content-Encoding. The returned reader consumes the rest of the response from
     * that stream.
     */
    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        tcpClient.beforeExecute()

        val selectCommandInfo = commandInfo

        if (selectCommandInfo is SelectCommandInfo) {
            val messageBuilder = RequestMessageInfo
                    .MessageInfo
                    .newBuilder()
                    .setType(RequestMessageInfo.Type.QUERY)

            val query = RequestMessageInfo
                    .Query
                    .newBuilder()
                    .setCubeName(this.cubeName)
                    .setCommand(JsonHelper.objectToJson(sendCommandInfo))
            messageBuilder.query = query.build()

            val message = messageBuilder.build()
            tcpClient.writeAndFlush(message)
            // The header carries only metadata; the payload follows on the client's input stream.
            val headerMessage = tcpClient.getMessageInfo(RequestMessageInfo.Type.DATA)

            val contentEncodingProperty = headerMessage.getExtProperties(0)

            // The encoding must be the first extension property; any other key fails with
            // IllegalArgumentException.
            require(contentEncodingProperty.key == "Content-Encoding")

            val contentEncoding = contentEncodingProperty.value
            // An empty encoding passes the raw stream through unchanged; any unlisted value throws
            // before a reader is built.
            var inputStream: InputStream =
                    tcpClient.createInputStream()

            // "kdjl" payloads are LZ4 block streams as well
            inputStream = when (contentEncoding) {
                "lz4", ShrekOlapBinaryDataReader.KDJL -> LZ4BlockInputStream(inputStream)
                "gzip" -> GZIPInputStream(inputStream)
                "deflate" -> InflaterInputStream(inputStream)
                "" -> inputStream
                else -> throw RuntimeException("Not Support Content-Encoding : $contentEncoding")
            }

            // Results in the binary encoding go to the binary reader; every other encoding is
            // decompressed text read as UTF-8 by the TCP data reader.
            if (contentEncoding == ShrekOlapBinaryDataReader.KDJL) {
                return ShrekOlapBinaryDataReader({}, inputStream, selectCommandInfo, metadataBuilder)
            } else {
                val streamReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                return OlapTcpDataReader(streamReader, selectCommandInfo, metadataBuilder)
            }

        } else {
            throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, selectCommandInfo.toString())
        }
    }

    /**
     * The finally block closes the reader as soon as the CellSet constructor returns, so CellSet
     * only has access to it during construction. If executeReader throws, reader stays null and
     * nothing is closed.
     */
    override fun executeCellSet(metadataBuilder: IMetadataBuilder): CellSet {
        var reader: OlapDataReader? = null
        try {
            reader = OlapDataReader(executeReader(metadataBuilder))
            return CellSet(reader)
        } finally {
            reader?.close()
        }
    }

    /**
     * Sends the SAVE request with write rather than the writeAndFlush used for queries, and
     * returns a writer that shares the client to send the data that follows.
     */
    override fun createWriter(metadataBuilder: IMetadataBuilder): IOlapDataWriter {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        val saveCommandInfo = commandInfo
        if (saveCommandInfo is SaveCommandInfo) {
            tcpClient.beforeExecute()
            val requestMessageInfo = RequestMessageInfo
                    .MessageInfo
                    .newBuilder()
                    .setType(RequestMessageInfo.Type.SAVE)
            val save = RequestMessageInfo
                    .Save
                    .newBuilder()
                    .setCubeName(this.cubeName)
                    .setCommand(JsonHelper.objectToJson(sendCommandInfo))
            requestMessageInfo.save = save.build()
            val message = requestMessageInfo.build()
            tcpClient.write(message)

            return OlapTcpDataWriter(saveCommandInfo, metadataBuilder, tcpClient)
        } else {
            throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, saveCommandInfo.toString())
        }
    }

    /**
     * The command type is not checked here, so whatever command reaches this method is serialized
     * and sent through execute.
     */
    override fun executeCompute() {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        val requestMessageInfo = RequestMessageInfo
                .MessageInfo
                .newBuilder()
                .setType(RequestMessageInfo.Type.COMPUTE)
        val compute = RequestMessageInfo
                .Compute
                .newBuilder()
                .setCubeName(this.cubeName)
                .setCommand(JsonHelper.objectToJson(sendCommandInfo))
        requestMessageInfo.compute = compute.build()
        val message = requestMessageInfo.build()
        tcpClient.execute(message)

    }

    override fun updateMetadata() {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        // Creating a sandbox is refused when the client already has one or when the name is blank;
        // both checks run before anything is sent.
        if (commandInfo is MetadataCommandInfo
                && commandInfo.metadataType == MetadataTypes.Sandbox
                && commandInfo.action == CommandTypes.create) {

            if (tcpClient.sandBoxIdentity != null)
                throw RuntimeException("sandbox has started.")

            if (commandInfo.name.isBlank()) {
                throw RuntimeException("sandbox name must be set.")
            }
        }

        val requestMessageInfo = RequestMessageInfo
                .MessageInfo
                .newBuilder()
                .setType(RequestMessageInfo.Type.METADATA)
        val metadata = RequestMessageInfo
                .Metadata
                .newBuilder()
                .setCubeName(this.cubeName)
                .setCommand(JsonHelper.objectToJson(sendCommandInfo))
        requestMessageInfo.metadata = metadata.build()
        val message = requestMessageInfo.build()
        tcpClient.execute(message)

        // Client sandbox state changes only after execute returns. For example, creating sandbox
        // "s1" sets the identity to "s1" and a later drop resets it to null, which sendCommandInfo
        // then reads. Any other sandbox action throws, but only after its request has been sent.
        if (commandInfo is MetadataCommandInfo && commandInfo.metadataType == MetadataTypes.Sandbox)
            when (commandInfo.action) {
                CommandTypes.create -> tcpClient.sandBoxIdentity = commandInfo.name
                CommandTypes.drop -> tcpClient.sandBoxIdentity = null
                else -> throw RuntimeException("sandbox not support action " + commandInfo.action)
            }
    }

    override fun executeRecovery() {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        // The cast throws ClassCastException for any other command type; the recovery exchange
        // itself is handled by OlapTcpRecovery.
        val recovery = OlapTcpRecovery(commandInfo as RecoveryCommandInfo, tcpClient)
        recovery.recovery()
    }

    override fun executeBackup() {

        if (tcpClient.isClosed) {
            throw IllegalArgumentException("the connection is unavailable.")
        }

        // The cast throws ClassCastException for any other command type; OlapTcpBackup also
        // receives the cube name.
        val backup = OlapTcpBackup(cubeName, commandInfo as BackupCommandInfo, tcpClient)
        backup.backup()
    }

    /**
     * Sends a FUNCTION request and parses the whole reply as one JSON object into a map wrapped in
     * a PropertyBag.
     */
    override fun executeFunction(): PropertyBag {
        if (tcpClient.isClosed)
            throw IllegalArgumentException("the connection is unavailable.")

        tcpClient.beforeExecute()

        if (commandInfo is FunctionCommandInfo) {

            val requestMessageInfo = RequestMessageInfo
                    .MessageInfo
                    .newBuilder()
                    .setType(RequestMessageInfo.Type.FUNCTION)

            val function = RequestMessageInfo
                    .Function
                    .newBuilder()
                    .setCubeName(cubeName)
                    .setCommand(JsonHelper.objectToJson(sendCommandInfo))
            requestMessageInfo.function = function.build()

            val message = requestMessageInfo.build()
            tcpClient.writeAndFlush(message)

            // Unlike executeReader, no header message is read first and no Content-Encoding is
            // applied; the reply is read directly as UTF-8 JSON.
            val inputStream = tcpClient.createInputStream()
            val streamReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val map = JsonHelper
                    .mapper
                    .readValue(streamReader, HashMap::class.java) as HashMap<String, String>
            return PropertyBag(map)
        } else {
            throw Res.getRuntimeException(Res.UnsupportedCommandInfoException, commandInfo.toString())
        }

    }

}
