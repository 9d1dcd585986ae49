/*
 * Holds connection settings as a property bag and parses and produces "key=value;key=value" text.
 * Typed properties read and write fixed keys and convert numbers and flags from strings. Setting
 * an empty string or a non-positive timeout removes the key rather than storing it. The connection
 * string is rebuilt from the bag on every read, so toString and clone reflect the current entries.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.PropertyBag

open class OlapConnectionStringBuilder(connectionString: String = "") : PropertyBag() {

    init {
        parse(connectionString)
    }

    /**
     * An absent key reads as "", as the bag's get gives it: the timeouts then read as 0 and the
     * flags as false.
     */
    var provider: String
        get() = this["provider"]
        set(value) {
            this["provider"] = value
        }

    var forTest: String
        get() = this["isForTest"]
        set(value) {
            this["isForTest"] = value
        }

    var applicationName: String
        get() = this["applicationname"]
        set(value) {
            this["applicationname"] = value
        }

    var dataSource: String
        get() = this["datasource"]
        set(value) {
            this["datasource"] = value
        }

    var tenantId: String
        get() = this["tenantid"]
        set(value) {
            this["tenantid"] = value
        }

    var initialCatalog: String
        get() = this["initialcatalog"]
        set(value) {
            this["initialcatalog"] = value
        }

    var persistentSandboxName: String
        get() = this["persistentSandboxName"]
        set(value) {
            this["persistentSandboxName"] = value
        }

    var nestedOpenClose: Boolean
        get() = this["nestedOpenClose"].toBoolean()
        set(value) {
            this["nestedOpenClose"] = value.toString()
        }

    var connectionString: String
        get() {
            val sb = StringBuilder()
            // Entries come out in the bag's iteration order, joined by ";" with no trailing
            // separator.
            for ((k, v) in this) {
                if (sb.isNotEmpty()) sb.append(";")
                sb.append(k + '=' + v)
            }

            return sb.toString()
        }
        set(value) = parse(value)

    internal val clientVersion: String
        get() = this["clientversion"]

    var language: String
        get() = this["language"]
        set(value) {
            this["language"] = value
        }


    @Deprecated("old stuff, please using connectTimeout()", ReplaceWith("connectTimeout"))
    var timeout: Int
        get() = this["timeout"].toIntOrNull() ?: 0
        set(value) {
            // Removing the key on a non-positive value makes it read back as 0, the same as unset.
            if (value <= 0)
                remove("timeout")
            else
                this["timeout"] = value.toString()
        }

    var connectTimeout: Int
        get() = this["connectTimeout"].ifEmpty { this["timeout"] }.toIntOrNull() ?: 0
        set(value) {
            if (value <= 0)
                remove("connectTimeout")
            else
                this["connectTimeout"] = value.toString()
        }

    var readTimeout: Int
        get() = this["readTimeout"].toIntOrNull() ?: 0
        set(value) {
            if (value <= 0)
                remove("readTimeout")
            else
                this["readTimeout"] = value.toString()
        }

    var permitSlaveRead: Boolean
        get() = this["permitSlaveRead"].toBoolean()
        set(value) {
            this["permitSlaveRead"] = value.toString()
        }

    private fun parse(connectionString: String) {
        if (connectionString.isEmpty())
            return

        // All whitespace is stripped first, including inside values, so "data source = a b"
        // becomes key "datasource" with value "ab".
        var oKeyValues = connectionString.replace("\\s+".toRegex(), "")
        val len = oKeyValues.length
        // A single trailing ";" is dropped so the split gives no empty last item; "a=1;" yields
        // one pair.
        if (oKeyValues.lastIndexOf(";") == len - 1) {
            oKeyValues = oKeyValues.removeRange(len - 1, len)
        }
        // Each item is split on "=" and stored through set, so an item such as "a=" removes key a
        // instead of storing an empty value.
        val pros = oKeyValues.split(";")
        pros.map { it.split("=") }
                .forEach { this[it[0]] = it[1] }
    }

    /**
     * 强制设置值，如果值为空串，则按移除操作处理。
     */
    override fun set(propertyName: String, value: String) {
        if (value == "")
            remove(propertyName)
        else super.set(propertyName, value)
    }

    override fun toString(): String {
        return connectionString
    }

    /**
     * Round-trips through connectionString, so the copy starts with the same entries but is a
     * separate bag.
     */
    internal fun clone(): OlapConnectionStringBuilder {
        return OlapConnectionStringBuilder(connectionString)
    }
}
