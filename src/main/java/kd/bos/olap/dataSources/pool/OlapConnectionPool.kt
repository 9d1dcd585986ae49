package kd.bos.olap.dataSources.pool

import java.util.IdentityHashMap

import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.IOlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionStringBuilder

/**
 * Hands out OlapPooledConnections: OlapConnection(builder, pool). A real connection is opened once
 * with the pool's credentials and, when its pooled connection closes, kept for the next connection
 * with the same connection string.
 */
class OlapConnectionPool(private val userName: String, private val password: String) : IOlapConnectionFactory {
    private val idle = HashMap<String, ArrayDeque<IOlapConnection>>()
    private val connectionStrings = IdentityHashMap<IOlapConnection, String>()

    @Synchronized
    override fun CreateConnection(conBuilder: OlapConnectionStringBuilder): IOlapConnection {
        val connectionString = conBuilder.connectionString
        val realConnection = idle[connectionString]?.removeFirstOrNull()
            ?: OlapConnectionFactory.CreateConnection(conBuilder).also {
                it.userName = userName
                it.password = password
                it.Open()
                connectionStrings[it] = connectionString
            }
        return OlapPooledConnection(this, realConnection)
    }

    @Synchronized
    fun recycle(connection: IOlapConnection) {
        idle.getOrPut(connectionStrings.getValue(connection)) { ArrayDeque() }.addLast(connection)
    }
}
