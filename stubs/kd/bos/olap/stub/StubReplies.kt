// Test stand-in for the OLAP server (NOT the real server): encodes query answers as the text
// reply (optionally lz4/gzip/deflate compressed) or as the binary "kdjl" reply.
package kd.bos.olap.stub

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import net.jpountz.lz4.LZ4BlockOutputStream

object StubReplies {
    const val KDJL = "kdjl"
    private const val HASH_MULTIPLE = 79993367
    private const val BLOCK_ROWS = 1000

    /**
     * The first entry of the client's Accept-Encoding list that the server supports: "kdjl" (not for
     * select.v1), "lz4", "gzip" or "deflate"; "" (plain text) when none is.
     */
    fun chooseEncoding(acceptEncoding: String?, commandType: String): String {
        for (entry in (acceptEncoding ?: "").split(',').map { it.trim().lowercase() }) {
            if (entry == KDJL && commandType != "select.v1") return KDJL
            if (entry == "lz4" || entry == "gzip" || entry == "deflate") return entry
        }
        return ""
    }

    /**
     * numbered: members as "N:text" then N; the HTTP client reads select.v1 with plain members, the
     * TCP client reads every text reply numbered.
     */
    fun encode(result: QueryResult, encoding: String, numbered: Boolean = result.type != "select.v1"): ByteArray {
        val bytes = ByteArrayOutputStream()
        if (encoding == KDJL) {
            writeBinary(result, LZ4BlockOutputStream(bytes))
        } else {
            val out = when (encoding) {
                "lz4" -> LZ4BlockOutputStream(bytes)
                "gzip" -> GZIPOutputStream(bytes)
                "deflate" -> DeflaterOutputStream(bytes)
                else -> bytes
            }
            writeText(result, out, numbered)
        }
        return bytes.toByteArray()
    }

    private fun metadata(result: QueryResult, withStatus: Boolean): ObjectNode {
        val root = mapper.createObjectNode()
        if (withStatus) root.put("status", "success")
        val dims = root.putArray("dimensions")
        result.dimensions.forEach { dims.addObject().put("name", it.name).put("dataType", it.dataType) }
        val measures = root.putArray("measures")
        result.measures.forEach { measures.addObject().put("name", it.name).put("dataType", it.dataType) }
        return root
    }

    /**
     * Line 1 the metadata, line 2 `"dataValues":`, then a JSON array per row: measure values, then
     * members. When numbered a member is `"N:text"` the first time and the number N after.
     */
    private fun writeText(result: QueryResult, out: OutputStream, numbered: Boolean) {
        val numbers = result.dimensions.map { HashMap<String, Int>() }
        out.bufferedWriter(Charsets.UTF_8).use { w ->
            w.write(mapper.writeValueAsString(metadata(result, true)))
            w.write("\n\"dataValues\":\n")
            for (row in result.rows) {
                val array = mapper.createArrayNode()
                result.measures.forEachIndexed { i, m -> array.add(StubStore.valueNode(row.values[i], m.dataType)) }
                row.members.forEachIndexed { k, member ->
                    val seen = numbers[k]
                    val n = seen[member]
                    when {
                        !numbered -> array.add(member)
                        n != null -> array.add(n)
                        else -> {
                            seen[member] = seen.size
                            array.add("${seen.size - 1}:$member")
                        }
                    }
                }
                w.write(mapper.writeValueAsString(array))
                w.write("\n")
            }
        }
    }

    /**
     * Sized metadata, then blocks: a head `[count, dimIndex, [new members], ...]`, a JSON array of
     * values per measure, and a run-length list of member indexes per dimension.
     */
    private fun writeBinary(result: QueryResult, lz4: OutputStream) {
        val out = DataOutputStream(lz4)
        writeSized(out, mapper.writeValueAsBytes(metadata(result, false)))
        val members = result.dimensions.map { HashMap<String, Int>() }
        for (block in result.rows.chunked(BLOCK_ROWS)) {
            val head = mapper.createArrayNode().add(block.size)
            val indexes = result.dimensions.indices.map { k ->
                val fresh = mapper.createArrayNode()
                val list = members[k]
                val idx = IntArray(block.size) { i ->
                    val m = block[i].members[k]
                    list.getOrPut(m) { fresh.add(m); list.size }
                }
                if (fresh.size() > 0) head.add(k + 1).add(fresh)
                idx
            }
            writeSized(out, mapper.writeValueAsBytes(head))
            result.measures.forEachIndexed { j, m ->
                val values = mapper.createArrayNode()
                block.forEach { values.add(StubStore.valueNode(it.values[j], m.dataType)) }
                writeSized(out, mapper.writeValueAsBytes(values))
            }
            indexes.forEach { writeSized(out, runLength(it)) }
        }
        out.close()
    }

    private fun writeSized(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.writeInt((bytes.size + 1) * HASH_MULTIPLE)
        out.write(bytes)
    }

    /** Groups of up to 127 values: a header byte n, then n unsigned 7-bit varints. */
    fun runLength(values: IntArray): ByteArray {
        val out = ByteArrayOutputStream()
        var start = 0
        while (start < values.size) {
            val n = minOf(127, values.size - start)
            out.write(n)
            for (i in start until start + n) {
                var v = values[i]
                while (v and 0x7F.inv() != 0) {
                    out.write((v and 0x7F) or 0x80)
                    v = v ushr 7
                }
                out.write(v)
            }
            start += n
        }
        return out.toByteArray()
    }
}
