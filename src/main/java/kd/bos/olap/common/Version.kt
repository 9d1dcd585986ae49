/*
 * Represents a two-part major.minor version that orders and compares by those numbers alone, while
 * remembering the text it was parsed from for display. createVersion parses text into a Version
 * or, for an 'X' prefix, an XVersion. currentVersion is resolved once, when the companion is first
 * used, from the jar manifest or a version.gradle file, and stays null when neither yields a
 * version. max, ifThen and ifThrow let callers fold conditions into a running nullable version.
 */
package kd.bos.olap.common

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.URLDecoder
import java.util.regex.Pattern
import kd.bos.olap.util.Res

open class Version :Comparable<Version> {
    val majorVersion:Int
    val minorVersion:Int
    /**
     * Holds the parsed source text; it is null for versions built from numbers, in which case
     * stringValue prints "major.minor".
     */
    private val _stringValue:String?
    
    open val stringValue: String
        get() = _stringValue ?: "$majorVersion.$minorVersion"
    
    private constructor(major: Int, minor: Int, value: String?)
    {
        majorVersion = major
        minorVersion = minor
        _stringValue = value
    }
    
    constructor(majorVersion:Int, minorVersion:Int) : this(majorVersion, minorVersion, null)
    
    override fun compareTo(other: Version): Int
    {
        return if(majorVersion > other.majorVersion) 1
        else if(majorVersion < other.majorVersion) -1
        else if(minorVersion > other.minorVersion) 1
        else if(minorVersion < other.minorVersion) -1
        else 0
    }
    
    override fun hashCode(): Int
    {
        // This is consistent with equals, since both use only the two numbers; for example, 1.2
        // and 2.1 both hash to 3.
        return majorVersion.xor(minorVersion)
    }
    
    override fun equals(other: Any?): Boolean
    {
        // Ignores stringValue and the subclass, so a Version 1.2 parsed from "1.2.3" equals
        // XVersion(1, 2).
        return other is Version && compareTo(other) == 0
    }
    
    override fun toString(): String
    {
        return stringValue
    }
    
    fun isEmpty(): Boolean  = (majorVersion == 0 && minorVersion == 0)
    
    
    companion object
    {
        val currentVersion  = getCurVersion()
        
        // Parses "major.minor", optionally prefixed with 'X'; anything after a second '.' is ignored
        fun createVersion(value: String): Version
        {
            val realValue = if (value.startsWith('X') ) value.slice( 1 until value.length) else value
            var major = 0
            var minor = 0
            var i=0
            var c :Char
            val vLen= realValue.length
            while(i< vLen)
            {
                c = realValue[i++]
                if(c in '0' .. '9')
                {
                    major = major * 10 + (c - '0')
                }
                else
                    if (c != '.') throw Res.getRuntimeException(Res.VersionException_1, value)
                else break
            }
            while(i<vLen)
            {
                c = realValue[i++]
                if(c in '0' .. '9')
                {
                    minor = minor * 10 + (c - '0')
                }
                else
                    if (c != '.') throw Res.getRuntimeException(Res.VersionException_1, value)
                else
                    break
            }
            // For example, "12.3.7" gives major 12 and minor 3 and keeps "12.3.7" as its text,
            // while "X2.5" gives XVersion(2, 5).
            return if (value.startsWith('X')) XVersion(major, minor) else Version(major, minor, value)
        }
    
        // Takes the jar's implementation version, else the version declared in version.gradle
        private fun getCurVersion(): Version?
        {
            val v = Version::class.java.`package`.implementationVersion
            try {
                if(v != null)
                {
                    return createVersion(v)
                }
                val path = URLDecoder.decode(Version::class.java.getResource("/").path, "utf-8")
                // Climbs four directories above the classpath root to look for version.gradle.
                val configDirPath = File(path).parentFile.parentFile.parentFile.parentFile.path
                // This is the local Paths, which throws on "..", and the catch below turns that
                // into null.
                val gradle :String = Paths.get(configDirPath, "version.gradle").toString()
                val gradleFile = File(gradle)
                if(!gradleFile.exists() || !gradleFile.isFile)
                {
                    return null
                }
                val pt = Pattern.compile("version *= *\"\\d+(\\.\\d+)+\"")
                BufferedReader(FileReader(gradle)).use { reader ->
                    var s = reader.readLine()
                    while (s != null) {
                        val mt = pt.matcher(s)
                        if (mt.find()) {
                            // Takes the quoted text of the matched line, so version = "1.4.2"
                            // yields createVersion("1.4.2").
                            val start = s.indexOf("\"", mt.start()) + 1
                            val end = s.indexOf("\"", start)
                            return createVersion(s.substring(start, end))
                        }
                        s = reader.readLine()
                    }
                }
                return null
            }catch (ex: Exception){
                return null
            }
        }
    
        fun max(a: Version?, b: Version?) :Version?
        {
            // Null counts as lowest, and on a tie b is returned.
            return if( a == null ) b else if (b == null) a else if(a > b) a else b
        }
    
        fun Version?.ifThen(ifValue: Boolean, thenVersion: Version) :Version?
        {
            // Raises the receiver to at least thenVersion when the condition holds.
            return if (ifValue) max(
                this,
                thenVersion
            ) else this
        }
        fun Version?.ifThrow(ifValue: Boolean, throwable: Throwable) :Version?
        {
            if (ifValue)
                throw throwable
            return this
        }
    }
    
}
