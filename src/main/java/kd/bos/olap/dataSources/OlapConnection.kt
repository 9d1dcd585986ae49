/*
 * Serves as the public handle for an OLAP connection. The constructor asks a factory for a
 * provider adapter, and each method forwards to that adapter. The string constructor parses the
 * text into a builder and uses OlapConnectionFactory.
 */
package kd.bos.olap.dataSources

import java.io.Closeable

class OlapConnection(conBuilder: OlapConnectionStringBuilder, factory: IOlapConnectionFactory) : Closeable {

    /**
     * Rendered once at construction; later changes to the builder do not alter this text.
     */
    val ConnectionString: String = conBuilder.toString()
    internal val adapter: IOlapConnection = factory.CreateConnection(conBuilder)
    internal val initialCatalog: String = conBuilder.initialCatalog

    constructor(oNameValues: String) : this(OlapConnectionStringBuilder(oNameValues), OlapConnectionFactory)

    var userName: String
        get() = adapter.userName
        set(value) {
            adapter.userName = value
        }
    /**
     * Reads always give the fixed mask, never the stored password; writes go straight to the
     * adapter.
     */
    var password: String
        get() = "******"
        set(value) {
            adapter.password = value
        }

    @Throws(Exception::class)
    fun Open() {
        adapter.Open()
    }

    /**
     * Close and close both end in adapter.Close.
     */
    @Deprecated("old stuff, please using close()", ReplaceWith("close()"))
    fun Close() {
        this.close()
    }

    fun isSandboxEnv(): Boolean {
        return adapter.isSandboxEnv()
    }

    fun createSandbox(): Closeable {
        return adapter.createSandbox()
    }

    override fun close() {
        adapter.Close()
    }

    fun commit() {
        adapter.commit()
    }

    fun rollback() {
        adapter.rollback()
    }

    fun setAutoCommit(value: Boolean) {
        adapter.setAutoCommit(value)
    }

    fun isClosed(): Boolean {
        return adapter.isClosed()
    }
}
