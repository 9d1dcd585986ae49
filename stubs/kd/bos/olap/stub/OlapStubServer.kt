// Test stand-in for the OLAP server (NOT the real server): starts the HTTP port, the read replica
// HTTP ports and the TCP port on 127.0.0.1, all over one in-memory StubStore.
package kd.bos.olap.stub

import com.sun.net.httpserver.HttpServer
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo

/** Settings of the stand-in server; port 0 = any free port. serverVersion may be "10.5" or "X10.5". */
data class StubSettings(
    val httpPort: Int = 0,
    val tcpPort: Int = 0,
    val user: String = "admin",
    val password: String = "admin",
    val serverVersion: String = "10.5",
    val replicas: Int = 0,
)

class OlapStubServer(val settings: StubSettings = StubSettings()) {
    val store = StubStore { readySlaves() }

    private val httpHandler = StubHttpHandler(this)
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private val replicas = mutableListOf<HttpServer?>()
    private var boss: NioEventLoopGroup? = null
    private var workers: NioEventLoopGroup? = null
    private var tcpChannel: Channel? = null
    private val requestCounts = ConcurrentHashMap<String, AtomicInteger>()

    /** The actual ports, known after start(). */
    var httpPort = -1
        private set
    var tcpPort = -1
        private set
    var replicaPorts: List<Int> = emptyList()
        private set

    /** e.g. http://127.0.0.1:9080/bos-olap-webserver/services/httpolap */
    val httpUrl: String get() = url(httpPort)
    fun replicaUrl(i: Int): String = url(replicaPorts[i])

    /** "127.0.0.1:PORT", the TCP data source. */
    val tcpAddress: String get() = "127.0.0.1:$tcpPort"

    fun start(): OlapStubServer = synchronized(this) {
        check(http == null) { "already started" }
        parseVersion(settings.serverVersion)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "olap-stub-http").apply { isDaemon = true } }
        executor = pool
        val main = httpServer(settings.httpPort, pool)
        http = main
        httpPort = main.address.port
        repeat(settings.replicas) { replicas.add(httpServer(0, pool)) }
        replicaPorts = replicas.map { it!!.address.port }

        boss = NioEventLoopGroup(1)
        workers = NioEventLoopGroup(2)
        tcpChannel = ServerBootstrap().group(boss, workers)
            .channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().addLast(
                        ProtobufVarint32FrameDecoder(),
                        ProtobufDecoder(MessageInfo.getDefaultInstance()),
                        ProtobufVarint32LengthFieldPrepender(),
                        ProtobufEncoder(),
                        StubTcpHandler(this@OlapStubServer),
                    )
                }
            })
            .bind(InetAddress.getLoopbackAddress(), settings.tcpPort).sync().channel()
        tcpPort = (tcpChannel!!.localAddress() as InetSocketAddress).port
        return this
    }

    private fun httpServer(port: Int, pool: ExecutorService): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext(BASE_PATH, httpHandler)
        server.executor = pool
        server.start()
        return server
    }

    /** Closes the port of read replica i (connections are refused) and drops it from getReadySlaves. */
    fun stopReplica(i: Int): Unit = synchronized(this) {
        replicas[i]?.stop(0)
        replicas[i] = null
    }

    fun readySlaves(): List<String> = synchronized(this) {
        replicas.indices.filter { replicas[it] != null }.map { "127.0.0.1:${replicaPorts[it]}" }
    }

    fun stop(): Unit = synchronized(this) {
        replicas.indices.forEach { stopReplica(it) }
        replicas.clear()
        http?.stop(0)
        http = null
        tcpChannel?.close()?.awaitUninterruptibly()
        tcpChannel = null
        listOfNotNull(boss, workers).map { it.shutdownGracefully(0, 1, TimeUnit.SECONDS) }.forEach { it.awaitUninterruptibly() }
        boss = null
        workers = null
        executor?.shutdownNow()
        executor = null
    }

    /** For tests: how many requests arrived under key "PORT /path" (HTTP) or "tcp TYPE" (TCP messages). */
    fun requests(key: String): Int = requestCounts[key]?.get() ?: 0

    fun requestKeys(): Set<String> = requestCounts.keys.toSet()

    internal fun countRequest(key: String) {
        requestCounts.computeIfAbsent(key) { AtomicInteger() }.incrementAndGet()
    }

    /** True for `Basic base64(user:password)` with the configured user and password. */
    fun checkAuthorization(header: String?): Boolean {
        if (header == null || !header.startsWith("Basic ", ignoreCase = true)) return false
        val decoded = try {
            String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return decoded == "${settings.user}:${settings.password}"
    }

    /** Fails when the client's MinServerVersion ("major.minor", maybe with an X) is above the server's. */
    fun checkMinServerVersion(required: String?) {
        if (required.isNullOrBlank()) return
        val (major, minor) = parseVersion(required)
        val (serverMajor, serverMinor) = parseVersion(settings.serverVersion)
        if (major > serverMajor || (major == serverMajor && minor > serverMinor))
            throw StubException("server version ${settings.serverVersion} is lower than the required version $required")
    }

    private fun url(port: Int) = "http://127.0.0.1:$port$BASE_PATH"

    companion object {
        const val BASE_PATH = "/bos-olap-webserver/services/httpolap"

        fun parseVersion(text: String): Pair<Int, Int> {
            val parts = text.trim().removePrefix("X").removePrefix("x").split('.')
            val major = parts[0].toIntOrNull()
            val minor = if (parts.size > 1) parts[1].toIntOrNull() else 0
            if (major == null || minor == null) throw StubException("bad version: $text")
            return major to minor
        }
    }
}

/**
 * Runs the stand-in server until the JVM is stopped. Settings come from `key=value` args (an optional
 * leading `--` or `stub.` is ignored) or from system properties stub.httpPort, stub.tcpPort,
 * stub.user, stub.password, stub.version, stub.replicas; ports default to 9080 (HTTP) and 9081 (TCP).
 */
fun main(args: Array<String>) {
    val fromArgs = args.mapNotNull { arg ->
        val kv = arg.removePrefix("--").removePrefix("stub.")
        if ('=' in kv) kv.substringBefore('=') to kv.substringAfter('=') else null
    }.toMap()

    fun setting(key: String, default: String): String = fromArgs[key] ?: System.getProperty("stub.$key") ?: default

    val settings = StubSettings(
        httpPort = setting("httpPort", "9080").toInt(),
        tcpPort = setting("tcpPort", "9081").toInt(),
        user = setting("user", "admin"),
        password = setting("password", "admin"),
        serverVersion = setting("version", "10.5"),
        replicas = setting("replicas", "0").toInt(),
    )
    val server = OlapStubServer(settings).start()
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        server.stop()
        done.countDown()
    })
    println("OLAP stub server (test stand-in, not the real server) version ${settings.serverVersion}")
    println("  HTTP: ${server.httpUrl}")
    server.replicaPorts.forEachIndexed { i, _ -> println("  replica $i: ${server.replicaUrl(i)}") }
    println("  TCP:  ${server.tcpAddress}")
    done.await()
}
