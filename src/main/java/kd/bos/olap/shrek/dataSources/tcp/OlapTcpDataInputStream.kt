/*
 * Turns a queue of server messages into a byte stream: read hands out the bytes of each DATA
 * message in order, ends the stream on EOF and rethrows ERROR messages as exceptions. Once the end
 * or an error is reached, read keeps returning -1. close drains the queue up to EOF, so no message
 * of this response stays queued.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.InputStream

import kd.bos.olap.shrek.dataSources.toIntNoNegative
import kd.bos.olap.util.Res

internal class OlapTcpDataInputStream(private val queue: OneToOneQueue<RequestMessageInfo.MessageInfo>):InputStream(){
    override fun read(): Int {
        if (_isClose) return -1;

        var current :Iterator<Byte> = _currentBytes;
        // Loops so that a DATA message with no bytes is skipped rather than taken as the end of
        // the stream.
        while (!current.hasNext()){
            val next = nextBytes();
            if (next == null){
                _isClose = true;
                return -1;
            }
            current = next
            _currentBytes = current
        }

        // InputStream.read must return 0 to 255 for data, so a byte such as -1 must not pass
        // through as the end marker.
        return current.next().toIntNoNegative();
    }

    private var _currentBytes: Iterator<Byte> = arrayOf<Byte>().iterator();
    private var _isClose: Boolean = false;

    private fun nextBytes(): Iterator<Byte>? {
        // Takes the next message for this stream, and any type other than ERROR, EOF or DATA is
        // rejected.
        val dataInfo = queue.take();
        when (dataInfo.type) {
            RequestMessageInfo.Type.ERROR -> {
                _isClose = true;
                throw OlapTcpClient.dealException(dataInfo)
            }
            RequestMessageInfo.Type.EOF -> return null
            RequestMessageInfo.Type.DATA -> return dataInfo.data.bytes.iterator()
            else -> throw Res.getRuntimeException(Res.OlapTcpClientException_3, dataInfo.type)
        }
    }

    override fun close() {
        // If read already saw EOF or an error, nothing is taken; otherwise the remaining DATA
        // messages are discarded, but an ERROR still throws.
        if (!_isClose) {
            var dataInfo = queue.take();

            while (dataInfo.type != RequestMessageInfo.Type.EOF) {
                if (dataInfo.type == RequestMessageInfo.Type.ERROR) {
                    _isClose = true;
                    throw OlapTcpClient.dealException(dataInfo)
                }

                dataInfo = queue.take();
            }

            _isClose = true;
        }
    }

}
