package kd.bos.olap.shrek.dataSources

import kd.bos.olap.dataSources.SaveCommandInfoV2
import kd.bos.olap.metadata.IMetadataBuilder

/**
 * The body is that of ShrekOlapDataWriter; the command's "save.v2" type tells the server its rules.
 */
internal class ShrekOlapDataWriterV2(conn: BoxedHttpConnection, info: SaveCommandInfoV2, metadataBuilder: IMetadataBuilder)
    : ShrekOlapDataWriter(conn, info, metadataBuilder)
