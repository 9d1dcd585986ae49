/*
 * Maintains one Netty TCP connection to an OLAP server that exchanges length-prefixed protobuf
 * MessageInfo frames. start turns the data source string into an address, connects through a
 * Bootstrap shared by every instance, adds the exception and response handlers, then logs in. Both
 * handlers feed one OneToOneQueue, which execute, getMessageInfo and the input stream read from,
 * so each reply is matched to the request before it by order alone. close ends that queue and
 * closes the channel, and a second call does nothing.
 */
package kd.bos.olap.shrek.dataSources.tcp

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.Locale

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.safeWrite
import kd.bos.olap.common.safeWriteAndFlush
import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Authorization
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Property
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import kd.bos.olap.util.ShiroHelper

/**
 * tcp协议的Shrek olap服务的Client端类
 */
class OlapTcpClient (private val conBuilder: OlapConnectionStringBuilder, private val userName: String, private val password: String) : Closeable {
    /**
     * Both handlers put into this queue and every reader in the class takes from it, so only one
     * request/response exchange can be in progress on a client.
     */
    private val responseQueue = OneToOneQueue<MessageInfo>()
    private var _channel: Channel? = null
    private val handle = OlapClientHandle(responseQueue)
    private val exceptionHandle = ExceptionHandler(responseQueue)
    /**
     * Set only by login, so getServerVersion throws until start has succeeded.
     */
    private var _serverVersion: Version? = null
    var sandBoxIdentity: String? = null

    fun getServerVersion(): Version = _serverVersion ?: throw Res.getRuntimeException(Res.OlapTcpClientException_1)

    fun getPersistentSandboxName(): String {
            return conBuilder.persistentSandboxName
        }

    fun start() {
        try {
            val addr = getSocketAddressFromDatasource(conBuilder.dataSource)
            // These handlers are appended after the ones from initChannel, so they receive already
            // decoded MessageInfo objects.
            _channel = bootstrap.connect(addr).sync().channel().apply {
                pipeline().addLast(exceptionHandle)
                pipeline().addLast(handle)
            }

            // Login goes through execute, so an ERROR reply throws here and lands in the catch
            // below.
            login()
        } catch (e: Exception) {
            // Any failure in connecting or logging in closes the channel before the exception is
            // rethrown, so no half-open channel is left behind.
            close()
            throw e
        }
    }

    /**
     * 解析datasource为地址，未设置端口时使用80端口
     */
    private fun getSocketAddressFromDatasource(dataSource: String): SocketAddress {
        if (dataSource.isBlank()) {
            throw Res.getRuntimeException(Res.CommonException_1, dataSource)
        }
        try {
            // Examples: "host" gives host port 80, "host:9000" gives host port 9000, "[::1]" gives
            // the whole bracketed text with port 80, "[::1]:9000" gives "[::1]" with port 9000.
            return when (dataSource.count { it == ':' }) {
                0 -> {
                    // ipv4，无端口
                    InetSocketAddress.createUnresolved(dataSource, 80)
                }
                1 -> {
                    // ipv4，带端口
                    val parts = dataSource.split(":")
                    InetSocketAddress.createUnresolved(parts[0], parts[1].toInt())
                }
                else -> {
                    // 两个及以上的冒号视为ipv6
                    val closeIndex = dataSource.indexOf("]")
                    val portIndex = dataSource.lastIndexOf(":")
                    if (!dataSource.startsWith("[") || closeIndex < 0) {
                        throw Res.getRuntimeException(Res.CommonException_1, dataSource)
                    }
                    if (closeIndex == dataSource.lastIndex) {
                        InetSocketAddress.createUnresolved(dataSource, 80)
                    } else {
                        // The host keeps its brackets, because only the text after the last colon
                        // is cut off.
                        InetSocketAddress.createUnresolved(dataSource.substring(0, portIndex), dataSource.substring(portIndex + 1).toInt())
                    }
                }
            }
        } catch (e: Exception) {
            // Parse errors such as a non-numeric port in "host:x" are reported with the same
            // exception as a blank source.
            throw Res.getRuntimeException(Res.CommonException_1, dataSource)
        }
    }

    fun beforeExecute() {
        // A non-blocking check: a message still queued between requests does not belong to the new
        // one, so an ERROR becomes its server exception and any other type is reported as
        // unexpected.
        val msg = responseQueue.tryTake()
        if (msg != null) {
            if (msg.type == Type.ERROR) {
                throw dealException(msg)
            }
            throw Res.getRuntimeException(Res.OlapTcpClientException_2, msg.type)
        }
    }

    fun writeAndFlush(messageInfo: MessageInfo) {
        _channel!!.safeWriteAndFlush(messageInfo)
    }

    fun write(messageInfo: MessageInfo) {
        _channel!!.safeWrite(messageInfo)
    }

    /**
     * 请只传入请求
     */
    fun execute(messageInfo: MessageInfo): List<Property> {
        beforeExecute()

        writeAndFlush(messageInfo)
        // Blocks until a handler queues the reply; only EOF counts as success and hands back its
        // extended properties.
        val msg = responseQueue.take()
        return when (msg.type) {
            Type.ERROR -> throw dealException(msg)
            Type.EOF -> {
                msg.extPropertiesList
            }
            else -> {
                throw Res.getRuntimeException(Res.OlapTcpClientException_3, msg.type)
            }
        }
    }

    /**
     * 如果要做并发必须使用此类生成输出流
     * @return 输出流
     */
    fun createOutputStream(): OutputStream {
        // Each call wraps the same channel, so streams from one client share its connection.
        return TcpDataWriter(_channel!!)
    }

    /**
     * 一次只能有一个输入流，不能多次生成
     * @return 输入流
     */
    fun createInputStream(): InputStream {
        return OlapTcpDataInputStream(responseQueue)
    }

    /**
     * With null, any type except ERROR is accepted; ERROR is returned only when it is the
     * requested type, and any other mismatch fails require with IllegalArgumentException.
     */
    fun getMessageInfo(requireType: Type?): MessageInfo {
        val messageInfo = responseQueue.take()
        if (messageInfo.type == Type.ERROR && requireType != Type.ERROR){
            throw dealException(messageInfo)
        }
        if (requireType != null) {
            require(messageInfo.type == requireType)
        }
        return messageInfo
    }

    override fun close() {
        // channel.close是线程安全的
        if (_channel != null) {
            // 将队列关闭
            responseQueue.endPut()

            _channel!!.close()
            // 防止重复调用
            _channel = null
        }
    }

    /**
     * Reading this has a side effect: an inactive channel is closed here, which also ends the
     * queue; a client with no channel reports true.
     */
    val isClosed: Boolean get() {
        return _channel?.run {
            if (this.isActive){
                false
            } else {
                close()
                true}
        } ?: true
    }

    private fun login() {
        val message = MessageInfo.newBuilder().setType(Type.AUTHORIZATION).setAuthorization(
                Authorization.newBuilder()
                        .setClientVersion(clientVersion)
                        .setAut(ShiroHelper.getBasicAuthorizationHeaderValue(userName, password))
                        .setAutoCommit(true)
                        .setAcceptLanguage(language)
                        .setAcceptEncoding(encoding)
        ).build()
        // The server must answer with EOF carrying a "serverVersion" property, which is parsed
        // into the version that getServerVersion returns.
        val result = execute(message)
        _serverVersion = Version.createVersion(result.toPropertyBag()["serverVersion"])
    }

    private val encoding: String
        get() {// 默认使用lz4
            return conBuilder["acceptEncoding"].takeIf { it.isNotEmpty() } ?: "lz4"
        }

    private val clientVersion: String
        get() {// 默认使用当前版本
           // The fallback order is the configured value, then the current version's string, then
           // "2" when no current version is known.
           return conBuilder.clientVersion.takeIf { it.isNotEmpty() } ?: Version.currentVersion?.stringValue ?: "2"
        }

    private val language: String
        get() {
            // An empty setting falls back to the JVM default locale, for example zh_CN.
            return conBuilder.language.takeIf { it.isNotEmpty() } ?: Locale.getDefault().toString()
        }

    companion object {
        /**
         * One event loop group serves the channels of every client in the JVM.
         */
        private val group = NioEventLoopGroup()

        /**
         * This one handler instance is added to every channel's pipeline, which Netty allows only
         * for handlers marked as sharable.
         */
        private val keepaliveHandler = KeepaliveHandler()

        val bootstrap: Bootstrap = Bootstrap().apply {
            group(group)
            channel(NioSocketChannel::class.java)
            option(ChannelOption.TCP_NODELAY, true)
            handler(object : ChannelInitializer<SocketChannel>() {

                override fun initChannel(ch: SocketChannel?) {
                    requireNotNull(ch)
                    ch.pipeline().addLast(ClientIdleCheckHandler())
                    // Inbound data is split by its varint32 length before being parsed as
                    // MessageInfo; outbound, Netty runs the handlers in reverse order of adding,
                    // so the encoder serializes first and the prepender then adds the length.
                    ch.pipeline().addLast(ProtobufVarint32FrameDecoder())
                    ch.pipeline().addLast(ProtobufDecoder(MessageInfo.getDefaultInstance()))
                    ch.pipeline().addLast(ProtobufVarint32LengthFieldPrepender())
                    ch.pipeline().addLast(ProtobufEncoder())
                    ch.pipeline().addLast(keepaliveHandler)
                }

            })
        }

        /**
         * Turns the reply's key/value list into a PropertyBag so values can be looked up by key,
         * as login does.
         */
        fun List<Property>.toPropertyBag(): PropertyBag {
            val result = PropertyBag()
            for (p in this) {
                result.set(p.key, p.value)
            }
            return result
        }

        fun dealException(err: MessageInfo): Throwable {
            // The error message text is JSON for an ExceptionInfo; its errorMsg becomes the
            // message, and the cause is built from the full info.
            val ex = JsonHelper.jsonToObject(err.error.message, ExceptionInfo::class.java)
            return OlapServerRuntimeException(ex.errorMsg, OlapServerRuntimeException.create(ex))
        }
    }
}
