/*
 * Tests sandboxes and cloned connections on the HTTP and TCP shrek providers. A sandbox made by
 * createSandbox keeps writes and computing to its own connection until the sandbox or the
 * connection is closed. A persistent sandbox, named in the connection string, turns selects, saves
 * and computing into work on sandbox measures. clone opens a connection to another catalog that
 * keeps the original's user. The server's store is read directly to see which sandboxes exist.
 */
package kd.bos.olap

import kd.bos.olap.StubFixture.amounts
import kd.bos.olap.StubFixture.defineCube
import kd.bos.olap.StubFixture.failure
import kd.bos.olap.StubFixture.metadata
import kd.bos.olap.StubFixture.newCubeName
import kd.bos.olap.StubFixture.open
import kd.bos.olap.StubFixture.select
import kd.bos.olap.StubFixture.server
import kd.bos.olap.StubFixture.write
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class SandboxCloneTest {
    private val cube = newCubeName()

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP])
    fun `a sandbox keeps its writes and computing to its connection until it is dropped`(provider: String) {
        val connection = open(provider, cube)
        defineCube(connection, cube)
        write(connection, arrayOf("north", "2023", 10.5, 1))
        val other = open(provider, cube)
        // The shared server may already hold sandboxes from other tests, so the checks compare
        // against this snapshot rather than against none.
        val before = server.store.sandboxNames()

        val sandbox = connection.createSandbox()
        // A connection holds one sandbox at a time, so a second createSandbox fails.
        assertEquals("sandbox has started.", failure { connection.createSandbox() })
        write(connection, arrayOf("south", "2023", 4, 1))
        OlapCommand(connection, ComputingCommandInfo("region", "amount").addFilter("region", "north").addFixedMeasure("amount", 1)).executeCompute()
        // Inside the sandbox, north is computed to 1 and south is written as 4.
        assertEquals(listOf("north|1", "south|4"), select(connection, amounts("region")))
        // A second connection on the same cube sees only the write made before the sandbox.
        assertEquals(listOf("north|10.5"), select(other, amounts("region")))
        // Closing the sandbox discards its changes and removes it from the server's store, as the
        // next two asserts check.
        sandbox.close()
        assertEquals(listOf("north|10.5"), select(connection, amounts("region")))
        assertEquals(before, server.store.sandboxNames())

        connection.createSandbox()
        assertTrue(server.store.sandboxNames().size > before.size)
        // Closing the connection also removes a sandbox that is still open on it.
        connection.close()
        assertEquals(before, server.store.sandboxNames())
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP])
    fun `a persistent sandbox converts selects, writes and computing and refuses other commands`(provider: String) {
        val setup = open(provider, cube)
        defineCube(setup, cube)
        // sb_amount is defined on the cube itself. The selects below show that the persistent
        // sandbox "sb" keeps its amount values in it.
        OlapCommand(setup, metadata(MetadataTypes.Measure, "sb_amount", cube).also { it.dataType = OlapDataTypes.decimal }).updateMetadata()
        write(setup, arrayOf("north", "2023", 10.5, 1))

        val sandboxed = open(provider, cube, "persistentSandboxName=sb")
        val save = SaveCommandInfo(mutableListOf("region", "year"), mutableListOf("amount"), mutableListOf())
        // This save names only amount as a measure, with region and year as dimensions and no
        // fixed dimension.
        write(sandboxed, arrayOf("south", "2023", 3), info = save)
        OlapCommand(sandboxed, ComputingCommandInfo("region", "amount").addFilter("region", "north").addFixedMeasure("amount", 2)).executeCompute()
        assertEquals(listOf("north|2", "south|3"), select(sandboxed, amounts("region")))
        // The plain amount measure is unchanged at north 10.5. excludeNull leaves out south, which
        // has no amount outside the sandbox.
        assertEquals(listOf("north|10.5"), select(setup, amounts("region").also { it.excludeNull = true }))
        // Read as sb_amount from the plain connection, the sandbox values appear: north 2 and
        // south 3.
        assertEquals(listOf("north|2", "south|3"), select(setup, amounts("region").also { it.measures[0] = "sb_amount" }))
        val refused = failure { OlapCommand(sandboxed, FunctionCommandInfo("getReadySlaves", PropertyBag())).executeFunction() }
        // A function command is not converted, so the sandboxed connection refuses it with the
        // text of UnsupportedPSandboxCommandInfoException.
        assertTrue(refused.startsWith("command not supported in a persistent sandbox"))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_SHREK_TCP])
    fun `a clone of an open connection works with the same credentials`(provider: String) {
        val setup = open(provider, cube)
        defineCube(setup, cube)
        write(setup, arrayOf("north", "2023", 10.5, 1))
        // The catalog "other" is not the test cube; the clone below points to the cube instead.
        val builder = OlapConnectionStringBuilder("provider=$provider;datasource=${StubFixture.dataSource(provider)};initialcatalog=other")
        val original = OlapConnectionFactory.CreateConnection(builder)
        original.userName = "admin"
        original.password = "admin"
        original.Open()
        // The clone gets a new connection string with the cube as its catalog. It keeps the user
        // name set on the original, even though the string carries none.
        val clone = original.clone(OlapConnectionStringBuilder(builder.connectionString).also { it.initialCatalog = cube })
        assertEquals("admin", clone.userName)
        // next() returning true shows that the clone is open and can read the cube's cells.
        clone.CreateCommand(amounts("region")).executeReader(StringMetadataBuilder).use { assertTrue(it.next()) }
    }
}
