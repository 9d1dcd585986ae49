/*
 * Declares what a provider-specific OLAP connection implements: opening and closing, creating
 * commands, transaction control, credentials, sandbox support and cloning from a new
 * connection-string builder.
 */
package kd.bos.olap.dataSources

import java.io.Closeable

interface IOlapConnection {

    @Throws(Exception::class)
    fun Open()

    fun Close()

    fun isClosed(): Boolean

    fun CreateCommand(commandInfo: CommandInfo): IOlapCommand

    fun commit()

    fun rollback()

    fun setAutoCommit(value: Boolean)

    var userName: String
    var password: String

    fun isSandboxEnv(): Boolean

    fun createSandbox(): Closeable

    fun getProvider(): String

    fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection
}
