/*
 * Makes an IOlapConnection from a connection string builder; OlapConnectionPool implements this
 * interface.
 */
package kd.bos.olap.dataSources

interface IOlapConnectionFactory {
    fun CreateConnection(conBuilder: OlapConnectionStringBuilder): IOlapConnection
}
