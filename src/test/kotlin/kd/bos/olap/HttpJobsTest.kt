/*
 * Runs each kind of OlapCommand job through the shrek and X shrek HTTP providers against
 * OlapStubServer. The jobs cover login failures, metadata, saves, replies in several encodings,
 * readers, distinct selects, filters, computing, functions, batches, JSON commands and version
 * checks. Most tests start from StubFixture.cubeWithCells. They compare results as the sorted
 * "dims|measures" strings that StubFixture.rows builds. All tests share one server, and each works
 * on the cube named in its own instance.
 */
package kd.bos.olap

import java.math.BigDecimal

import kd.bos.olap.StubFixture.amounts
import kd.bos.olap.StubFixture.cubeWithCells
import kd.bos.olap.StubFixture.failure
import kd.bos.olap.StubFixture.metadata
import kd.bos.olap.StubFixture.newCubeName
import kd.bos.olap.StubFixture.open
import kd.bos.olap.StubFixture.select
import kd.bos.olap.StubFixture.write
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.dataSources.AllMember
import kd.bos.olap.dataSources.AndDimensionFilterItemCollection
import kd.bos.olap.dataSources.BatchCommandInfo
import kd.bos.olap.dataSources.ComputingCommandInfo
import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.ExcludeMember
import kd.bos.olap.dataSources.FixedDimension
import kd.bos.olap.dataSources.FunctionCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.OlapConnectionFactory
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.dataSources.OrderByItem
import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfoV1
import kd.bos.olap.dataSources.StandardDistinctSelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.shrek.dataSources.DimensionItem
import kd.bos.olap.stub.OlapStubServer
import kd.bos.olap.stub.StubSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/**
 * Each job through OlapConnection and OlapCommand on both HTTP providers, against the stand-in.
 */
class HttpJobsTest {
    /**
     * JUnit's default lifecycle makes a new instance for every invocation, including each provider
     * of a parameterized test, so each run gets a fresh cube name.
     */
    private val cube = newCubeName()

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `a wrong password, a bad datasource and an unknown provider fail with their messages`(provider: String) {
        // Open succeeds even with the wrong password; the refusal only arrives with the first
        // command.
        val connection = open(provider, cube, password = "wrong")
        assertEquals("unauthorized user", failure { OlapCommand(connection, metadata(MetadataTypes.Cube, cube)).updateMetadata() })
        // The datasource here is not the stub's URL, so Open fails with the text of
        // CommonException_1.
        val notHttpolap = OlapConnection("provider=$provider;datasource=http://127.0.0.1:1/other;initialcatalog=$cube")
        assertTrue(failure { notHttpolap.Open() }.startsWith("bad datasource"))
        // An unknown provider fails inside the OlapConnection constructor, before any Open is
        // called.
        assertEquals("unknown olap provider", failure { OlapConnection("provider=other;datasource=x") })
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `metadata defines the cube, adds members and drops a measure`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // A member command with an empty name, owner "region" and the member "west" adds west to
        // that dimension, so the write below is accepted.
        OlapCommand(connection, metadata(MetadataTypes.Member, "", "region", "west")).executeNonQuery()
        write(connection, arrayOf("west", "2024", 7, 1))
        // north sums its two years: 10.5 + 2 = 12.5.
        assertEquals(listOf("north|12.5", "south|4", "west|7"), select(connection, amounts("region")))
        // After qty is dropped, selecting it fails with the server's "measure not found" text.
        OlapCommand(connection, metadata(MetadataTypes.Measure, "qty", cube).also { it.action = kd.bos.olap.common.CommandTypes.drop }).executeNonQuery()
        assertTrue(failure { select(connection, SelectCommandInfo().addMeasures("qty")) }.contains("measure not found: qty"))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `the three save commands write cells with a fixed dimension`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // V1 names region and qty as columns and fixes year to 2024, so the row [east, 5] writes
        // qty 5 into east|2024.
        val v1 = SaveCommandInfoV1(mutableListOf("region"), mutableListOf("qty"), mutableListOf(FixedDimension("year", "2024")))
        write(connection, arrayOf("east", 5), info = v1)
        val v2 = SaveCommandInfoV2(mutableListOf("year"), mutableListOf("qty"), mutableListOf(FixedDimension("region", "south")))
        // With region fixed to south, the row [2024, 6] creates the cell south|2024 with qty 6;
        // cubeWithCells had no such cell.
        write(connection, arrayOf("2024", 6), info = v2)
        val rows = select(connection, SelectCommandInfo().addDims("region", "year").addMeasures("qty"))
        // The rows are sorted as text, so east comes first. The qty values 1, 2 and 3 are the ones
        // cubeWithCells wrote.
        assertEquals(listOf("east|2024|5", "north|2023|1", "north|2024|2", "south|2023|3", "south|2024|6"), rows)
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `queries read the same cells in kdjl, lz4, gzip, deflate and select v1 replies`(provider: String) {
        // Only the cells are needed here. Each query below opens its own connection with different
        // settings.
        cubeWithCells(provider, cube).close()
        // These are the cells cubeWithCells wrote, each as amount then qty: north|2023 10.5 and 1,
        // north|2024 2 and 2, south|2023 4 and 3.
        val expected = listOf("north|2023|10.5|1", "north|2024|2|2", "south|2023|4|3")
        val query = SelectCommandInfo().addDims("region", "year").addMeasures("amount", "qty")
        assertEquals(expected, select(open(provider, cube), query))
        for (encoding in listOf("lz4", "gzip", "deflate")) {
            // acceptEncoding in the connection string selects how the reply is compressed. The
            // rows must match the uncompressed reply.
            assertEquals(expected, select(open(provider, cube, "acceptEncoding=$encoding"), query))
        }
        // The V1 select by region sums over the years: north is 10.5 + 2 = 12.5.
        assertEquals(listOf("north|12.5", "south|4"), select(open(provider, cube), SelectCommandInfoV1().addDims("region").addMeasures("amount")))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `a reader names and types its fields and builds members with the caller's builder`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        val dimensions = ArrayList<String>()
        // The builder records every dimension it is asked for. It makes each member as "<dimension
        // object>=<text>", where the dimension object is the name returned above, so the asserts
        // show which calls the reader made.
        val builder = object : IMetadataBuilder {
            override fun getDimension(name: String): Any = name.also { dimensions.add(it) }
            override fun getMember(dimensionItem: DimensionItem, memberText: String): Any = "${dimensionItem.dimensionMetadata}=$memberText"
        }
        OlapCommand(connection, amounts("region").addMeasures("qty")).executeReader(builder).use { reader ->
            assertEquals(listOf("amount", "qty", "region"), (0..2).map { reader.getFieldName(it) })
            assertEquals(listOf(MetadataTypes.Measure, MetadataTypes.Measure, MetadataTypes.Dimension), (0..2).map { reader.getMetadataType(it) })
            val values = arrayOfNulls<Any>(3)
            assertTrue(reader.next())
            reader.getValues(values)
            // amount comes back as a BigDecimal, qty as a Long, and the member as the builder made
            // it. For north, amount is 10.5 + 2 = 12.5 and qty is 1 + 2 = 3.
            assertEquals(listOf(BigDecimal("12.5"), 3L, "region=north"), values.toList())
        }
        // During the read the builder was asked for the region dimension exactly once.
        assertEquals(listOf("region"), dimensions)
        // executeCellSet returns all rows at once, with the same field order as the reader,
        // measure first.
        val cellSet = OlapCommand(connection, amounts("year")).executeCellSet(StringMetadataBuilder)
        assertEquals(listOf("amount", "year"), cellSet.fieldNames)
        // By year, 2023 is 10.5 + 4 = 14.5 and 2024 is 2. The rows are sorted before comparing.
        assertEquals(listOf("14.5|2023", "2|2024"), cellSet.rows.map { it.joinToString("|") }.sorted())
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `distinct selects give the members with or without their count`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // east is a member of region but has no cell, so it is not listed.
        assertEquals(listOf("north", "south"), select(connection, DistinctSelectCommandInfo().addDims("region")))
        val counted = DistinctSelectCommandInfo().also { it.setIncludeDistinctCount(true) }.addDims("region")
        // With the count included, north appears in two cells and south in one, which matches the
        // counts.
        assertEquals(listOf("north|2", "south|1"), select(connection, counted))
        assertEquals(listOf("2023", "2024"), select(connection, StandardDistinctSelectCommandInfo().addDims("year")))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `filters, or filters, custom functions, order and top select the right cells`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        val query = { amounts("region", "year") }
        // Two filters on different dimensions must both match, which leaves only north|2024.
        assertEquals(listOf("north|2024|2"), select(connection, query().addFilter("region", "north").addFilter("year", "2024")))
        // The expected result, south|2023 alone, shows that the year filter combines with the
        // or-groups as 2023 and (south or east). east has no cells.
        val orFilter = query().addFilter("year", "2023")
            .addOrFilter(AndDimensionFilterItemCollection.create().addFilter("region", "south"))
            .addOrFilter(AndDimensionFilterItemCollection.create().addFilter("region", "east"))
        assertEquals(listOf("south|2023|4"), select(connection, orFilter))
        assertEquals(3, select(connection, query().addCustomFunction("region", AllMember.create())).size)
        val excluded = query().addCustomFunction("region", ExcludeMember.create().appendParam("north"))
        // Excluding north leaves south|2023 as the only cell.
        assertEquals(listOf("south|2023|4"), select(connection, excluded))
        // By region the amounts are north 12.5 and south 4. Ascending order with Top 1 keeps only
        // south.
        val smallest = amounts("region").addOrderByItem(OrderByItem("amount", "asc")).also { it.Top = 1 }
        assertEquals(listOf("south|4"), select(connection, smallest))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `computing sets the fixed measures on the filtered cells only`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // The region filter on north sets amount to 9 in both north cells and leaves south at 4.
        OlapCommand(connection, ComputingCommandInfo("region", "amount").addFilter("region", "north").addFixedMeasure("amount", 9)).executeCompute()
        assertEquals(listOf("north|2023|9", "north|2024|9", "south|2023|4"), select(connection, amounts("region", "year")))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `a function answers the server's property bag and an unknown one fails`(provider: String) {
        val connection = open(provider, cube)
        // The reply bag's "slaves" entry comes back as text, here an empty JSON list.
        assertEquals("[]", OlapCommand(connection, FunctionCommandInfo("getReadySlaves", PropertyBag())).executeFunction()["slaves"])
        // Only an OlapServerRuntimeException matches, so an error of any other type fails the test
        // instead of being compared by its text.
        val message = StubFixture.message({ OlapCommand(connection, FunctionCommandInfo("nothing", PropertyBag())).executeFunction() }, OlapServerRuntimeException::class.java)
        assertEquals("function not found: nothing", message)
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `a batch runs all its commands in order`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // Both commands run in a single call. Afterwards west exists as a member and south's
        // amount is 1.
        val batch = BatchCommandInfo(mutableListOf(
            metadata(MetadataTypes.Member, "", "region", "west"),
            ComputingCommandInfo("region", "amount").addFilter("region", "south").addFixedMeasure("amount", 1)))
        OlapCommand(connection, batch).executeNonQuery()
        write(connection, arrayOf("west", "2023", 8, 1))
        // north keeps 10.5 + 2 = 12.5, south has the computed 1, and west has the 8 written after
        // the batch.
        assertEquals(listOf("north|12.5", "south|1", "west|8"), select(connection, amounts("region")))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `a command given as JSON text runs`(provider: String) {
        val connection = cubeWithCells(provider, cube)
        // The JSON text is parsed into a command: a select of qty by year, filtered to region
        // north.
        val command = OlapCommand(connection, """{"type":"select.v3","dimensions":["year"],"measures":["qty"],"filter":[{"name":"region","values":["north"]}]}""")
        // north's qty is 1 in 2023 and 2 in 2024.
        assertEquals(listOf("2023|1", "2024|2"), StubFixture.rows(command))
    }

    @ParameterizedTest
    @ValueSource(strings = [OlapConnectionFactory.KINGDEE_OLAP_SHREK, OlapConnectionFactory.KINGDEE_OLAP_X_SHREK])
    fun `a command above the server's version is refused by the server`(provider: String) {
        // A second server that reports version 10.3. It is stopped in finally whether or not the
        // asserts pass.
        val oldServer = OlapStubServer(StubSettings(serverVersion = "10.3")).start()
        try {
            val connection = open(provider, cube, stub = oldServer)
            // An or-filter, even an empty one, makes the select require a server version above
            // 10.3.
            val needs104 = { select(connection, amounts().addOrFilter(AndDimensionFilterItemCollection.create())); Unit }
            // The two providers number versions differently, so the required version in the reply
            // is 10.4 for the shrek provider and X10.5 for the X provider.
            val required = if (provider == OlapConnectionFactory.KINGDEE_OLAP_SHREK) "10.4" else "X10.5"
            val message = StubFixture.message(needs104, OlapServerRuntimeException::class.java)
            // The text comes from the server's reply, not from the client's VersionException_2
            // pattern, which is worded differently.
            assertEquals("server version 10.3 is lower than the required version $required", message)
        } finally {
            oldServer.stop()
        }
    }
}
