/*
 * Tests each kind of job through OlapConnection and OlapCommand over both TCP providers, against
 * an OlapStubServer that StubFixture supplies. Every test runs once per provider name from
 * OlapConnectionFactory. Most tests first build the cube with cubeWithCells, then compare select
 * results, which are rows joined with "|". The cube's cells are region|year|amount|qty: north 2023
 * 10.5 1, north 2024 2 2, and south 2023 4 3. The sums asserted below come from these cells.
 */
package kd.bos.olap

import kd.bos.olap.StubFixture.amounts
import kd.bos.olap.StubFixture.cubeWithCells
import kd.bos.olap.StubFixture.failure
import kd.bos.olap.StubFixture.newCubeName
import kd.bos.olap.StubFixture.open
import kd.bos.olap.StubFixture.select
import kd.bos.olap.StubFixture.write
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.AndDimensionFilterItemCollection
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.stub.OlapStubServer
import kd.bos.olap.stub.StubSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/**
 * Each job through OlapConnection and OlapCommand on both TCP providers, against the stand-in.
 */
class TcpJobsTest {
    /**
     * This is evaluated once per test instance. With JUnit's default per-method lifecycle, that
     * means once per test, so each test and provider run works on whatever cube name newCubeName
     * returns for it.
     */
    private val cube = newCubeName()

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP])
    fun `open logs in, closes nested or not, and refuses bad credentials and datasources`(provider: String) {
        // A wrong password must fail with exactly the text "unauthorized user".
        assertEquals("unauthorized user", failure { open(provider, cube, password = "wrong") })
        // "port" is not a number, so this datasource has no usable TCP port. The expected failure
        // text repeats the datasource exactly as it was given.
        val badSource = OlapConnection("provider=$provider;datasource=127.0.0.1:port;initialcatalog=$cube")
        assertEquals("bad datasource: 127.0.0.1:port", failure { badSource.Open() })
        // With nestedOpenClose=true, the close after this extra Open leaves the connection open,
        // and only the second close closes it.
        val nested = open(provider, cube, "nestedOpenClose=true")
        nested.Open()
        nested.close()
        assertFalse(nested.isClosed())
        nested.close()
        assertTrue(nested.isClosed())
        val plain = open(provider, cube)
        plain.Open()
        plain.close()
        assertTrue(plain.isClosed())
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP])
    fun `metadata, writes and queries in kdjl and lz4 text replies`(provider: String) {
        // The connection is closed at once, and every select below opens a fresh one, so the cells
        // must outlive the connection that wrote them.
        cubeWithCells(provider, cube).close()
        val query = SelectCommandInfo().addDims("region", "year").addMeasures("amount", "qty")
        val expected = listOf("north|2023|10.5|1", "north|2024|2|2", "south|2023|4|3")
        assertEquals(expected, select(open(provider, cube, "acceptEncoding=kdjl"), query))
        assertEquals(expected, select(open(provider, cube), query))
        // Asking only for region makes the years add up: north 10.5 + 2 = 12.5, and south 4.
        assertEquals(listOf("north|12.5", "south|4"), select(open(provider, cube), SelectCommandInfoV1().addDims("region").addMeasures("amount")))
        // With distinct count on, each region row carries a count. North has two cells (2023,
        // 2024) and south has one, which matches 2 and 1.
        val counted = DistinctSelectCommandInfo().also { it.setIncludeDistinctCount(true) }.addDims("region")
        assertEquals(listOf("north|2", "south|1"), select(open(provider, cube), counted))
        // The cell-set rows put the amount before the year: 2023 sums to 10.5 + 4 = 14.5.
        val cellSet = OlapCommand(open(provider, cube), amounts("year")).executeCellSet(StringMetadataBuilder)
        // The rows are sorted before comparing, so the check does not depend on the order in which
        // the rows come back.
        assertEquals(listOf("14.5|2023", "2|2024"), cellSet.rows.map { it.joinToString("|") }.sorted())
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP])
    fun `computing changes the filtered cells and a function answers`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // The computation on region/amount is limited to year 2023 and fixes amount at 7. Both
        // 2023 cells become 7, while north 2024 keeps its 2.
        OlapCommand(connection, ComputingCommandInfo("region", "amount").addFilter("year", "2023").addFixedMeasure("amount", 7)).executeNonQuery()
        assertEquals(listOf("north|2023|7", "north|2024|2", "south|2023|7"), select(connection, amounts("region", "year")))
        // The function result is looked up by key. "[]" means the reply lists no ready replica.
        assertEquals("[]", OlapCommand(connection, FunctionCommandInfo("getReadySlaves", PropertyBag())).executeFunction()["slaves"])
        // A batch command over TCP is expected to throw NotImplementedError rather than reach the
        // server.
        assertThrows(NotImplementedError::class.java) { OlapCommand(connection, BatchCommandInfo()).executeNonQuery() }
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP])
    fun `without auto commit writes are seen after commit and dropped by rollback`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        val other = open(provider, cube)
        // Only this connection stops auto-committing. The other connection is separate, so it
        // should see only committed writes.
        connection.setAutoCommit(false)
        // The values follow the cube's order: region, year, amount, qty.
        write(connection, arrayOf("east", "2023", 1, 1))
        // Before the commit, the other connection still sees the old sums.
        assertEquals(listOf("north|12.5", "south|4"), select(other, amounts("region")))
        connection.commit()
        assertEquals(listOf("east|1", "north|12.5", "south|4"), select(other, amounts("region")))
        write(connection, arrayOf("east", "2024", 5, 1))
        // The rolled-back write would have raised east to 1 + 5 = 6. After rollback, east stays at
        // 1.
        connection.rollback()
        assertEquals(listOf("east|1", "north|12.5", "south|4"), select(other, amounts("region")))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP])
    fun `a server error reaches the caller and the connection stays usable`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // An unknown dimension must come back as OlapServerRuntimeException, with a message naming
        // both the dimension and the cube.
        val message = StubFixture.message({ select(connection, amounts("color")) }, OlapServerRuntimeException::class.java)
        assertEquals("dimension not found: color (cube $cube)", message)
        // west is not a region member, so the save fails. Only "contains" is checked, which allows
        // extra text around the message.
        assertTrue(failure { write(connection, arrayOf("west", "2023", 1, 1)) }.contains("member not found: west"))
        // After both failures, the same connection must still answer queries correctly.
        assertEquals(listOf("north|12.5", "south|4"), select(connection, amounts("region")))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK_TCP])
    fun `a command above the login's server version is refused before it is sent`(provider: String) {
        // This extra server reports 10.3, below what a select with an or-filter needs.
        // CommandRulesTest puts that requirement at 10.4 for the plain version.
        val oldServer = OlapStubServer(StubSettings(serverVersion = "10.3")).start()
        try {
            val connection = open(provider, cube, stub = oldServer)
            val message = failure { select(connection, amounts().addOrFilter(AndDimensionFilterItemCollection.create())) }
            // The plain TCP provider checks the plain minimum version. The X provider checks the X
            // version instead.
            val required = if (provider == OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP) "10.4" else "X10.5"
            // The stub server's own version check words its error differently ("lower than the
            // required version"). So this exact text shows that the client refused the command
            // itself.
            assertEquals("the server version 10.3 is lower than the version $required the command needs", message)
        } finally {
            // Stopping the server in finally frees its ports and threads even when an assertion
            // above fails.
            oldServer.stop()
        }
    }
}
