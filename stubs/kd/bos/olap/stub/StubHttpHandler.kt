// Test stand-in for the OLAP server (NOT the real server): the HTTP front end, served by the main
// port and by every read replica port.
package kd.bos.olap.stub

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Base64

internal class StubHttpHandler(private val server: OlapStubServer) : HttpHandler {
    private val store get() = server.store

    override fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix(OlapStubServer.BASE_PATH)
            server.countRequest("${exchange.localAddress.port} $path")
            val body = exchange.requestBody.use { it.readBytes() }
            val headers = exchange.requestHeaders
            if (!server.checkAuthorization(headers.getFirst("Authorization"))) {
                return send(exchange, 401, "unauthorized user".toByteArray())
            }
            server.checkMinServerVersion(headers.getFirst("MinServerVersion"))
            val scope = Scope(headers.getFirst("cubeName") ?: "", headers.getFirst("sandBoxIdentity"))
            when (path) {
                "/query" -> {
                    val cmd = command(body)
                    val result = store.query(cmd, scope)
                    val encoding = StubReplies.chooseEncoding(headers.getFirst("Accept-Encoding"), result.type)
                    if (encoding.isNotEmpty()) exchange.responseHeaders.set("Content-Encoding", encoding)
                    send(exchange, 200, StubReplies.encode(result, encoding))
                }
                "/write" -> {
                    val lines = String(body, Charsets.UTF_8).lines().filter { it.isNotBlank() }
                    if (lines.isEmpty()) throw StubException("save request has no command line")
                    store.save(command(lines[0].toByteArray()), lines.drop(1).map { parse(it.toByteArray()) }, scope)
                    send(exchange, 200, ByteArray(0))
                }
                "/updateMetadata" -> ok(exchange) { store.metadata(command(body), scope) }
                "/computing" -> ok(exchange) { store.compute(command(body), scope) }
                "/batch" -> ok(exchange) { store.batch(command(body), scope) }
                "/function" -> send(exchange, 200, mapper.writeValueAsBytes(store.function(command(body))))
                "/backup.v2" -> {
                    val dump = store.backup(if (body.isEmpty()) null else command(body), scope)
                    exchange.responseHeaders.set("Content-Disposition", "attachment;filename=${scope.cubeName}.bak")
                    send(exchange, 200, dump)
                }
                "/recovery.v2" -> ok(exchange) { store.recovery(body, scope) }
                else -> send(exchange, 404, "not found: $path".toByteArray())
            }
        } catch (e: Exception) {
            val message = if (e is StubException) e.message else e.toString()
            try {
                send(exchange, 500, errorJson(message).toByteArray())
            } catch (ignored: Exception) {
            }
        } finally {
            exchange.close()
        }
    }

    private fun ok(exchange: HttpExchange, action: () -> Unit) {
        action()
        send(exchange, 200, ByteArray(0))
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun parse(bytes: ByteArray): JsonNode = try {
            mapper.readTree(bytes) ?: throw StubException("empty JSON")
        } catch (e: StubException) {
            throw e
        } catch (e: Exception) {
            throw StubException("bad JSON: ${e.message}")
        }

        fun command(bytes: ByteArray): JsonNode {
            val cmd = parse(bytes)
            if (!cmd.isObject) throw StubException("bad command: not a JSON object")
            return cmd
        }

        fun basicAuthorization(user: String, password: String): String =
            "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))
    }
}
