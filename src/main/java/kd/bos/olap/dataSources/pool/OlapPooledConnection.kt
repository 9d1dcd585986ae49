/*
 * Wraps a real OLAP connection taken from a pool so that closing it hands the connection back to
 * the pool instead of ending it. Command, transaction, sandbox and clone calls go straight to the
 * wrapped connection. Credentials are read-only, and the password is masked.
 */
package kd.bos.olap.dataSources.pool

import java.io.Closeable

import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.OlapConnectionStringBuilder

class OlapPooledConnection(private val pool: OlapConnectionPool, private val realConnection: IOlapConnection) : IOlapConnection {

    /**
     * Set by the first Close, so later calls do not recycle the same connection a second time.
     */
    private var _isClosed: Boolean = false

    /**
     * Empty, so calling it does not touch the wrapped connection.
     */
    override fun Open() {
    }

    override fun Close() {
        if (!_isClosed) {
            pool.recycle(realConnection)
            _isClosed = true
        }
    }

    override fun isClosed(): Boolean {
        return _isClosed
    }

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand {
        return realConnection.CreateCommand(commandInfo)
    }

    override fun commit() {
        realConnection.commit()
    }

    override fun rollback() {
        realConnection.rollback()
    }

    override fun setAutoCommit(value: Boolean) {
        realConnection.setAutoCommit(value)
    }

    override var userName: String
        get() = realConnection.userName
        set(value) {
            throw UnsupportedOperationException()
        }

    /**
     * The getter returns a fixed mask instead of the real password, and both credential setters
     * throw.
     */
    override var password: String
        get() = "******"
        set(value) {
            throw UnsupportedOperationException()
        }

    override fun isSandboxEnv(): Boolean {
        return realConnection.isSandboxEnv()
    }

    override fun getProvider(): String {
        return realConnection.getProvider()
    }

    override fun createSandbox(): Closeable {
        return realConnection.createSandbox()
    }

    override fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection {
        return realConnection.clone(newBuilder)
    }
}
