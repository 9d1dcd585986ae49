/*
 * Wraps an HttpURLConnection so that its request, response and error streams are each fetched
 * once, cached, and closed together. The output and input streams are fetched through a retry loop
 * that pauses and tries again when the connection is refused. The error stream falls back to an
 * empty stream. validateResult turns any non-200 response code into an exception built from the
 * error body, and formatAndStream picks a decompressing stream from the Content-Encoding header.
 * After close, the outputStream, inputStream and errorStream getters throw IllegalStateException.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.dataSources.OlapServerRuntimeException
import kd.bos.olap.util.JsonHelper

import net.jpountz.lz4.LZ4BlockInputStream

class BoxedHttpConnection(private val httpConnection: HttpURLConnection) :
        Closeable {
    /**
     * Only close sets this, and once it is true nothing sets it back.
     */
    var isClosed = false
        private set

    /**
     * These stay null until first fetched, and close sets them back to null.
     */
    private var _outputStream : OutputStream? = null
    private var _inputStream : InputStream? = null
    private var _errorStream : InputStream? = null

    private fun checkIsClosed() {
        if (isClosed)
            throw IllegalStateException("connection is closed.")
    }

    fun setRequestProperty(key : String, value : String) {
        checkIsClosed()
        httpConnection.setRequestProperty(key, value)
    }

    fun getHeaderField(field : String?) : String? {
        // Fetching the input stream first sends the request and gets the response, and it caches
        // that stream so a later inputStream read reuses it.
        _inputStream = httpConnection.inputStream
        return httpConnection.getHeaderField(field)
    }

    fun setChunkedStreamingMode(chunkLen: Int) {
        httpConnection.setChunkedStreamingMode(chunkLen)
    }

    fun setFixedLengthStreamingMode(contentLength: Long) {
        httpConnection.setFixedLengthStreamingMode(contentLength)
    }

    val outputStream : OutputStream
        get() {
            checkIsClosed()
            // The first call goes through autoRetry and stores the stream, and later calls return
            // the cached one.
            return _outputStream
                    ?: autoRetry { httpConnection.outputStream }.apply {
                        _outputStream = this
                    }
        }

    val inputStream : InputStream
        get() {
            checkIsClosed()
            return _inputStream
                    ?: autoRetry { httpConnection.inputStream }.apply {
                        _inputStream = this
                    }
        }

    private val errorStream : InputStream
        get() {
            checkIsClosed()
            return _errorStream
                    ?: (httpConnection.errorStream ?: InputStream.nullInputStream()).apply {
                        _errorStream = this
                    }
        }

    // 连接被拒绝时最多重试三次，每次等待时间递增
    private fun <R> autoRetry(getStream : () -> R) : R {
        var c = 0
        // c goes 1, 2, 3, so refused attempts wait 1 s, 2 s and 3 s; the fourth call is outside
        // tryGetStreamCore, so its ConnectException propagates.
        return tryGetStreamCore(++c, getStream)
                ?: tryGetStreamCore(++c, getStream)
                ?: tryGetStreamCore(++c, getStream)
                ?: getStream()
    }

    private fun <R> tryGetStreamCore(retryCount : Int, getStream : () -> R) : R? {
        return try {
            getStream()
        } catch (ex : ConnectException ) {
            // The wait grows with the attempt number; for example, the third refused attempt
            // sleeps 3000 ms before giving up with null.
            Thread.sleep(retryCount * 1000L)
            null
        }
    }

    val formatAndStream: Pair<String?, InputStream> get() {
        val contentEncoding = getHeaderField("Content-Encoding")

        // With no header the result is a null format and the raw stream, and an unlisted encoding
        // throws.
        return contentEncoding?.let {
            when (it) {
                "lz4",
                ShrekOlapBinaryDataReader.KDJL -> it to LZ4BlockInputStream(inputStream)
                "gzip" -> it to GZIPInputStream(inputStream)
                "deflate" -> it to InflaterInputStream(inputStream)
                else -> throw RuntimeException("Not Support Content-Encoding : $it")
            }
        } ?: null to inputStream
    }

    fun createReader(
            inputStream : InputStream
    ) : BufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

    internal fun validateResult() {
        val code = httpConnection.responseCode
        // Any code other than 200 is treated as a failure, including other 2xx codes.
        if (code != 200) {
            val strBuilder = StringBuilder()
            BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { reader ->
                var line = reader.readLine()
                val sp = System.lineSeparator()
                // Lines are joined with the platform line separator, with none before the first
                // line or after the last.
                while (line != null) {
                    if (strBuilder.isNotEmpty()) {
                        strBuilder.append(sp)
                    }
                    strBuilder.append(line)
                    line = reader.readLine()
                }
            }

            if (code == 500) {
                // Only a 500 body is parsed as a JSON ExceptionInfo; other codes throw with the
                // raw text.
                val exInfo = JsonHelper.jsonToObject(strBuilder.toString(), ExceptionInfo::class.java)
                throw OlapServerRuntimeException(exInfo.errorMsg, OlapServerRuntimeException.create(exInfo))
            } else {
                throw RuntimeException(strBuilder.toString())
            }
        }
        // On success the response stream is cached for later reads.
        _inputStream = httpConnection.inputStream
    }

    override fun close() {
        if (!isClosed) {
            isClosed = true
            // Each close has its own try, so an IOException from one stream is swallowed and does
            // not stop the others from closing.
            try {
                _outputStream?.close()
            } catch (e : IOException) {

            }
            try {
                _inputStream?.close()
            } catch (e : IOException) {

            }
            try {
                _errorStream?.close()
            } catch (e : IOException) {

            }

            _outputStream = null
            _inputStream = null
            _errorStream = null
        }
    }

}
