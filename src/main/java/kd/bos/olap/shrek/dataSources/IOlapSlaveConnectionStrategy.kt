/*
 * Supplies slave connections to a distributed connection. It is configured with server names and
 * credentials, hands out name-connection pairs or null, and drops named servers.
 */
package kd.bos.olap.shrek.dataSources

import java.io.Closeable

interface IOlapSlaveConnectionStrategy: Closeable {
    fun setConnectionInfo(slavesArray: Array<String>,
                          connectionString: String,
                          userName: String,
                          password: String
    )
    fun getConnection(): Pair<String, Shrek_OlapConnection>?
    fun removeConnection(serverName: String)
}
