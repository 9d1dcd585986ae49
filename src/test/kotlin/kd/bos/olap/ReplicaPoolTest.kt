/*
 * Tests two connection features against OlapStubServer. The first is spreading queries over
 * replica servers when permitSlaveRead is set. The second is OlapConnectionPool, which hands out
 * pooled adapters over the TCP provider. The stub counts requests per port and path, and logins
 * per kind, and these counts show which server answered and how many real logins took place.
 */
package kd.bos.olap

import kd.bos.olap.StubFixture.amounts
import kd.bos.olap.StubFixture.defineCube
import kd.bos.olap.StubFixture.newCubeName
import kd.bos.olap.StubFixture.open
import kd.bos.olap.StubFixture.select
import kd.bos.olap.StubFixture.server
import kd.bos.olap.StubFixture.write
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.dataSources.pool.OlapConnectionPool
import kd.bos.olap.dataSources.pool.OlapPooledConnection
import kd.bos.olap.stub.OlapStubServer
import kd.bos.olap.stub.StubSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReplicaPoolTest {
    private val cube = newCubeName()

    @Test
    fun `queries go to the replicas in turn, and to the master once a replica stops`() {
        val stub = OlapStubServer(StubSettings(replicas = 2)).start()
        try {
            val connection = open(OlapConnectionFactory.KINGDEE_OLAP_SHREK, cube, "permitSlaveRead=true", stub = stub)
            defineCube(connection, cube)
            write(connection, arrayOf("north", "2023", 10.5, 1))
            // The replica ports come first and the master's HTTP port last, so the counts read as
            // replica 0, replica 1, master.
            val ports = stub.replicaPorts + stub.httpPort
            val queries = { ports.map { stub.requests("$it /query") } }
            repeat(4) { assertEquals(listOf("north|10.5"), select(connection, amounts("region"))) }
            // Four queries alternate over the two replicas, two each, and none reach the master.
            assertEquals(listOf(2, 2, 0), queries())
            stub.stopReplica(0)
            repeat(3) { assertEquals(listOf("north|10.5"), select(connection, amounts("region"))) }
            // Replica 0 keeps its earlier 2. Of the three new queries, replica 1 takes two and the
            // master takes one.
            assertEquals(listOf(2, 4, 1), queries())
            // Leaving out the master, the only keys recorded are /query on the two replica ports.
            // So writes and metadata went to the master only.
            assertEquals(ports.dropLast(1).map { "$it /query" }.toSet(), stub.requestKeys().filter { !it.startsWith("${stub.httpPort} ") }.toSet())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `a pooled connection returns its real connection to the pool and keeps its credentials`() {
        val pool = OlapConnectionPool("admin", "admin")
        val connectionString = "provider=${OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP};datasource=${server.tcpAddress};initialcatalog=$cube"
        // The login count is read first because the shared server has already taken logins from
        // other tests.
        val logins = server.requests("tcp AUTHORIZATION")
        val first = OlapConnection(OlapConnectionStringBuilder(connectionString), pool)
        assertTrue(first.adapter is OlapPooledConnection)
        first.Open()
        defineCube(first, cube)
        first.close()
        assertTrue(first.isClosed())

        val second = OlapConnection(OlapConnectionStringBuilder(connectionString), pool)
        write(second, arrayOf("north", "2023", 10.5, 1))
        assertEquals(listOf("north|10.5"), select(second, amounts("region")))
        // Two OlapConnection objects caused exactly one login, because the second reused the real
        // connection that the first returned to the pool.
        assertEquals(logins + 1, server.requests("tcp AUTHORIZATION"))
        // The pooled adapter reports a masked password, and both setters below throw, so the
        // credentials cannot be changed through a pooled connection.
        assertEquals("******", second.adapter.password)
        assertThrows(UnsupportedOperationException::class.java) { second.userName = "other" }
        assertThrows(UnsupportedOperationException::class.java) { second.password = "other" }
    }
}
