/*
 * Checks the shared helper rules: how Version is parsed and ordered, how max and ifThen only ever
 * raise a version, how PropertyBag handles key case and key names, and how Paths guards file
 * names. Each test builds its own objects, so nothing is shared between tests.
 */
package kd.bos.olap.common

import java.io.File
import kd.bos.olap.backup.DirectFile
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.XVersion.Companion.ifThen
import kd.bos.olap.common.XVersion.Companion.ifThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommonRulesTest {

    @Test
    fun createVersionParsesMajorMinorWithOptionalXPrefix() {
        // "10.5" gives major 10 and minor 5, as a plain Version rather than an XVersion.
        val plain = Version.createVersion("10.5")
        assertEquals(10, plain.majorVersion)
        assertEquals(5, plain.minorVersion)
        assertFalse(plain is XVersion)

        // The X prefix gives an XVersion that prints with its X. It still equals the plain
        // Version(10, 5).
        val x = Version.createVersion("X10.5")
        assertTrue(x is XVersion)
        assertEquals("X10.5", x.toString())
        assertEquals(Version(10, 5), x)

        // Anything after major.minor is ignored, so "12.3.x" reads as 12.3.
        val withRest = Version.createVersion("12.3.x")
        assertEquals(Version(12, 3), withRest)

        // A letter stuck to the minor part, or a leading letter other than X, makes parsing throw.
        assertThrows(RuntimeException::class.java) { Version.createVersion("1.2a") }
        assertThrows(RuntimeException::class.java) { Version.createVersion("a1.2") }
    }

    @Test
    fun versionsOrderByMajorThenMinor() {
        // Majors are compared first: 9.16 is below 10.1 even though 16 > 1.
        assertTrue(Version(9, 16) < Version(10, 1))
        assertTrue(Version(10, 4) > Version(10, 3))
    }

    @Test
    fun maxAndIfThenOnlyRaise() {
        val low = Version(5, 0)
        val high = Version(9, 5)
        // max returns one of its own arguments (assertSame), skips a null side, and gives null
        // only when both sides are null.
        assertSame(high, Version.max(null, high))
        assertSame(low, Version.max(low, null))
        assertNull(Version.max(null, null))
        assertSame(high, Version.max(low, high))
        assertSame(high, Version.max(high, low))

        // ifThen(true, v) returns the higher of the receiver and v, so it never lowers high.
        // ifThen(false, v) returns the receiver unchanged.
        assertSame(high, low.ifThen(true, high))
        assertSame(high, high.ifThen(true, low))
        assertSame(low, low.ifThen(false, high))
        assertSame(high, (null as Version?).ifThen(true, high))

        val x = XVersion(10, 3)
        assertSame(x, (null as XVersion?).ifThen(true, x))
        // On a null receiver, a false condition keeps null. ifThrow with false does not throw.
        assertNull((null as XVersion?).ifThen(false, x))
        assertNull((null as XVersion?).ifThrow(false, RuntimeException()))
    }

    @Test
    fun propertyBagLookupIsCaseInsensitiveButContainsKeyIsExact() {
        val bag = PropertyBag()
        bag["Name"] = "v"
        // Lookup ignores case. A missing key gives "" through get and null through getValueOrNull.
        assertEquals("v", bag["name"])
        assertEquals("", bag["missing"])
        assertEquals("v", bag.getValueOrNull("NAME"))
        assertNull(bag.getValueOrNull("missing"))
        // containsKey matches the exact spelling, while contains ignores case.
        assertTrue(bag.containsKey("Name"))
        assertFalse(bag.containsKey("name"))
        assertTrue(bag.contains("nAmE"))
        assertFalse(bag.contains("other"))

        // ImmutablePropertyBag is a live view over the same rules.
        val view = ImmutablePropertyBag(mapOf("Key" to "x"))
        assertEquals("x", view["KEY"])
        assertNull(view.getValueOrNull("nokey"))
    }

    @Test
    fun propertyBagSetReplacesKeyDifferingInCaseAndRemoveIgnoresCase() {
        val bag = PropertyBag()
        bag["Name"] = "1"
        // Setting a key that differs only in case replaces the entry and keeps the new spelling,
        // so the only key left is "NAME".
        bag["NAME"] = "2"
        assertEquals(setOf("NAME"), bag.keys)
        assertEquals("2", bag["name"])

        // remove ignores case. It returns true while the entry exists and false once it is gone.
        assertTrue(bag.remove("name"))
        assertTrue(bag.isEmpty())
        assertFalse(bag.remove("name"))
    }

    @Test
    fun propertyBagRejectsInvalidNames() {
        val bag = PropertyBag()
        // Empty names and names with '-' or a space are rejected. Letters, digits and '_' are
        // accepted, as "a_B9" shows.
        for (bad in listOf("", "a-b", "a b")) {
            assertThrows(IllegalArgumentException::class.java, { bag[bad] = "v" }, bad)
        }
        bag["a_B9"] = "ok"
        assertEquals("ok", bag["a_B9"])
    }

    @Test
    fun pathsRejectParentDirectoryAndUnsafeNames() {
        // A ".." segment is rejected even inside the first argument.
        assertThrows(RuntimeException::class.java) { Paths.get("/tmp/../etc") }
        // A second part holding a separator, a drive colon, a leading '~' or ".." is rejected.
        for (bad in listOf("a/b", "a\\b", "c:", "~x", "..")) {
            assertThrows(RuntimeException::class.java, { Paths.get("/tmp", bad) }, bad)
        }
        // A valid name gives the same path as java.nio.file.Paths.get.
        assertEquals(java.nio.file.Paths.get("/tmp", "a.bak"), Paths.get("/tmp", "a.bak"))
    }

    @Test
    fun fileNameFromHeaderIsAppendedToDirectory() {
        val dir = System.getProperty("java.io.tmpdir")
        val target = DirectFile(dir)
        // The filename from the header is appended to the DirectFile's directory, and this updates
        // its url.
        Paths.processFileNameFromHeader(target, "attachment;filename=a.bak")
        assertEquals(File(dir, "a.bak").path, target.url)

        assertThrows(RuntimeException::class.java) {
            // A header filename containing ".." is rejected, so it cannot leave the directory.
            Paths.processFileNameFromHeader(DirectFile(dir), "attachment;filename=../a.bak")
        }
    }
}
