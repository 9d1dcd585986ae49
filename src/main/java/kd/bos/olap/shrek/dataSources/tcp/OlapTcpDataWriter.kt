package kd.bos.olap.shrek.dataSources.tcp

import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.shrek.dataSources.ShrekOlapDataWriter

/**
 * Writes the rows that follow a SAVE message: DATA messages holding one line a row, as
 * ShrekOlapDataWriter.writeRow writes them, then an EOF. close waits for the server's EOF; an ERROR
 * throws.
 */
internal class OlapTcpDataWriter(private val info: SaveCommandInfo, metadataBuilder: IMetadataBuilder, private val tcpClient: OlapTcpClient)
    : IOlapDataWriter {

    private val out = tcpClient.createOutputStream()

    override fun write(values: Array<Any?>) {
        ShrekOlapDataWriter.writeRow(out, info, values)
    }

    override fun close() {
        out.close()
        tcpClient.getMessageInfo(RequestMessageInfo.Type.EOF)
    }
}
