/*
 * After opening the master connection, asks the server for ready slaves and hands them to the
 * slave strategy, which defaults to round robin. Commands created here are DistributedOlapCommand
 * instances, which get slaves through getSlaveConnection and report failing ones through
 * removeSlaveConnection. Close shuts the master first and then the strategy.
 */
package kd.bos.olap.shrek.dataSources

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.util.JsonHelper

/**
 * 可将查询分发到从库的连接
 */
class OlapDistributedConnection(builder: OlapConnectionStringBuilder,
                                strategy: IOlapSlaveConnectionStrategy = OlapSlaveConnectionRoundRobinStrategy()
): Shrek_OlapConnection(builder) {
    private val conBuilder: OlapConnectionStringBuilder = builder
    private val strategy: IOlapSlaveConnectionStrategy = strategy

    override fun Open() {
        super.Open()

        // 查询是否有可用的从库
        val propertyBag = PropertyBag()
        propertyBag["olapLevel"] = "true"
        val fci = FunctionCommandInfo("getReadySlaves", propertyBag)
        // This call also goes through CreateCommand, so it runs as a DistributedOlapCommand; on a
        // first Open the default strategy has no slaves yet, so it runs on the master.
        val res = CreateCommand(fci).executeFunction()
        // The "slaves" entry holds a JSON array of server names.
        val slavesArray = JsonHelper.mapper.readValue(res["slaves"], Array<String>::class.java)
        // An empty list leaves the strategy unconfigured, so with the default strategy every query
        // runs on the master.
        if (slavesArray.isNotEmpty()) {
            strategy.setConnectionInfo(slavesArray, conBuilder.connectionString, this.userName, this.password)
        }
    }

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand {
        return DistributedOlapCommand(commandInfo, this)
    }

    internal fun getSlaveConnection(): Pair<String, Shrek_OlapConnection>? {
        return strategy.getConnection()
    }

    internal fun removeSlaveConnection(serverName: String) {
        strategy.removeConnection(serverName)
    }

    override fun Close() {
        super.Close()
        strategy.close()
    }
}
