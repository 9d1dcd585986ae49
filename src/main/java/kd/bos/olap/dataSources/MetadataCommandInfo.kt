/*
 * Models one metadata command sent to an OLAP server: an action, a metadata type, a name and
 * owner, a list of metadata items and a flat string-to-string property map, all mapped to JSON
 * through Jackson annotations. The typed accessors share that one map, reading and writing it
 * under fixed keys and turning booleans, integers and enums into strings and back. Only the map
 * reaches JSON, so it is the single store for every flag. getMinServerVersion and its connection
 * and XVersion variants read the items, the metadata type and those properties to decide which
 * server version the command needs, so setting any accessor can change that answer.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.common.PropertyBag
import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.Version.Companion.ifThrow
import kd.bos.olap.common.XVersion.Companion.ifThen
import kd.bos.olap.metadata.MemberStorageTypes
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.metadata.OlapDataFormats
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.util.Res
import kd.bos.olap.validdata.DefaultValidDataRuleMetadataItem

/**
 * Extends CommandInfo and overrides its three minimum-version queries; each override starts from
 * the base class result and then adds its own conditions.
 */
class MetadataCommandInfo : CommandInfo() {
    private companion object {
        @Deprecated("")
        private val v54 = Version(5, 4)

        @Deprecated("")
        private val v63 = Version(6, 3)

        @Deprecated("")
        private val v70 = Version(7, 0)

        @Deprecated("")
        private val v85 = Version(8, 5)

        @Deprecated("")
        private val v89 = Version(8, 9)

        @Deprecated("")
        private val v92 = Version(9, 2)

        @Deprecated("")
        private val v95 = Version(9, 5)

        @Deprecated("")
        private val v96 = Version(9, 6)

        @Deprecated("")
        private val v910 = Version(9, 10)

        @Deprecated("")
        private val v911 = Version(9, 11)

        @Deprecated("")
        private val v913 = Version(9, 13)

        @Deprecated("")
        private val v915 = Version(9, 15)

        @Deprecated("")
        private const val enabledDSKey = "enabledDS"

        @Deprecated("")
        private val x_v105 = XVersion(10, 5)
    }

    /**
     * Defaults to create; the connection-aware version check only raises the requirement for
     * create commands on members.
     */
    @JsonProperty("action")
    var action: CommandTypes = CommandTypes.create
    /**
     * Defaults to Unknown; several version checks and the allowNull getter branch on this value.
     */
    @JsonProperty("metadataType")
    var metadataType: MetadataTypes = MetadataTypes.Unknown
    @JsonProperty("name")
    var name: String = ""
    @JsonProperty("ownerUniqueName")
    var ownerUniqueName: String = ""

    /**
     * The reference is fixed but the contents are not: the add helpers append here, and
     * getMinServerVersion scans it by the runtime type of each element.
     */
    @JsonProperty("items")
    val items: MutableList<MetadataItem> = mutableListOf()

    /**
     * Appends one MemberMetadataItem per name in the order given; a repeated name is appended
     * again, and a call with no arguments adds nothing.
     */
    fun addMembers(vararg items: String) {
        for (u in items) {
            this.items.add(MemberMetadataItem(u))
        }
    }

    /**
     * Same pattern as addMembers but with PartitionMetadataItem; no version check looks at
     * partition items.
     */
    fun addPartitions(vararg items: String) {
        for (u in items) {
            this.items.add(PartitionMetadataItem(u))
        }
    }

    /**
     * The value returned by addItems is what gets stored, and any DefaultValidDataRuleMetadataItem
     * in items raises the minimum version to v70.
     */
    fun addValidDataRule(name: String, vararg items: DefaultValidSetItem) {
        this.items.add(DefaultValidDataRuleMetadataItem(name).addItems(*items))
    }

    /**
     * Jackson fills this from the properties JSON key and writes it back; it stays null until JSON
     * supplies it or the properties bag is first read.
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * The bag is built once, on first access, around whatever map _properties holds at that
     * moment, and that cached bag is what every typed accessor below uses.
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy {
        _properties?.let { PropertyBag(it) } ?: run {
            // The new map is stored in the field before it is wrapped, so a command built in code
            // serializes a map rather than null once any accessor has run.
            _properties = hashMapOf()
            PropertyBag(_properties as HashMap<String, String>)
        }
    }

    @get:JsonIgnore
    var defaultMemberName: String
        get() = properties["defaultMemberName"]
        set(value) {
            properties["defaultMemberName"] = value
        }

    /**
     * Persisted by enum name, so the setter's value.name is exactly what the getter's valueOf
     * expects back.
     */
    @get:JsonIgnore
    var dataType: OlapDataTypes
        get() {
            val str = properties["dataType"]
            // A missing or empty value reads as object, so allowNull on a measure with no stored
            // dataType reports true; a non-empty text that is not an OlapDataTypes constant name
            // makes valueOf throw IllegalArgumentException.
            return if (str.isNotEmpty()) OlapDataTypes.valueOf(str) else OlapDataTypes.`object`
        }
        set(value) {
            properties["dataType"] = value.name
        }

    @get:JsonIgnore
    var dataFormat: String
        get() = properties["dataFormat"]
        set(value) {
            properties["dataFormat"] = value
        }

    @get:JsonIgnore
    var rightMeasure: String
        get() = properties["rightMeasure"]
        set(value) {
            properties["rightMeasure"] = value
        }

    @get:JsonIgnore
    var leftMeasure: String
        get() = properties["leftMeasure"]
        set(value) {
            properties["leftMeasure"] = value
        }

    /**
     * Stored as "true"/"false" text but read through convertToBoolean, so a value of "1" from JSON
     * also reads as true.
     */
    @get:JsonIgnore
    var allowNull: Boolean
        get() {
            //忽略值
            if (metadataType == MetadataTypes.Measure && dataType == OlapDataTypes.`object`)
                return true
            // Reached for every other type, or for a measure with a concrete data type such as
            // int64, where only the stored text decides.
            return properties["allowNull"].convertToBoolean()
        }
        set(value) {
            properties["allowNull"] = value.toString()
        }

    @get:JsonIgnore
    var dimensionContinuousData: Boolean
        get() = properties["dimensionContinuousData"].convertToBoolean()
        set(value) {
            properties["dimensionContinuousData"] = value.toString()
        }

    @get:JsonIgnore
    var preventDropCubeWhenRowExists: Boolean
        get() = properties["preventDropCubeWhenRowExists"].convertToBoolean()
        set(value) {
            properties["preventDropCubeWhenRowExists"] = value.toString()
        }

    @get:JsonIgnore
    var allowDropMemberWhenRowReferenced: Boolean
        get() = properties["allowDropMemberWhenRowReferenced"].convertToBoolean()
        set(value) {
            properties["allowDropMemberWhenRowReferenced"] = value.toString()
        }

    @get:JsonIgnore
    var allowDropMemberWithNullData: Boolean
        get() = properties["allowDropMemberWithNullData"].convertToBoolean()
        set(value) {
            properties["allowDropMemberWithNullData"] = value.toString()
        }

    /**
     * Stored under the key aggShieldRule, not memberAggShieldRule, so the JSON property name
     * differs from this accessor's name.
     */
    @get:JsonIgnore
    var memberAggShieldRule: String
        get() = properties["aggShieldRule"]
        set(value) {
            properties["aggShieldRule"] = value
        }

    /**
     * A non-empty value both hits the ifThrow step in getMinServerVersion and raises
     * getMinServerXVersion to x_v105.
     */
    @get:JsonIgnore
    var measureAggShieldRule: String
        get() = properties["measureAggShieldRule"]
        set(value) {
            properties["measureAggShieldRule"] = value
        }

    /**
     * The getter passes the raw stored code to MemberStorageTypes.codeToStorageType.
     */
    @get:JsonIgnore
    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.codeToStorageType(properties[MemberMetadataItem.storageTypeKey])
        set(value) {
            if (value == MemberStorageTypes.Stored)
                // Stored is written as an empty code; every other storage type writes its code,
                // and a null code makes the !! throw NullPointerException.
                properties[MemberMetadataItem.storageTypeKey] = ""
            else
                properties[MemberMetadataItem.storageTypeKey] = value.code!!
        }

    @get:JsonIgnore
    var newName: String
        get() = properties["newName"]
        set(value) {
            properties["newName"] = value
        }

    /**
     * Shares the key constant with getMinServerVersion, which tests only whether the key exists,
     * so setting this to false on a Cube still requires v92.
     */
    @get:JsonIgnore
    var enabledDS: Boolean
        get() = properties[enabledDSKey].convertToBoolean()
        set(value) {
            properties[enabledDSKey] = value.toString()
        }

    /**
     * A non-empty expression raises the minimum version to v96.
     */
    @get:JsonIgnore
    var readonlyExpression: String
        get() = properties["readonlyExpression"]
        set(value) {
            properties["readonlyExpression"] = value
        }

    @get:JsonIgnore
    var dataLockAppendMember: Boolean
        get() = properties["dataLockAppendMember"].convertToBoolean()
        set(value) {
            properties["dataLockAppendMember"] = value.toString()
        }

    @get:JsonIgnore
    var dataLockRemoveMember: Boolean
        get() = properties["dataLockRemoveMember"].convertToBoolean()
        set(value) {
            properties["dataLockRemoveMember"] = value.toString()
        }

    /**
     * A non-empty value raises the minimum version to v915, as do the three simple-member flags
     * below.
     */
    @get:JsonIgnore
    var tagDefinitions: String
        get() = properties["tagDefinitions"]
        set(value) {
            properties["tagDefinitions"] = value
        }

    /**
     * Setting this to true or false has no effect on the version check; only a value that
     * convertToBoolean reads as true raises it to v915.
     */
    @get:JsonIgnore
    var supportSimpleMember:Boolean
        get() = properties["supportSimpleMember"].convertToBoolean()
        set(value){
            properties["supportSimpleMember"] = value.toString()
        }

    @get:JsonIgnore
    var autoCreateSimpleMember:Boolean
        get() = properties["autoCreateSimpleMember"].convertToBoolean()
        set(value){
            properties["autoCreateSimpleMember"] = value.toString()
        }

    @get:JsonIgnore
    var simpleMemberCaseSensitive:Boolean
        get() = properties["simpleMemberCaseSensitive"].convertToBoolean()
        set(value){
            properties["simpleMemberCaseSensitive"] = value.toString()
        }

    /**
     * Accepts "true", "t", "1" and "-1" exactly, then "true" or "t" in any case; for example
     * "TRUE" and "T" give true, while "yes", "0" and empty text give false.
     */
    private fun String.convertToBoolean(): Boolean {
        return when {
            this in arrayOf("true", "t", "1", "-1") -> true
            this.toLowerCase() in arrayOf("true", "t") -> true
            else -> false
        }
    }

    /**
     * The ten intC accessors share one pattern: text that does not parse as an Int, such as "abc"
     * or "3000000000", reads as 0, and "12" reads as 12.
     */
    @get:JsonIgnore
    var intC0: Int
        get() = properties["intC0"].toIntOrNull() ?: 0
        set(value) {
            properties["intC0"] = value.toString()
        }

    @get:JsonIgnore
    var intC1: Int
        get() = properties["intC1"].toIntOrNull() ?: 0
        set(value) {
            properties["intC1"] = value.toString()
        }

    @get:JsonIgnore
    var intC2: Int
        get() = properties["intC2"].toIntOrNull() ?: 0
        set(value) {
            properties["intC2"] = value.toString()
        }

    @get:JsonIgnore
    var intC3: Int
        get() = properties["intC3"].toIntOrNull() ?: 0
        set(value) {
            properties["intC3"] = value.toString()
        }

    @get:JsonIgnore
    var intC4: Int
        get() = properties["intC4"].toIntOrNull() ?: 0
        set(value) {
            properties["intC4"] = value.toString()
        }

    @get:JsonIgnore
    var intC5: Int
        get() = properties["intC5"].toIntOrNull() ?: 0
        set(value) {
            properties["intC5"] = value.toString()
        }

    @get:JsonIgnore
    var intC6: Int
        get() = properties["intC6"].toIntOrNull() ?: 0
        set(value) {
            properties["intC6"] = value.toString()
        }

    @get:JsonIgnore
    var intC7: Int
        get() = properties["intC7"].toIntOrNull() ?: 0
        set(value) {
            properties["intC7"] = value.toString()
        }

    @get:JsonIgnore
    var intC8: Int
        get() = properties["intC8"].toIntOrNull() ?: 0
        set(value) {
            properties["intC8"] = value.toString()
        }

    @get:JsonIgnore
    var intC9: Int
        get() = properties["intC9"].toIntOrNull() ?: 0
        set(value) {
            properties["intC9"] = value.toString()
        }

    /**
     * The ten stringC accessors pass text straight through with no conversion.
     */
    @get:JsonIgnore
    var stringC0: String
        get() = properties["stringC0"]
        set(value) {
            properties["stringC0"] = value
        }

    @get:JsonIgnore
    var stringC1: String
        get() = properties["stringC1"]
        set(value) {
            properties["stringC1"] = value
        }

    @get:JsonIgnore
    var stringC2: String
        get() = properties["stringC2"]
        set(value) {
            properties["stringC2"] = value
        }

    @get:JsonIgnore
    var stringC3: String
        get() = properties["stringC3"]
        set(value) {
            properties["stringC3"] = value
        }

    @get:JsonIgnore
    var stringC4: String
        get() = properties["stringC4"]
        set(value) {
            properties["stringC4"] = value
        }

    @get:JsonIgnore
    var stringC5: String
        get() = properties["stringC5"]
        set(value) {
            properties["stringC5"] = value
        }

    @get:JsonIgnore
    var stringC6: String
        get() = properties["stringC6"]
        set(value) {
            properties["stringC6"] = value
        }

    @get:JsonIgnore
    var stringC7: String
        get() = properties["stringC7"]
        set(value) {
            properties["stringC7"] = value
        }

    @get:JsonIgnore
    var stringC8: String
        get() = properties["stringC8"]
        set(value) {
            properties["stringC8"] = value
        }

    @get:JsonIgnore
    var stringC9: String
        get() = properties["stringC9"]
        set(value) {
            properties["stringC9"] = value
        }

    /**
     * The boolC accessors use the standard toBoolean instead of convertToBoolean, so only "true"
     * in any case reads as true: "1" is true for allowNull but false for boolC0.
     */
    @get:JsonIgnore
    var boolC0: Boolean
        get() = properties["boolC0"].toBoolean()
        set(value) {
            properties["boolC0"] = value.toString()
        }

    @get:JsonIgnore
    var boolC1: Boolean
        get() = properties["boolC1"].toBoolean()
        set(value) {
            properties["boolC1"] = value.toString()
        }

    @get:JsonIgnore
    var boolC2: Boolean
        get() = properties["boolC2"].toBoolean()
        set(value) {
            properties["boolC2"] = value.toString()
        }

    @get:JsonIgnore
    var boolC3: Boolean
        get() = properties["boolC3"].toBoolean()
        set(value) {
            properties["boolC3"] = value.toString()
        }

    @get:JsonIgnore
    var boolC4: Boolean
        get() = properties["boolC4"].toBoolean()
        set(value) {
            properties["boolC4"] = value.toString()
        }

    @get:JsonIgnore
    var boolC5: Boolean
        get() = properties["boolC5"].toBoolean()
        set(value) {
            properties["boolC5"] = value.toString()
        }

    @get:JsonIgnore
    var boolC6: Boolean
        get() = properties["boolC6"].toBoolean()
        set(value) {
            properties["boolC6"] = value.toString()
        }

    @get:JsonIgnore
    var boolC7: Boolean
        get() = properties["boolC7"].toBoolean()
        set(value) {
            properties["boolC7"] = value.toString()
        }

    @get:JsonIgnore
    var boolC8: Boolean
        get() = properties["boolC8"].toBoolean()
        set(value) {
            properties["boolC8"] = value.toString()
        }

    @get:JsonIgnore
    var boolC9: Boolean
        get() = properties["boolC9"].toBoolean()
        set(value) {
            properties["boolC9"] = value.toString()
        }

    @get:JsonIgnore
    var boolC10: Boolean
        get() = properties["boolC10"].toBoolean()
        set(value) {
            properties["boolC10"] = value.toString()
        }

    @get:JsonIgnore
    var boolC11: Boolean
        get() = properties["boolC11"].toBoolean()
        set(value) {
            properties["boolC11"] = value.toString()
        }

    @get:JsonIgnore
    var boolC12: Boolean
        get() = properties["boolC12"].toBoolean()
        set(value) {
            properties["boolC12"] = value.toString()
        }

    @get:JsonIgnore
    var boolC13: Boolean
        get() = properties["boolC13"].toBoolean()
        set(value) {
            properties["boolC13"] = value.toString()
        }

    @get:JsonIgnore
    var boolC14: Boolean
        get() = properties["boolC14"].toBoolean()
        set(value) {
            properties["boolC14"] = value.toString()
        }

    @get:JsonIgnore
    var boolC15: Boolean
        get() = properties["boolC15"].toBoolean()
        set(value) {
            properties["boolC15"] = value.toString()
        }

    @get:JsonIgnore
    var boolC16: Boolean
        get() = properties["boolC16"].toBoolean()
        set(value) {
            properties["boolC16"] = value.toString()
        }

    @get:JsonIgnore
    var boolC17: Boolean
        get() = properties["boolC17"].toBoolean()
        set(value) {
            properties["boolC17"] = value.toString()
        }

    @get:JsonIgnore
    var boolC18: Boolean
        get() = properties["boolC18"].toBoolean()
        set(value) {
            properties["boolC18"] = value.toString()
        }

    @get:JsonIgnore
    var boolC19: Boolean
        get() = properties["boolC19"].toBoolean()
        set(value) {
            properties["boolC19"] = value.toString()
        }

    @get:JsonIgnore
    var boolC20: Boolean
        get() = properties["boolC20"].toBoolean()
        set(value) {
            properties["boolC20"] = value.toString()
        }

    @get:JsonIgnore
    var boolC21: Boolean
        get() = properties["boolC21"].toBoolean()
        set(value) {
            properties["boolC21"] = value.toString()
        }

    @get:JsonIgnore
    var boolC22: Boolean
        get() = properties["boolC22"].toBoolean()
        set(value) {
            properties["boolC22"] = value.toString()
        }

    @get:JsonIgnore
    var boolC23: Boolean
        get() = properties["boolC23"].toBoolean()
        set(value) {
            properties["boolC23"] = value.toString()
        }

    @get:JsonIgnore
    var boolC24: Boolean
        get() = properties["boolC24"].toBoolean()
        set(value) {
            properties["boolC24"] = value.toString()
        }

    @get:JsonIgnore
    var boolC25: Boolean
        get() = properties["boolC25"].toBoolean()
        set(value) {
            properties["boolC25"] = value.toString()
        }

    @get:JsonIgnore
    var boolC26: Boolean
        get() = properties["boolC26"].toBoolean()
        set(value) {
            properties["boolC26"] = value.toString()
        }

    @get:JsonIgnore
    var boolC27: Boolean
        get() = properties["boolC27"].toBoolean()
        set(value) {
            properties["boolC27"] = value.toString()
        }

    @get:JsonIgnore
    var boolC28: Boolean
        get() = properties["boolC28"].toBoolean()
        set(value) {
            properties["boolC28"] = value.toString()
        }

    @get:JsonIgnore
    var boolC29: Boolean
        get() = properties["boolC29"].toBoolean()
        set(value) {
            properties["boolC29"] = value.toString()
        }

    @get:JsonIgnore
    var boolC30: Boolean
        get() = properties["boolC30"].toBoolean()
        set(value) {
            properties["boolC30"] = value.toString()
        }

    @get:JsonIgnore
    var boolC31: Boolean
        get() = properties["boolC31"].toBoolean()
        set(value) {
            properties["boolC31"] = value.toString()
        }

    /**
     * Starts from the base class result, then threads ret through a series of ifThen steps, each
     * pairing a condition with a version. Several steps can hold at once, and v89 and v915 are
     * each named by more than one condition.
     */
    override fun getMinServerVersion(): Version? {
        var ret = super.getMinServerVersion()
        // Element types are tested with is, so subclasses of these item types also count.
        ret = ret.ifThen(items.any { it is AggShieldRuleDataPartitionMetadataItem }, v54)
        // Reads the flag through convertToBoolean, so a stored "1" also triggers v63.
        ret = ret.ifThen(allowDropMemberWithNullData, v63)
        ret = ret.ifThen(items.any { it is DefaultValidDataRuleMetadataItem }, v70)
        ret = ret.ifThen(metadataType == MetadataTypes.Sandbox, v85)
        ret = ret.ifThen(
                metadataType == MetadataTypes.PiecewiseExpression || metadataType == MetadataTypes.CubeDataScope,
                v89)
        // Any member item with a non-null expression counts, whatever kind of expression it is.
        ret = ret.ifThen(items.any { it is MemberMetadataItem && it.expression != null }, v89)
        // Requires both a Cube type and the enabledDS key being present; a Member command carrying
        // enabledDS does not trigger this.
        ret = ret.ifThen(metadataType == MetadataTypes.Cube && properties.containsKey(enabledDSKey), v92)
        //高精度数值
        val highDataType =
                (rightMeasure.isNotEmpty() || leftMeasure.isNotEmpty()) || (dataFormat in arrayOf(
                        OlapDataFormats.MeasureFormat_ObjectV3,
                        OlapDataFormats.MeasureFormat_Dif, OlapDataFormats.MeasureFormat_SparseObject,
                        OlapDataFormats.MeasureFormat_Int64
                )
                        || dataType == OlapDataTypes.int64)
        // Example: dataType int64 with empty measures and an unlisted format still sets
        // highDataType and so triggers v95; a non-empty leftMeasure alone does the same.
        ret = ret.ifThen(highDataType, v95)
        ret = ret.ifThen(this.readonlyExpression.isNotEmpty(), v96)
        ret = ret.ifThen(metadataType == MetadataTypes.CubeLockRule, v911)
        // Only the V2 piecewise expression class counts here; any other expression on a member
        // already hit the v89 step.
        ret = ret.ifThen(items.any { it is MemberMetadataItem && it.expression is PiecewiseExpressionMetadataItemV2 },
                v913)
        // A member item counts if its expression is one of the four aggregation expression
        // classes, or if it has slowEvolvingProfiles, even when it has no expression.
        ret = ret.ifThen(
                items.any {
                    it is MemberMetadataItem
                            && (it.expression != null
                            && (it.expression is AggFunExpressionMetadataItem
                            || it.expression is AggTagExpressionMetadataItem
                            || it.expression is AggFunSlowEvolvingExpressionMetadataItem
                            || it.expression is AggTagSlowEvolvingExpressionMetadataItem)
                            || it.slowEvolvingProfiles != null)
                }, v915)
        ret = ret.ifThen(tagDefinitions.isNotEmpty()||supportSimpleMember || autoCreateSimpleMember || simpleMemberCaseSensitive, v915)

        // The exception is built from Res.MetadataCommandInfoException_1 and handed to ifThrow
        // whenever measureAggShieldRule is non-empty; the same condition drives
        // getMinServerXVersion.
        ret = ret.ifThrow(measureAggShieldRule.isNotEmpty(), Res.getRuntimeException(Res.MetadataCommandInfoException_1))

        return ret
    }

    /**
     * Starts from the base class's connection overload and adds one rule: creating a member while
     * connection.isSandboxEnv() is true requires v910; updates or other metadata types leave ret
     * unchanged.
     */
    override fun getMinServerVersion(connection: IOlapConnection): Version? {
        var ret = super.getMinServerVersion(connection)
        ret = ret.ifThen(connection.isSandboxEnv() && metadataType == MetadataTypes.Member && action == CommandTypes.create,
                v910)
        return ret
    }

    /**
     * Uses the XVersion track instead of Version: a non-empty measureAggShieldRule requires
     * x_v105, and otherwise the base class result passes through unchanged.
     */
    override fun getMinServerXVersion(): XVersion? {
        var ret = super.getMinServerXVersion()
        ret = ret.ifThen(measureAggShieldRule.isNotEmpty(), x_v105)
        return ret
    }
}
