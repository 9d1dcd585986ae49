package kd.bos.olap.shrek.dataSources

import kd.bos.olap.dataSources.SaveCommandInfoV1
import kd.bos.olap.metadata.IMetadataBuilder

/**
 * The body is that of ShrekOlapDataWriter; the command's "save.v1" type tells the server its rules.
 */
internal class ShrekOlapDataWriterV1(conn: BoxedHttpConnection, info: SaveCommandInfoV1, metadataBuilder: IMetadataBuilder)
    : ShrekOlapDataWriter(conn, info, metadataBuilder)
