// Test stand-in for the OLAP server (NOT the real server): the TCP (netty + protobuf) front end,
// one StubTcpHandler (one session) per channel.
package kd.bos.olap.stub

import com.google.protobuf.ByteString
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import java.io.ByteArrayOutputStream
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Data
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Error
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Property
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type

internal class StubTcpHandler(private val server: OlapStubServer) : SimpleChannelInboundHandler<MessageInfo>() {
    private val store get() = server.store

    private var authorized = false
    private var autoCommit = true
    private var sandbox: String? = null
    private var acceptEncoding = "lz4"

    /** Saves made with autoCommit off: applied on COMMIT, dropped on ROLLBACK. */
    private val pending = mutableListOf<() -> Unit>()

    /** The SAVE or RECOVERY whose DATA chunks are being received, until the client's EOF. */
    private var streamType: Type? = null
    private var streamCube = ""
    private var streamCommand = ""
    private var streamBytes = ByteArrayOutputStream()

    override fun channelRead0(ctx: ChannelHandlerContext, msg: MessageInfo) {
        server.countRequest("tcp ${msg.type}")
        if (msg.type == Type.KEEPALIVE) return
        if (streamType != null) return receiveStream(ctx, msg)
        if (msg.type == Type.AUTHORIZATION) return login(ctx, msg)
        if (!authorized) return error(ctx, "unauthorized user")
        try {
            when (msg.type) {
                Type.QUERY -> query(ctx, msg.query.cubeName, msg.query.command)
                Type.SAVE -> startStream(Type.SAVE, msg.save.cubeName, msg.save.command)
                Type.RECOVERY -> startStream(Type.RECOVERY, msg.recovery.cubeName, msg.recovery.command)
                Type.COMPUTE -> {
                    store.compute(StubHttpHandler.command(msg.compute.command.toByteArray()), scope(msg.compute.cubeName))
                    eof(ctx)
                }
                Type.METADATA -> metadata(ctx, msg.metadata.cubeName, msg.metadata.command)
                Type.FUNCTION -> {
                    val reply = store.function(StubHttpHandler.command(msg.function.command.toByteArray()))
                    sendChunks(ctx, mapper.writeValueAsBytes(reply))
                    eof(ctx)
                }
                Type.AUTOCOMMIT -> {
                    autoCommit = msg.autoCommit.getIsAutoCommit()
                    eof(ctx)
                }
                Type.COMMIT -> {
                    val saves = pending.toList()
                    pending.clear()
                    saves.forEach { it() }
                    eof(ctx)
                }
                Type.ROLLBACK -> {
                    pending.clear()
                    eof(ctx)
                }
                Type.BACKUP -> backup(ctx, msg.backup.cubeName, msg.backup.command)
                else -> throw StubException("unsupported message type: ${msg.type}")
            }
        } catch (e: Exception) {
            error(ctx, if (e is StubException) e.message else e.toString())
        }
    }

    private fun scope(cubeName: String) = Scope(cubeName, sandbox)

    private fun login(ctx: ChannelHandlerContext, msg: MessageInfo) {
        val auth = msg.authorization
        authorized = server.checkAuthorization(auth.aut)
        if (!authorized) return error(ctx, "unauthorized user")
        autoCommit = auth.autoCommit
        acceptEncoding = auth.acceptEncoding.ifEmpty { "lz4" }
        ctx.writeAndFlush(
            MessageInfo.newBuilder().setType(Type.EOF)
                .addExtProperties(property("serverVersion", server.settings.serverVersion)).build()
        )
    }

    private fun query(ctx: ChannelHandlerContext, cubeName: String, command: String) {
        val result = store.query(StubHttpHandler.command(command.toByteArray()), scope(cubeName))
        val encoding = StubReplies.chooseEncoding(acceptEncoding, result.type)
        val body = StubReplies.encode(result, encoding, true)
        ctx.write(MessageInfo.newBuilder().setType(Type.DATA).addExtProperties(property("Content-Encoding", encoding)).build())
        sendChunks(ctx, body)
        eof(ctx)
    }

    private fun metadata(ctx: ChannelHandlerContext, cubeName: String, command: String) {
        val cmd = StubHttpHandler.command(command.toByteArray())
        store.metadata(cmd, scope(cubeName))
        if (cmd.text("metadataType") == "Sandbox") {
            sandbox = if (cmd.text("action") == "create") cmd.text("name") else null
        }
        eof(ctx)
    }

    private fun backup(ctx: ChannelHandlerContext, cubeName: String, command: String) {
        val cmd = if (command.isBlank()) null else StubHttpHandler.command(command.toByteArray())
        val dump = store.backup(cmd, scope(cubeName))
        ctx.write(
            MessageInfo.newBuilder().setType(Type.DATA)
                .addExtProperties(property("Content-Disposition", "attachment;filename=$cubeName.bak")).build()
        )
        sendChunks(ctx, dump)
        eof(ctx)
    }

    private fun startStream(type: Type, cubeName: String, command: String) {
        streamType = type
        streamCube = cubeName
        streamCommand = command
        streamBytes = ByteArrayOutputStream()
    }

    /** Collects DATA chunks until the client's EOF, then runs the SAVE or RECOVERY and answers. */
    private fun receiveStream(ctx: ChannelHandlerContext, msg: MessageInfo) {
        when (msg.type) {
            Type.DATA -> return msg.data.bytes.writeTo(streamBytes)
            Type.EOF -> {}
            else -> {
                streamType = null
                return error(ctx, "unexpected ${msg.type} while receiving data")
            }
        }
        val type = streamType
        streamType = null
        try {
            val scope = scope(streamCube)
            if (type == Type.RECOVERY) {
                store.recovery(streamBytes.toByteArray(), scope)
            } else {
                val cmd = StubHttpHandler.command(streamCommand.toByteArray())
                val rows = String(streamBytes.toByteArray(), Charsets.UTF_8).lines()
                    .filter { it.isNotBlank() }.map { StubHttpHandler.parse(it.toByteArray()) }
                if (autoCommit) {
                    store.save(cmd, rows, scope)
                } else {
                    store.save(cmd, rows, scope, apply = false)
                    pending.add { store.save(cmd, rows, scope) }
                }
            }
            eof(ctx)
        } catch (e: Exception) {
            error(ctx, if (e is StubException) e.message else e.toString())
        }
    }

    private fun sendChunks(ctx: ChannelHandlerContext, bytes: ByteArray) {
        var start = 0
        while (start < bytes.size) {
            val n = minOf(CHUNK, bytes.size - start)
            val data = Data.newBuilder().setBytes(ByteString.copyFrom(bytes, start, n))
            ctx.write(MessageInfo.newBuilder().setType(Type.DATA).setData(data).build())
            start += n
        }
    }

    private fun eof(ctx: ChannelHandlerContext) {
        ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.EOF).build())
    }

    private fun error(ctx: ChannelHandlerContext, message: String?) {
        ctx.writeAndFlush(
            MessageInfo.newBuilder().setType(Type.ERROR)
                .setError(Error.newBuilder().setMessage(errorJson(message))).build()
        )
    }

    /**
     * Any exception raised in the pipeline closes the channel, so the session state of this
     * handler ends with it; netty's inherited default instead only passes the exception on to the
     * next handler in the pipeline and leaves the channel open.
     */
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        ctx.close()
    }

    companion object {
        private const val CHUNK = 32 * 1024

        private fun property(key: String, value: String): Property = Property.newBuilder().setKey(key).setValue(value).build()
    }
}
