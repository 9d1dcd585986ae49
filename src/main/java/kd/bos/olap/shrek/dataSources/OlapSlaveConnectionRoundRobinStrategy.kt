package kd.bos.olap.shrek.dataSources

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olap.dataSources.OlapConnectionStringBuilder

class OlapSlaveConnectionRoundRobinStrategy: IOlapSlaveConnectionStrategy {
    private var connectionArray: Array<Pair<String, Shrek_OlapConnection>> = arrayOf()
    private var slaveIndex: AtomicInteger = AtomicInteger(0)
    private var connectionString = ""
    private var userName = ""
    private var password = ""

    override fun setConnectionInfo(slavesArray: Array<String>,
                                   connectionString: String,
                                   userName: String,
                                   password: String
    ) {
        this.connectionString = connectionString
        this.userName = userName
        this.password = password
        // Each slave connection is built and opened right away. A failed Open throws out of this
        // method.
        connectionArray = slavesArray.map {Pair(it, buildConnection(it))}.toTypedArray()
    }

    override fun getConnection(): Pair<String, Shrek_OlapConnection>? {
        if (connectionArray.isEmpty()) {
            return null
        }
        // floorMod keeps the index non-negative after the counter wraps past Int.MAX_VALUE. For
        // example, a counter of 5 with 3 slaves picks index 2.
        val index = Math.floorMod(slaveIndex.getAndIncrement(), connectionArray.size)
        return connectionArray[index]
    }

    override fun removeConnection(serverName: String) {
        // Removing the last slave makes getConnection return null, so later queries use the
        // master.
        connectionArray = connectionArray.filterNot { it.first == serverName }.toTypedArray()
    }

    private fun buildConnection(serverName: String) : Shrek_OlapConnection {
        // 生成从库对应的连接
        val dataSource = "http://${serverName}/bos-olap-webserver/services/httpolap"
        val olapConnectionStringBuilder = OlapConnectionStringBuilder(connectionString)
        olapConnectionStringBuilder.dataSource = dataSource
        olapConnectionStringBuilder.permitSlaveRead = false// 不允许选用从库继续查询
        val shrekConnection = Shrek_OlapConnection(olapConnectionStringBuilder)
        shrekConnection.userName = userName
        shrekConnection.password = password
        shrekConnection.Open()
        return shrekConnection
    }

    override fun close() {
        // Only connections still in the array are closed.
        connectionArray.forEach { it.second.Close() }
    }
}
