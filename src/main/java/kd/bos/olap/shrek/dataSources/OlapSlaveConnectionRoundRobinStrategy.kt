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
        // Each slave connection is built and opened right away. A failed Open closes the ones
        // already opened and throws out of this method.
        val opened = ArrayList<Pair<String, Shrek_OlapConnection>>()
        try {
            slavesArray.mapTo(opened) {Pair(it, buildConnection(it))}
        } catch (ex: Exception) {
            opened.forEach { it.second.Close() }
            throw ex
        }
        connectionArray = opened.toTypedArray()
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
        // master. The removed connection is closed.
        val (removed, kept) = connectionArray.partition { it.first == serverName }
        removed.forEach { it.second.Close() }
        connectionArray = kept.toTypedArray()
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
        // Removed connections were closed when they were removed.
        connectionArray.forEach { it.second.Close() }
    }
}
