/*
 * Provides the steps the job tests share: opening connections with fixed credentials, building
 * metadata commands, defining a standard cube with cells, and writing and reading rows as text.
 * Reads join each row with "|", dimensions first, and sort the list, so tests compare plain lists
 * whatever order the server returns. message and failure run a block, expect it to throw, and
 * return the exception's text.
 */
package kd.bos.olap

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.metadata.StringMetadataBuilder
import kd.bos.olap.stub.OlapStubServer

/**
 * One stand-in server for the whole test run, and the steps the job tests share. Each test works on
 * a cube of its own.
 */
object StubFixture {
    /**
     * Started lazily on first access; no code here stops it.
     */
    val server: OlapStubServer by lazy { OlapStubServer().start() }
    /**
     * Atomic, so even tests running in parallel get distinct names: cube1, cube2 and so on.
     */
    private val cubeNumber = AtomicInteger()

    fun newCubeName(): String = "cube${cubeNumber.incrementAndGet()}"

    /**
     * A provider whose name ends in ".tcp" gets the TCP address; every other provider gets the
     * HTTP URL.
     */
    fun dataSource(provider: String, stub: OlapStubServer = server): String =
        if (provider.endsWith(".tcp")) stub.tcpAddress else stub.httpUrl

    fun open(provider: String, cube: String, extra: String = "", password: String = "admin", stub: OlapStubServer = server): OlapConnection {
        // extra is appended as further connection-string settings, such as "permitSlaveRead=true"
        // or "acceptEncoding=lz4".
        val connection = OlapConnection("provider=$provider;datasource=${dataSource(provider, stub)};initialcatalog=$cube;$extra")
        connection.userName = "admin"
        connection.password = password
        connection.Open()
        return connection
    }

    /**
     * Because members is a vararg after owner, members can only be given together with an owner;
     * pass "" as owner where none applies.
     */
    fun metadata(type: MetadataTypes, name: String, owner: String = "", vararg members: String) = MetadataCommandInfo().also {
        it.metadataType = type
        it.name = name
        it.ownerUniqueName = owner
        it.addMembers(*members)
    }

    /**
     * The cube with dimensions "region" (north, south, east) and "year" (2023, 2024) and the
     * measures "amount" (decimal) and "qty" (int64).
     */
    fun defineCube(connection: OlapConnection, cube: String) {
        // The cube must be defined first, because the dimensions and measures that follow name it
        // as their owner.
        OlapCommand(connection, metadata(MetadataTypes.Cube, cube)).updateMetadata()
        OlapCommand(connection, metadata(MetadataTypes.Dimension, "region", cube, "north", "south", "east")).updateMetadata()
        OlapCommand(connection, metadata(MetadataTypes.Dimension, "year", cube, "2023", "2024")).updateMetadata()
        OlapCommand(connection, metadata(MetadataTypes.Measure, "amount", cube).also { it.dataType = OlapDataTypes.decimal }).updateMetadata()
        OlapCommand(connection, metadata(MetadataTypes.Measure, "qty", cube).also { it.dataType = OlapDataTypes.int64 }).updateMetadata()
    }

    /**
     * The cube of defineCube with three cells, on a new open connection.
     */
    fun cubeWithCells(provider: String, cube: String): OlapConnection {
        val connection = open(provider, cube)
        defineCube(connection, cube)
        write(connection, arrayOf("north", "2023", 10.5, 1), arrayOf("north", "2024", 2, 2), arrayOf("south", "2023", 4, 3))
        return connection
    }

    /**
     * Rows of region, year, amount, qty.
     */
    fun write(connection: OlapConnection, vararg rows: Array<Any?>, info: SaveCommandInfo = saveInfo()) {
        // use closes the writer after the last row, and also when a write throws.
        OlapCommand(connection, info).createWriter(StringMetadataBuilder).use { writer -> rows.forEach { writer.write(it) } }
    }

    /**
     * Matches the column order that write expects: region, year, then amount and qty, with no
     * fixed dimension.
     */
    fun saveInfo() = SaveCommandInfo(mutableListOf("region", "year"), mutableListOf("amount", "qty"), mutableListOf())

    /**
     * The rows of a query as text: "north|2023|10.5|3" with measures after the dimensions, sorted.
     */
    fun select(connection: OlapConnection, info: SelectCommandInfo, builder: IMetadataBuilder = StringMetadataBuilder): List<String> =
        rows(OlapCommand(connection, info), builder)

    fun rows(command: OlapCommand, builder: IMetadataBuilder = StringMetadataBuilder): List<String> {
        command.executeReader(builder).use { reader ->
            val values = arrayOfNulls<Any>(reader.fieldCount)
            // Readers list measures before dimensions, so this count tells where to split each
            // row.
            val measureCount = (0 until reader.fieldCount).count { reader.getMetadataType(it) == MetadataTypes.Measure }
            val rows = ArrayList<String>()
            while (reader.next()) {
                reader.getValues(values)
                // Moves the measures behind the dimensions. For example, [10.5, 1, north, 2023]
                // becomes "north|2023|10.5|1".
                rows.add((values.drop(measureCount) + values.take(measureCount)).joinToString("|"))
            }
            // Sorted as text, so rows compare in string order rather than numeric order.
            return rows.sorted()
        }
    }

    fun amounts(vararg dims: String) = SelectCommandInfo().addDims(*dims).addMeasures("amount")

    /**
     * The exception must be of the given type or a subclass, otherwise assertThrows fails the
     * test; a null message becomes an empty string.
     */
    fun <T : Throwable> message(block: () -> Unit, type: Class<T>): String =
        org.junit.jupiter.api.Assertions.assertThrows(type) { block() }.message.orEmpty()

    /**
     * Any Throwable matches, so callers check only the message text.
     */
    fun failure(block: () -> Unit): String = message(block, Throwable::class.java)
}
