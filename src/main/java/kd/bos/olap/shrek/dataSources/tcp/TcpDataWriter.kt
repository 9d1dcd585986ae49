/*
 * Buffers the bytes written to it and sends each full buffer on the netty channel as one protobuf
 * DATA message. flush empties whatever is buffered into a message. close flushes the last bytes
 * and then sends a single EOF message, so the receiver gets the data before the end marker.
 */
package kd.bos.olap.shrek.dataSources.tcp

import com.google.protobuf.ByteString
import io.netty.channel.Channel

import java.io.ByteArrayOutputStream
import java.io.OutputStream

import kd.bos.olap.common.safeWriteAndFlush
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type

/**
 * Sends what is written as DATA messages of about 64 KiB; close sends the rest, then an EOF.
 */
internal class TcpDataWriter(private val channel: Channel) : OutputStream() {
    private val buffer = ByteArrayOutputStream()
    private var closed = false

    override fun write(b: Int) {
        buffer.write(b)
        // The size check comes after the write, so a message can be larger than chunkSize. For
        // example, with 60 KiB already buffered, a 10 KiB array write sends one 70 KiB message.
        if (buffer.size() >= chunkSize) flush()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        buffer.write(b, off, len)
        if (buffer.size() >= chunkSize) flush()
    }

    override fun flush() {
        if (buffer.size() > 0) {
            val data = RequestMessageInfo.Data.newBuilder().setBytes(ByteString.copyFrom(buffer.toByteArray()))
            channel.safeWriteAndFlush(MessageInfo.newBuilder().setType(Type.DATA).setData(data).build())
            buffer.reset()
        }
    }

    override fun close() {
        if (!closed) {
            // The flag is set before anything is sent, so repeated close calls send the EOF only
            // once.
            closed = true
            flush()
            channel.safeWriteAndFlush(MessageInfo.newBuilder().setType(Type.EOF).build())
        }
    }

    private companion object {
        private const val chunkSize = 64 * 1024
    }
}
