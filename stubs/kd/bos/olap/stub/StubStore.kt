// Test stand-in for the OLAP server (NOT the real server): the in-memory cubes and the commands on
// them, shared by the HTTP and TCP front ends of OlapStubServer.
package kd.bos.olap.stub

import com.fasterxml.jackson.core.StreamWriteFeature
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.DecimalNode
import com.fasterxml.jackson.databind.node.LongNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.TextNode
import java.math.BigDecimal

/** An error reported to the client as an ExceptionInfo `{"errorMsg":...}`. */
class StubException(message: String) : RuntimeException(message)

internal val mapper: ObjectMapper = JsonMapper.builder()
    .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
    .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false)
    .build()

internal fun errorJson(message: String?): String = mapper.writeValueAsString(mapOf("errorMsg" to (message ?: "error")))

internal fun JsonNode?.text(field: String): String {
    val v = this?.get(field)
    return if (v == null || v.isNull) "" else v.asText()
}

internal fun JsonNode?.strings(field: String): List<String> =
    this?.get(field)?.takeIf { it.isArray }?.map { it.asText() } ?: emptyList()

internal fun JsonNode?.list(field: String): List<JsonNode> =
    this?.get(field)?.takeIf { it.isArray }?.toList() ?: emptyList()

/** The cube a request works on, and the sandbox it runs in (null = none). */
class Scope(val cubeName: String, sandbox: String?) {
    val sandbox: String? = sandbox?.takeIf { it.isNotEmpty() }
}

class Column(val name: String, val dataType: String)

class Row(val values: List<Any?>, val members: List<String>)

/** A query answer: its command type, the reply's columns and rows (measure values, then members). */
class QueryResult(val type: String, val dimensions: List<Column>, val measures: List<Column>, val rows: List<Row>)

class Cube(val name: String) {
    val dimensions = LinkedHashMap<String, LinkedHashSet<String>>()
    val measures = LinkedHashMap<String, String>()

    /** Coordinate (every dimension -> member, "" when not given) -> measure -> value. */
    var cells = LinkedHashMap<Map<String, String>, MutableMap<String, Any>>()

    fun dimension(dim: String): LinkedHashSet<String> =
        dimensions[dim] ?: throw StubException("dimension not found: $dim (cube $name)")

    fun measureType(measure: String): String =
        measures[measure] ?: throw StubException("measure not found: $measure (cube $name)")

    fun copy(): Cube {
        val c = Cube(name)
        dimensions.forEach { (d, members) -> c.dimensions[d] = LinkedHashSet(members) }
        c.measures.putAll(measures)
        cells.forEach { (coord, values) -> c.cells[coord] = HashMap(values) }
        return c
    }

    /** Rebuilds every coordinate after a dimension was added or dropped (colliding cells: the later wins). */
    fun rekey() {
        val old = cells
        cells = LinkedHashMap()
        old.forEach { (coord, values) -> cells[dimensions.keys.associateWith { coord[it] ?: "" }] = values }
    }
}

class StubStore(private val readySlaves: () -> List<String>) {
    private val cubes = LinkedHashMap<String, Cube>()
    private val sandboxes = HashMap<String, Cube>()

    /** For tests: the names of the sandboxes now kept. */
    fun sandboxNames(): Set<String> = synchronized(this) { sandboxes.keys.toSet() }

    private fun find(name: String, sandbox: String?): Cube? {
        if (sandbox != null) {
            val copy = sandboxes[sandbox] ?: throw StubException("sandbox not found: $sandbox")
            if (copy.name == name) return copy
        }
        return cubes[name]
    }

    private fun cube(name: String, sandbox: String?): Cube =
        find(name, sandbox) ?: throw StubException("cube not found: $name")

    private fun checkType(cmd: JsonNode, vararg types: String): String {
        val type = cmd.text("type")
        if (type !in types) throw StubException("unsupported command: '$type', expected one of ${types.joinToString()}")
        return type
    }

    // ---- metadata ----

    fun metadata(cmd: JsonNode, scope: Scope): Unit = synchronized(this) {
        checkType(cmd, "updateMetadata.v1")
        val create = when (val action = cmd.text("action")) {
            "create" -> true
            "drop" -> false
            else -> throw StubException("unsupported action: $action")
        }
        val name = cmd.text("name")
        val owner = cmd.text("ownerUniqueName")
        val items = cmd.list("items").map { it.text("name") }.filter { it.isNotEmpty() }
        when (val type = cmd.text("metadataType")) {
            "Cube" -> if (create) {
                if (name.isEmpty() || cubes.containsKey(name)) throw StubException("cube already exists or has no name: '$name'")
                cubes[name] = Cube(name)
            } else {
                cubes.remove(name) ?: throw StubException("cube not found: $name")
            }
            "Dimension" -> {
                val cube = cube(owner.ifEmpty { scope.cubeName }, scope.sandbox)
                if (create) {
                    if (name.isEmpty() || cube.dimensions.containsKey(name)) throw StubException("dimension already exists or has no name: '$name'")
                    cube.dimensions[name] = LinkedHashSet(items)
                } else {
                    cube.dimension(name)
                    cube.dimensions.remove(name)
                }
                cube.rekey()
            }
            "Measure" -> {
                val cube = cube(owner.ifEmpty { scope.cubeName }, scope.sandbox)
                if (create) {
                    if (name.isEmpty() || cube.measures.containsKey(name)) throw StubException("measure already exists or has no name: '$name'")
                    val dataType = cmd.get("properties").text("dataType").ifEmpty { "object" }
                    if (dataType !in DATA_TYPES) throw StubException("unsupported dataType: $dataType")
                    cube.measures[name] = dataType
                } else {
                    cube.measureType(name)
                    cube.measures.remove(name)
                    cube.cells.values.forEach { it.remove(name) }
                }
            }
            "Member" -> {
                val cube = cube(scope.cubeName, scope.sandbox)
                val members = cube.dimension(owner)
                val names = if (name.isEmpty()) items else items + name
                if (create) {
                    members.addAll(names)
                } else {
                    names.forEach { if (it !in members) throw StubException("member not found: $it (dimension $owner)") }
                    members.removeAll(names.toSet())
                    cube.cells.keys.removeIf { it[owner] in names }
                }
            }
            "Sandbox" -> if (create) {
                if (name.isEmpty() || sandboxes.containsKey(name)) throw StubException("sandbox already exists or has no name: '$name'")
                sandboxes[name] = cube(owner.ifEmpty { scope.cubeName }, null).copy()
            } else {
                sandboxes.remove(name)
            }
            else -> throw StubException("unsupported metadataType: $type")
        }
    }

    // ---- save ----

    /** Checks a save and, when [apply], writes it; nothing is written when any row is bad. */
    fun save(cmd: JsonNode, rows: List<JsonNode>, scope: Scope, apply: Boolean = true): Unit = synchronized(this) {
        checkType(cmd, "save.v1", "save.v2", "save.v3")
        val cube = cube(scope.cubeName, scope.sandbox)
        val dims = cmd.strings("dimensions")
        val measures = cmd.strings("measures")
        dims.forEach { cube.dimension(it) }
        val types = measures.map { cube.measureType(it) }
        val fixedDims = cmd.list("fixedDimensions").map { it.text("name") to it.text("value") }
        val fixedMeasures = cmd.list("fixedMeasures").map {
            val m = it.text("name")
            m to convert(it.get("value"), cube.measureType(m), m)
        }

        fun member(dim: String, member: String): String {
            if (member.isNotEmpty() && member !in cube.dimension(dim))
                throw StubException("member not found: $member (dimension $dim)")
            return member
        }

        val writes = rows.map { row ->
            if (!row.isArray || row.size() != dims.size + measures.size)
                throw StubException("bad row, expected ${dims.size + measures.size} values: $row")
            val coord = HashMap<String, String>()
            cube.dimensions.keys.forEach { coord[it] = "" }
            dims.forEachIndexed { i, d -> coord[d] = member(d, if (row[i].isNull) "" else row[i].asText()) }
            fixedDims.forEach { (d, m) -> coord[d] = member(d, m) }
            val values = LinkedHashMap<String, Any?>()
            measures.forEachIndexed { i, m -> values[m] = convert(row[dims.size + i], types[i], m) }
            fixedMeasures.forEach { (m, v) -> values[m] = v }
            coord to values
        }
        if (apply) writes.forEach { (coord, values) -> setValues(cube.cells.getOrPut(coord) { HashMap() }, values) }
    }

    private fun setValues(cell: MutableMap<String, Any>, values: Map<String, Any?>) =
        values.forEach { (m, v) -> if (v == null) cell.remove(m) else cell[m] = v }

    // ---- query ----

    fun query(cmd: JsonNode, scope: Scope): QueryResult = synchronized(this) {
        val type = checkType(cmd, "select.v1", "select.v3", "distinctSelect.v1", "distinctSelect.v2")
        val distinct = type.startsWith("distinct")
        val cube = cube(scope.cubeName, scope.sandbox)
        val dims = cmd.strings("dimensions")
        dims.forEach { cube.dimension(it) }
        val withCount = distinct && cmd.get("includeDistinctCount")?.asBoolean() == true
        val measures = when {
            withCount -> listOf(Column("count", "int64"))
            distinct -> emptyList()
            else -> cmd.strings("measures").map { Column(it, cube.measureType(it)) }
        }
        val match = matcher(cube, cmd)

        val groups = LinkedHashMap<List<String>, Array<Any?>>()
        for ((coord, values) in cube.cells) {
            if (!match(coord)) continue
            val acc = groups.getOrPut(dims.map { coord[it] ?: "" }) { arrayOfNulls(measures.size) }
            if (withCount) acc[0] = (acc[0] as Long? ?: 0L) + 1
            else measures.forEachIndexed { i, m -> acc[i] = add(acc[i], values[m.name]) }
        }
        var rows = groups.map { (key, acc) -> Row(acc.toList(), key) }
        if (!distinct && measures.isNotEmpty() && cmd.get("excludeNull")?.asBoolean() == true)
            rows = rows.filter { row -> row.values.any { it != null } }

        val orderBy = cmd.list("orderBy")
        if (orderBy.isNotEmpty()) {
            val comparators = orderBy.map { item ->
                val name = item.text("name")
                val mi = measures.indexOfFirst { it.name == name }
                val di = dims.indexOf(name)
                val c: Comparator<Row> = when {
                    mi >= 0 -> Comparator { a, b -> compareValues(a.values[mi], b.values[mi]) }
                    di >= 0 -> Comparator { a, b -> a.members[di].compareTo(b.members[di]) }
                    else -> throw StubException("orderBy column not selected: $name")
                }
                if (item.text("type").equals("desc", true)) c.reversed() else c
            }
            rows = rows.sortedWith(comparators.reduce { a, b -> a.then(b) })
        }
        val top = cmd.get("top")?.asInt() ?: 0
        if (top > 0) rows = rows.take(top) else if (top < 0) rows = rows.takeLast(-top)
        QueryResult(type, dims.map { Column(it, "string") }, measures, rows)
    }

    /** A cell matches when every filter item matches and (no OrFilter or any of its groups matches). */
    private fun matcher(cube: Cube, cmd: JsonNode): (Map<String, String>) -> Boolean {
        val and = filterItems(cube, cmd.list("filter"))
        val or = cmd.get("OrFilter").list("orFilters").map { filterItems(cube, it.list("andFilters")) }
        return { coord -> and.all { it(coord) } && (or.isEmpty() || or.any { group -> group.all { it(coord) } }) }
    }

    private fun filterItems(cube: Cube, items: List<JsonNode>): List<(Map<String, String>) -> Boolean> =
        items.map { item ->
            val dim = item.text("name")
            cube.dimension(dim)
            val tests = item.strings("values").map { memberTest(it) }
            val f: (Map<String, String>) -> Boolean = { coord -> val m = coord[dim] ?: ""; tests.any { it(m) } }
            f
        }

    /** A plain member name, or a function in backticks: `allMember()`, `excludeMember(`a`,`b`)`. */
    private fun memberTest(value: String): (String) -> Boolean {
        if (!value.startsWith("`")) return { it == value }
        val body = value.removeSurrounding("`")
        val args = Regex("`([^`]*)`").findAll(body.substringAfter("(", "")).map { it.groupValues[1] }.toSet()
        return when (val fn = body.substringBefore("(").trim()) {
            "allMember" -> { _ -> true }
            "excludeMember" -> { m -> m !in args }
            else -> throw StubException("unsupported function in filter: $fn")
        }
    }

    // ---- computing, function, batch ----

    fun compute(cmd: JsonNode, scope: Scope): Unit = synchronized(this) {
        checkType(cmd, "computing.v1")
        val cube = cube(scope.cubeName, scope.sandbox)
        cmd.text("mainDimName").takeIf { it.isNotEmpty() }?.let { cube.dimension(it) }
        cmd.text("mainMeaName").takeIf { it.isNotEmpty() }?.let { cube.measureType(it) }
        val match = matcher(cube, cmd)
        val fixed = cmd.list("fixedMeasures").associate {
            val m = it.text("name")
            m to convert(it.get("value"), cube.measureType(m), m)
        }
        cube.cells.forEach { (coord, values) -> if (match(coord)) setValues(values, fixed) }
    }

    fun function(cmd: JsonNode): Map<String, String> {
        checkType(cmd, "function.v1")
        return when (val name = cmd.text("name")) {
            "getReadySlaves" -> mapOf("slaves" to mapper.writeValueAsString(readySlaves()))
            else -> throw StubException("function not found: $name")
        }
    }

    fun batch(cmd: JsonNode, scope: Scope): Unit = synchronized(this) {
        checkType(cmd, "batch.v1")
        for (c in cmd.list("commands")) {
            when (val type = c.text("type")) {
                "updateMetadata.v1" -> metadata(c, scope)
                "computing.v1" -> compute(c, scope)
                "function.v1" -> function(c)
                else -> throw StubException("unsupported command in batch: $type")
            }
        }
    }

    // ---- backup / recovery ----

    /** The dump: {"stubBackup":1,"cube":..,"dimensions":{d:[members]},"measures":{m:type},"cells":[{"coordinate":{..},"values":{..}}]}. */
    fun backup(cmd: JsonNode?, scope: Scope): ByteArray = synchronized(this) {
        if (cmd != null) checkType(cmd, "backup.v1")
        val cube = cube(scope.cubeName, scope.sandbox)
        val root = mapper.createObjectNode().put("stubBackup", 1).put("cube", cube.name)
        val dims = root.putObject("dimensions")
        cube.dimensions.forEach { (d, members) -> members.fold(dims.putArray(d)) { a, m -> a.add(m) } }
        val measures = root.putObject("measures")
        cube.measures.forEach { (m, t) -> measures.put(m, t) }
        val cells = root.putArray("cells")
        cube.cells.forEach { (coord, values) ->
            val cell = cells.addObject()
            val c = cell.putObject("coordinate")
            coord.forEach { (d, m) -> c.put(d, m) }
            val v = cell.putObject("values")
            values.forEach { (m, value) -> v.set<JsonNode>(m, rawNode(value)) }
        }
        mapper.writeValueAsBytes(root)
    }

    fun recovery(bytes: ByteArray, scope: Scope): Unit = synchronized(this) {
        val root = try {
            mapper.readTree(bytes)
        } catch (e: Exception) {
            throw StubException("bad backup data: ${e.message}")
        }
        if (root == null || root.get("stubBackup") == null || root.text("cube").isEmpty())
            throw StubException("bad backup data")
        val cube = Cube(root.text("cube"))
        root.get("dimensions")?.fields()?.forEach { (d, members) -> cube.dimensions[d] = LinkedHashSet(members.map { it.asText() }) }
        root.get("measures")?.fields()?.forEach { (m, t) -> cube.measures[m] = t.asText() }
        root.list("cells").forEach { cell ->
            val coord = cube.dimensions.keys.associateWith { cell.get("coordinate").text(it) }
            val values = HashMap<String, Any>()
            cell.get("values")?.fields()?.forEach { (m, v) -> convert(v, cube.measureType(m), m)?.let { values[m] = it } }
            cube.cells[coord] = values
        }
        val copy = scope.sandbox?.let { sandboxes[it] }
        if (copy != null && copy.name == cube.name) sandboxes[scope.sandbox] = cube else cubes[cube.name] = cube
    }

    companion object {
        val DATA_TYPES = setOf("decimal", "int32", "int64", "string", "object", "bigDecimal")

        /** Stored form: BigDecimal (decimal, bigDecimal, numbers of string/object), Long (int32/int64), String, Boolean, or the JsonNode. */
        fun convert(node: JsonNode?, type: String, measure: String): Any? {
            if (node == null || node.isNull || node.isMissingNode) return null
            fun bad(): Nothing = throw StubException("bad value for measure $measure ($type): $node")
            return when (type) {
                "decimal", "bigDecimal" -> when {
                    node.isNumber -> node.decimalValue()
                    node.isTextual -> node.asText().toBigDecimalOrNull() ?: bad()
                    else -> bad()
                }
                "int32", "int64" -> when {
                    node.isIntegralNumber -> node.longValue()
                    node.isNumber -> try { node.decimalValue().longValueExact() } catch (e: ArithmeticException) { bad() }
                    node.isTextual -> node.asText().toLongOrNull() ?: bad()
                    else -> bad()
                }
                else -> when {
                    node.isNumber -> node.decimalValue()
                    node.isTextual -> node.asText()
                    node.isBoolean -> node.booleanValue()
                    else -> node
                }
            }
        }

        /** Sums numbers; for anything else the later value wins. */
        fun add(a: Any?, b: Any?): Any? = when {
            a == null -> b
            b == null -> a
            a is Long && b is Long -> a + b
            a is Number && b is Number -> big(a).add(big(b))
            else -> b
        }

        private fun big(n: Number): BigDecimal = if (n is BigDecimal) n else BigDecimal(n.toString())

        fun compareValues(a: Any?, b: Any?): Int = when {
            a == null && b == null -> 0
            a == null -> -1
            b == null -> 1
            a is Number && b is Number -> big(a).compareTo(big(b))
            else -> a.toString().compareTo(b.toString())
        }

        fun rawNode(v: Any?): JsonNode = when (v) {
            null -> NullNode.instance
            is Long -> LongNode.valueOf(v)
            is BigDecimal -> DecimalNode.valueOf(v)
            is Boolean -> BooleanNode.valueOf(v)
            is String -> TextNode.valueOf(v)
            is JsonNode -> v
            else -> TextNode.valueOf(v.toString())
        }

        /** A reply value: string measures always as JSON text (or null). */
        fun valueNode(v: Any?, type: String): JsonNode = when {
            v == null || type != "string" || v is String -> rawNode(v)
            v is BigDecimal -> TextNode.valueOf(v.toPlainString())
            else -> TextNode.valueOf(v.toString())
        }
    }
}
