/*
 * Runs a query on a slave connection when the distributed connection offers one. If the slave
 * request throws, the command removes that slave from the strategy and runs the query again on the
 * master. Without a slave the master runs it, and its failure propagates. If building the reader
 * fails, the HTTP connection is closed before the exception is rethrown.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.metadata.IMetadataBuilder

internal class DistributedOlapCommand internal constructor(
    commandInfo: CommandInfo,
    private val dbConn: OlapDistributedConnection
) : ShrekOlapCommand(commandInfo, dbConn) {
    override fun executeReader(metadataBuilder: IMetadataBuilder): IOlapDataReader {
        var isSlave = true
        val accessStr = "/query"
        val pair = dbConn.getSlaveConnection()
        val olapConn: Shrek_OlapConnection
        if (pair == null) {
            isSlave = false
            olapConn = this.dbConn
        } else {
            olapConn = pair.second
        }

        // 从库执行失败时移除该从库，改由主库执行
        val connection = try {
            execute(accessStr, false, olapConn)
        } catch (ex: Exception) {
            if (!isSlave) {
                throw ex
            }

            if (pair != null) {
                this.dbConn.removeSlaveConnection(pair.first)
            }

            execute(accessStr, false, this.dbConn)
        }

        try {
            return executeReaderCore(connection, metadataBuilder)
        } catch (ex: Throwable) {
            connection.close()
            throw ex
        }
    }
}
