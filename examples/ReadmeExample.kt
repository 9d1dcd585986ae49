/*
 * Shows a full round trip against a server at a local address. It opens a connection, defines a
 * cube with one dimension and one measure, writes two rows and reads them back, printing each,
 * then drops the cube. Every step is an OlapCommand built from a CommandInfo. The writer and
 * reader close through use, and the connection closes when the outer use block ends.
 */
import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapCommand
import kd.bos.olap.dataSources.OlapConnection
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.metadata.StringMetadataBuilder

fun main() {
    OlapConnection("provider=kingdee.olap.shrek;initialcatalog=sales;" +
            "datasource=http://127.0.0.1:9080/bos-olap-webserver/services/httpolap").use { connection ->
        connection.userName = "admin"
        connection.password = "admin"
        // userName and password are set before Open, in the same order OlapConnectionPool uses.
        connection.Open()

        // a cube with one dimension and one measure
        OlapCommand(connection, MetadataCommandInfo().apply {
            metadataType = MetadataTypes.Cube; name = "sales"
        }).updateMetadata()
        OlapCommand(connection, MetadataCommandInfo().apply {
            // ownerUniqueName names the sales cube that the previous command created, so this
            // command must run after it.
            metadataType = MetadataTypes.Dimension; name = "region"; ownerUniqueName = "sales"
            addMembers("north", "south")
        }).updateMetadata()
        OlapCommand(connection, MetadataCommandInfo().apply {
            metadataType = MetadataTypes.Measure; name = "amount"; ownerUniqueName = "sales"
            dataType = OlapDataTypes.decimal
        }).updateMetadata()

        // a few cells: the members of the dimensions, then the measures
        val save = SaveCommandInfo(mutableListOf("region"), mutableListOf("amount"), mutableListOf())
        // Each row follows the save command's order: the region member first, then the amount.
        OlapCommand(connection, save).createWriter(StringMetadataBuilder).use {
            it.write(arrayOf("north", 10.5))
            it.write(arrayOf("south", 4))
        }

        // read them back: measures first, then dimensions
        val select = SelectCommandInfo().addDims("region").addMeasures("amount")
        OlapCommand(connection, select).executeReader(StringMetadataBuilder).use { reader ->
            val values = arrayOfNulls<Any>(reader.fieldCount)
            while (reader.next()) {
                reader.getValues(values)
                println(values.joinToString())
            }
        }

        // The drop removes the cube this example created.
        OlapCommand(connection, MetadataCommandInfo().apply {
            action = CommandTypes.drop; metadataType = MetadataTypes.Cube; name = "sales"
        }).updateMetadata()
    }
}
