/*
 * Checks client-side command rules that need no server. These are connection-string parsing, the
 * minimum server version each command works out from the options set on it, reading command JSON
 * back through OlapCommand's text constructor, and copyAndConvert's prefixing of measure names.
 * Minimum versions start at 5.0, each option can raise them, and the highest option wins. The lazy
 * connection is used only to turn text into commands; no test here opens it.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandRulesTest {

    private fun v(major: Int, minor: Int) = Version(major, minor)

    @Test
    fun connectionStringParsing() {
        // Spaces around keys and values are trimmed, "data source" is read as the key datasource,
        // and the empty trailing segment is ignored. "timeout" is read as connectTimeout.
        val b = OlapConnectionStringBuilder(" provider = kingdee.olap.shrek ;data source=http://h:1/x; timeout=30 ;")
        assertEquals("kingdee.olap.shrek", b.provider)
        assertEquals("http://h:1/x", b["datasource"])
        assertEquals(30, b.connectTimeout)
        assertFalse(b.permitSlaveRead)
        // Rebuilding the text from the builder and parsing it again must give the same entries.
        assertEquals(HashMap(b), HashMap(OlapConnectionStringBuilder(b.connectionString)))

        b.connectTimeout = 5
        assertEquals(5, b.connectTimeout)

        // Assigning connectionString parses the text again. An empty value, as in "provider=",
        // leaves the key absent.
        b.connectionString = "provider="
        assertFalse(b.contains("provider"))
        b.connectionString = "permitSlaveRead=true"
        assertTrue(b.permitSlaveRead)

        // A segment without '=' makes parsing throw.
        assertThrows(RuntimeException::class.java) { OlapConnectionStringBuilder("provider=x;novalue") }
    }

    @Test
    fun baseCommandVersionDependsOnExtProperties() {
        val cmd = SelectCommandInfo()
        // A bare select needs 5.0. Any extProperties raise that to 6.2, with X10.5 as the X
        // version.
        assertEquals(v(5, 0), cmd.getMinServerVersion())
        cmd.extProperties = mapOf("k" to "v")
        assertEquals(v(6, 2), cmd.getMinServerVersion())
        assertEquals("X10.5", cmd.getMinServerXVersion().toString())
    }

    @Test
    fun selectOptionsRaiseMinServerVersion() {
        // Each case gets a fresh command, so options from one case never add up with another's.
        fun check(expected: Version, setup: (SelectCommandInfo) -> Unit) {
            val cmd = SelectCommandInfo()
            setup(cmd)
            assertEquals(expected, cmd.getMinServerVersion())
        }
        // Setting excludeDynamicCalcResult to false keeps 5.0, while setting
        // includeDynamicMemberWhenNullFilter to false raises it to 5.4.
        check(v(5, 0)) { it.excludeDynamicCalcResult = false }
        check(v(5, 4)) { it.includeDynamicMemberWhenNullFilter = false }
        check(v(8, 3)) { it.excludeNull = true }
        check(v(9, 16)) { it.orderBy }
        check(v(9, 16)) { it.measureFilter = "m > 1" }
        // An or-filter needs 10.4, and a custom function needs 9.25.
        check(v(10, 4)) { it.addOrFilter(AndDimensionFilterItemCollection.create().addFilter("d", "a")) }
        check(v(9, 25)) { it.addCustomFunction("d", AllMember.create()) }
        check(v(5, 0)) { it.addOrderByItem() }
        // Options combine: the highest wins.
        val all = SelectCommandInfo().addOrderByItem(OrderByItem("m", "asc"))
        all.excludeNull = true
        assertEquals(v(9, 16), all.getMinServerVersion())
    }

    @Test
    fun distinctSelectVersions() {
        // excludeNull is always set on distinct selects, so 8.3 is their floor and measures (8.2) do not show.
        val d = DistinctSelectCommandInfo()
        assertTrue(d.excludeNull)
        assertEquals(v(8, 3), d.getMinServerVersion())
        d.addMeasures("m")
        assertEquals(v(8, 3), d.getMinServerVersion())
        // Distinct count raises the version to 9.17. Turning it off drops back to 8.3, which shows
        // the version is worked out from the current options each time.
        d.setIncludeDistinctCount(true)
        assertEquals(v(9, 17), d.getMinServerVersion())
        d.setIncludeDistinctCount(false)
        assertEquals(v(8, 3), d.getMinServerVersion())

        // The standard distinct select starts at 10.4, and turning on distinct count leaves it
        // there.
        val s = StandardDistinctSelectCommandInfo()
        assertEquals(v(10, 4), s.getMinServerVersion())
        s.setIncludeDistinctCount(true)
        assertEquals(v(10, 4), s.getMinServerVersion())
    }

    @Test
    fun computingVersions() {
        // Each step raises the version further: setSerial(false) gives 9.1, a fixed measure gives
        // 9.5, and setFullComputeMode(false) gives 10.4. The X version comes out as an XVersion
        // equal to 10.5.
        val c = ComputingCommandInfo("d", "m")
        assertEquals(v(5, 0), c.getMinServerVersion())
        c.setSerial(false)
        assertEquals(v(9, 1), c.getMinServerVersion())
        c.addFixedMeasure("f", 1)
        assertEquals(v(9, 5), c.getMinServerVersion())
        c.setFullComputeMode(false)
        assertEquals(v(10, 4), c.getMinServerVersion())
        val x = c.getMinServerXVersion()
        assertTrue(x is XVersion)
        assertEquals(v(10, 5), x)
        // A fixed measure with an empty name is rejected.
        assertThrows(IllegalArgumentException::class.java) { c.addFixedMeasure("", 1) }
    }

    @Test
    fun metadataVersions() {
        val m = MetadataCommandInfo()
        assertEquals(v(5, 0), m.getMinServerVersion())

        val rule = MetadataCommandInfo()
        // A valid-data rule needs 7.0, and the int64 data type needs 9.5.
        rule.addValidDataRule("r", DefaultValidSetItem("s"))
        assertEquals(v(7, 0), rule.getMinServerVersion())

        val int64 = MetadataCommandInfo()
        int64.dataType = OlapDataTypes.int64
        assertEquals(v(9, 5), int64.getMinServerVersion())

        val shield = MetadataCommandInfo()
        // With a measure aggregation shield rule, the plain version throws. Only the X version
        // answers, with X10.5.
        shield.measureAggShieldRule = "rule"
        assertThrows(RuntimeException::class.java) { shield.getMinServerVersion() }
        val x = shield.getMinServerXVersion()
        assertTrue(x is XVersion)
        assertEquals(v(10, 5), x)
    }

    /**
     * The connection is created on first use. The tests only build commands from text with it and
     * never open it.
     */
    private val connection by lazy {
        OlapConnection("provider=kingdee.olap.shrek;datasource=http://127.0.0.1:1/bos-olap-webserver/services/httpolap;initialcatalog=c")
    }

    @Test
    fun selectCommandRoundTripsThroughCommandText() {
        val src = SelectCommandInfo().addDims("d1", "d2").addMeasures("m1").addFilter("d1", "a", "b")
            .addOrderByItem(OrderByItem("m1", "desc"))
        src.Top = 7
        // toString writes the command as JSON, tagged with the type "select.v3".
        val json = src.toString()
        assertTrue(json.contains("\"type\":\"select.v3\""), json)

        // Passing text to OlapCommand parses it, and the exact class is chosen by the JSON type.
        val read = OlapCommand(connection, json).command
        assertSame(SelectCommandInfo::class.java, read.javaClass)
        read as SelectCommandInfo
        assertEquals(listOf("d1", "d2"), read.dimensions)
        assertEquals(listOf("m1"), read.measures)
        assertEquals(listOf("d1"), read.Filter.map { it.name })
        assertEquals(listOf("a", "b"), read.Filter[0].values)
        assertEquals(7, read.Top)
        assertEquals(listOf("m1" to "desc"), read.orderBy.map { it.name to it.type })
        // The read-back command must need the same minimum version, which shows its options
        // survived the round trip.
        assertEquals(src.getMinServerVersion(), read.getMinServerVersion())
    }

    @Test
    fun commandTextTypePicksSubclass() {
        // "distinctSelect.v1" gives DistinctSelectCommandInfo, and "save.v2" gives
        // SaveCommandInfoV2 with its measures read back.
        assertSame(DistinctSelectCommandInfo::class.java,
            OlapCommand(connection, """{"type":"distinctSelect.v1","dimensions":["d"]}""").command.javaClass)
        val save = OlapCommand(connection, """{"type":"save.v2","dimensions":["d"],"measures":["m"],"fixedDimensions":[]}""").command
        assertSame(SaveCommandInfoV2::class.java, save.javaClass)
        assertEquals(listOf("m"), (save as SaveCommandInfoV2).measures)
    }

    @Test
    fun metadataCommandRoundTripsMembersAndProperties() {
        val src = MetadataCommandInfo()
        src.metadataType = MetadataTypes.Member
        src.ownerUniqueName = "cube"
        src.addMembers("a", "b")
        src.items[0].properties["p"] = "1"
        src.defaultMemberName = "a"

        val read = OlapCommand(connection, src.toString()).command as MetadataCommandInfo
        assertEquals(MetadataTypes.Member, read.metadataType)
        assertEquals("cube", read.ownerUniqueName)
        assertEquals(listOf("a", "b"), read.items.map { it.name })
        // Since metadataType is Member, every item is read back as a MemberMetadataItem that keeps
        // its properties.
        assertTrue(read.items.all { it is MemberMetadataItem })
        assertEquals("1", read.items[0].properties["p"])
        assertEquals("a", read.defaultMemberName)
    }

    @Test
    fun selectCopyAndConvertPrefixesMeasures() {
        val src = SelectCommandInfo().addDims("d").addMeasures("Amount", "Qty")
            .addOrderByItem(OrderByItem("Qty", "asc"))
        src.measureFilter = "Amount > 1"
        // With "sb", copyAndConvert puts "sb_" before each measure name in measures, measureFilter
        // and orderBy. It leaves dimensions as they are.
        val copy = src.copyAndConvert("sb")

        assertEquals(listOf("sb_Amount", "sb_Qty"), copy.measures)
        assertEquals("sb_Amount > 1", copy.measureFilter)
        assertEquals(listOf("sb_Qty"), copy.orderBy.map { it.name })
        assertEquals(listOf("d"), copy.dimensions)
        // The source keeps its measures, filter and order after the copy, so the copy does not
        // share these parts with it.
        assertEquals(listOf("Amount", "Qty"), src.measures)
        assertEquals("Amount > 1", src.measureFilter)
        assertEquals(listOf("Qty"), src.orderBy.map { it.name })

        // A measure name inside another one is prefixed once.
        val nested = SelectCommandInfo().addMeasures("Amount", "Amount2", "TotalAmount")
            .addOrderByItem(OrderByItem("Amount2", "desc"))
        nested.measureFilter = "Amount2 > Amount and TotalAmount > 0"
        val nestedCopy = nested.copyAndConvert("sb")
        // Only whole measure names are prefixed. Amount inside Amount2 or TotalAmount does not get
        // a second "sb_".
        assertEquals("sb_Amount2 > sb_Amount and sb_TotalAmount > 0", nestedCopy.measureFilter)
        assertEquals(listOf("sb_Amount2"), nestedCopy.orderBy.map { it.name })

        // The copy keeps the subclass of the source.
        val distinct = DistinctSelectCommandInfo().addMeasures("m").copyAndConvert("sb")
        assertSame(DistinctSelectCommandInfo::class.java, distinct.javaClass)
    }

    @Test
    fun computingCopyAndConvertPrefixesMeasures() {
        val src = ComputingCommandInfo("d", "main").addFixedMeasure("f", 2)
        val copy = src.copyAndConvert("sb")
        // The main measure and the fixed measures are prefixed. The dimension and the fixed value
        // 2 stay as they are, and the source is left untouched.
        assertEquals("sb_main", copy.mainMeaName)
        assertEquals("d", copy.mainDimName)
        assertEquals(listOf("sb_f"), copy.fixedMeasures.map { it.name })
        assertEquals(2, copy.fixedMeasures[0].value)
        assertEquals("main", src.mainMeaName)
        assertEquals(listOf("f"), src.fixedMeasures.map { it.name })

        val noFixed = ComputingCommandInfo("d", "m")
        // Copying a command with no fixed measures adds no options to it, so it still needs only
        // 5.0.
        noFixed.copyAndConvert("sb")
        assertEquals(v(5, 0), noFixed.getMinServerVersion())
    }
}
