/*
 * Implements an OLAP connection that sends each command to a server as an HTTP POST, building the
 * request from the connection-string builder. Open validates the data-source URL and increments an
 * open counter. Close lowers or resets that counter and drops any active sandbox when it reaches
 * zero. Commands created here call createConnection, which sets timeouts, encoding, client
 * version, sandbox identity, extended properties, minimum server version, language, cube name and
 * Basic authorization. createSandbox runs a metadata create command that is expected to leave
 * sandBoxIdentity set. A companion object fixes a default read timeout and raises the JDK
 * keep-alive connection limit once, when the class loads.
 */
package kd.bos.olap.shrek.dataSources

import java.io.Closeable
import java.lang.reflect.AccessibleObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.AccessController
import java.security.PrivilegedAction
import java.util.Locale
import java.util.UUID

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.Version
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res
import kd.bos.olap.util.ShiroHelper

/**
 * http连接工厂
 */
open class Shrek_OlapConnection internal constructor(
    private val conBuilder: OlapConnectionStringBuilder,
) : IOlapConnection {
    /**
     * Counts Open calls that have not been matched by Close; isClosed treats zero as closed.
     */
    private var _openCount: Int = 0

    override var userName: String = ""
        @Throws(Exception::class)
        set(value) {
            // A colon is rejected because the name goes into a Basic Authorization header, where
            // user and password are joined by a colon. The length check runs before trimming, so
            // surrounding spaces count toward the 50-character limit.
            if (value.indexOf(":") >= 0)
                throw Exception(Res.shrek_OlapConnectionException_1)
            if (value.length > 50)
                throw Exception(Res.shrek_OlapConnectionException_2)

            field = value.trim()
        }
    override var password: String = ""
    internal var sandBoxIdentity: String? = null

    override fun Open() {
        // The check comes before the increment, so a bad data source leaves the counter unchanged.
        checkDataSource(conBuilder.dataSource)

        _openCount += 1
    }

    override fun Close() {
        // With nesting, each Close undoes one Open: after two Opens, the first Close leaves 1 and
        // keeps the sandbox. Without nesting, any Close ends the connection at once.
        if (conBuilder.nestedOpenClose) {
            _openCount -= 1
        } else {
            _openCount = 0
        }

        if (_openCount == 0) {
            closeSandbox()
        }
    }

    override fun isClosed(): Boolean = _openCount == 0

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand =
        ShrekOlapCommand(commandInfo, this)

    /** Transactions are not supported. */
    override fun commit() {
        throw UnsupportedOperationException()
    }

    /** Transactions are not supported. */
    override fun rollback() {
        throw UnsupportedOperationException()
    }

    /** Transactions are not supported. */
    override fun setAutoCommit(value: Boolean) {
        throw UnsupportedOperationException()
    }

    private fun createHttpConnection(accessStr: String): HttpURLConnection {
        val dataSource = conBuilder.dataSource
        checkDataSource(dataSource)
        // The access string is appended to the data source as-is, with no separator added.
        val url = URL(dataSource + accessStr)
        val connection = url.openConnection()
        return connection as HttpURLConnection
    }

    private fun checkDataSource(dataSource: String) {
        val index1 = dataSource.indexOf("http://")
        val index2 = dataSource.indexOf("/bos-olap-webserver/services/httpolap")
        if (dataSource.isNullOrBlank() || index1 < 0 || index2 < 0) {
            throw Res.getRuntimeException(Res.CommonException_1, dataSource)
        }

        val host = dataSource.substring(7, index2)
        when (host.count { it == ':' }) {
            0, 1 -> return
            else -> {
                // more than one colon is only valid for a bracketed IPv6 address
                if (!(host.startsWith("[") && host.contains("]"))) {
                    throw Res.getRuntimeException(Res.CommonException_1, dataSource)
                }
            }
        }
    }

    internal fun createConnection(accessStr: String, cmd: CommandInfo?): BoxedHttpConnection {
        val conn = createHttpConnection(accessStr)
        // If any header step throws, the wrapper is closed before rethrowing, so callers get
        // either a fully configured connection or an exception.
        val boxedConnection = BoxedHttpConnection(conn)

        try {
            if (conBuilder.connectTimeout > 0) {
                conn.setConnectTimeout(conBuilder.connectTimeout)
            }

            if (conBuilder.readTimeout > 0) {
                conn.setReadTimeout(conBuilder.readTimeout)
            } else {
                // A read timeout of zero or less falls back to the process-wide default computed
                // in the companion object.
                conn.setReadTimeout(defaultReadTimeout)
            }

            conn.setDoOutput(true)
            conn.useCaches = false
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Accept-Encoding", getAcceptEncoding())
            conn.setRequestProperty("ClientVersion", getClientVersion())

            sandBoxIdentity?.let {
                conn.setRequestProperty("sandBoxIdentity", it)
            }

            cmd?.extProperties?.let {
                if (it.isNotEmpty()) {
                    conn.setRequestProperty("extProperties", JsonHelper.objectToJson(it))
                }
            }

            // The provider is lowercased before matching. An unknown provider throws even when cmd
            // is null, and MinServerVersion is sent only when a command supplies a non-null
            // version.
            val minServerVersion = when (conBuilder.provider.lowercase(Locale.getDefault())) {
                OlapConnectionFactory.KINGDEE_OLAP_SHREK -> cmd?.getMinServerVersion(this)
                OlapConnectionFactory.KINGDEE_OLAP_X_SHREK -> cmd?.getMinServerXVersion(this)
                else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
            }

            minServerVersion?.let {
                conn.setRequestProperty("MinServerVersion", it.stringValue)
            }

            conn.setRequestProperty("Accept-Language", getLanguage())
            conn.setRequestProperty("cubeName", conBuilder.initialCatalog)
            // The Authorization header is sent only when a user name is set; an empty name means
            // an anonymous request.
            if (userName.length > 0) {
                conn.setRequestProperty(
                    "Authorization",
                    ShiroHelper.getBasicAuthorizationHeaderValue(userName, password)
                )
            }

            return boxedConnection
        } catch (ex: Throwable) {
            boxedConnection.close()

            throw ex
        }
    }

    private fun getLanguage(): String {
        var language = conBuilder.language
        if (language.length == 0) {
            // An empty configured language falls back to the JVM default locale string, for
            // example "zh_CN".
            language = Locale.getDefault().toString()
        }
        return language
    }

    private companion object {
        @Deprecated("")
        val defaultReadTimeout = try {
            // The privileged lambda must return Void, so it passes the property value out through
            // this one-element array.
            val drt = intArrayOf(0)
            AccessController
                .doPrivileged(PrivilegedAction<Void> {
                    drt[0] = java.lang.Integer.getInteger("sun.net.client.defaultReadTimeout", 0)!!
                    null
                })
            // A property value of 0, or any failure, gives 32400000 ms, which is nine hours.
            if (drt[0] != 0) drt[0] else 32400000
        } catch (e: Throwable) {
            32400000
        }

        init {
            try {
                // Runs once when the companion loads. Any reflection failure is swallowed, so the
                // connection still works with the JDK's own limit.
                resetMaxConnections()
            } catch (e: Throwable) {
                // ignore failures
            }
        }

        private fun resetMaxConnections() {
            val cacheClass = Class.forName("sun.net.www.http.KeepAliveCache")
            val resultField = cacheClass.getDeclaredField("result")
            AccessibleObject.setAccessible(arrayOf<AccessibleObject>(resultField), true)
            // The JDK cache keeps its limit in the static field "result". At -1 the limit becomes
            // 99 only if http.maxConnections is at most 5 (default 5); at 5 it always becomes 99;
            // other values are left alone.
            when (resultField.get(null) as Int) {
                -1 -> {
                    // 默认属性的最大连接数是0~5之间，当前设置为99
                    // http.maxConnections
                    val r2 = java.lang.Integer.getInteger("http.maxConnections", 5)!!
                    if (r2 <= 5) {
                        resultField.setInt(null, 99)
                    }
                }

                5 -> {
                    resultField.setInt(null, 99)
                }
            }
        }
    }

    private fun getAcceptEncoding(): String {
        // The value is read through the builder's string indexer; when it is empty, the built-in
        // encoding list is used.
        var acceptEncoding = conBuilder["acceptEncoding"]
        if (acceptEncoding.length == 0) {
            acceptEncoding = "kdjl,lz4,gzip,deflate"
        }
        return acceptEncoding
    }

    private fun getClientVersion(): String {
        var version = conBuilder.clientVersion
        if (version.length == 0) {
            // The builder's client version takes precedence, then the library's current version,
            // and finally the literal "2".
            version = Version.currentVersion?.stringValue ?: "2"
        }
        return version
    }

    override fun isSandboxEnv(): Boolean = sandBoxIdentity != null

    override fun getProvider(): String = conBuilder.provider

    override fun createSandbox(): Closeable {
        // Only one sandbox is allowed per connection; sandBoxIdentity being set marks it as
        // active.
        if (isSandboxEnv()) {
            throw RuntimeException("sandbox has started.")
        }

        // The create command is expected to store the server's identity in sandBoxIdentity; if it
        // is still null afterwards, creation is reported as failed.
        ShrekOlapCommand(buildCreateSandboxCommand(), this).executeNonQuery()
        if (sandBoxIdentity == null)
            throw RuntimeException("fail create sandbox.")

        return SandboxEnv()
    }

    private fun closeSandbox() {
        // Does nothing when no sandbox is active; otherwise it sends a drop command named by the
        // current identity.
        sandBoxIdentity?.let {
            ShrekOlapCommand(buildCloseSandboxCommand(it), this).executeNonQuery()
        }
    }

    private fun buildCreateSandboxCommand(): MetadataCommandInfo {
        return MetadataCommandInfo().also {
            it.metadataType = MetadataTypes.Sandbox
            it.ownerUniqueName = conBuilder.initialCatalog
            // A random UUID gives each new sandbox request a distinct name.
            it.name = UUID.randomUUID().toString()
            it.action = CommandTypes.create
        }
    }


    private fun buildCloseSandboxCommand(sandBoxIdentity: String): MetadataCommandInfo {
        return MetadataCommandInfo().also {
            it.metadataType = MetadataTypes.Sandbox
            it.ownerUniqueName = conBuilder.initialCatalog
            it.name = sandBoxIdentity
            it.action = CommandTypes.drop
        }
    }

    /**
     * The clone copies the credentials but not the sandbox identity, and is returned already
     * opened once against the new builder's data source.
     */
    override fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection {
        val connection = Shrek_OlapConnection(newBuilder)
        connection.userName = this.userName
        connection.password = this.password

        connection.Open()

        return connection
    }

    val persistentSandboxName: String get() = conBuilder.persistentSandboxName

    /**
     * Closing the returned handle drops the sandbox through the owning connection, independent of
     * the open counter.
     */
    private inner class SandboxEnv : Closeable {
        override fun close() {
            closeSandbox()
        }
    }
}
