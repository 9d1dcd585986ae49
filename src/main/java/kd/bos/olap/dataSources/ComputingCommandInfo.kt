/*
 * Describes a computing command built from dimension filters, expression items and a main
 * dimension and measure name, and reports the lowest server version able to run it. Optional
 * settings live in nullable private fields serialized under their own JSON names, while the public
 * getters and setters are ignored by Jackson. A field that is non-null feeds a version step in
 * getMinServerVersion or getMinServerXVersion, so setting an option, even to false for most of
 * them, raises that requirement. copyAndConvert clones the command for a sandbox and prefixes its
 * measure names.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.common.Version.Companion.ifThen
import kd.bos.olap.common.XVersion.Companion.ifThen

class ComputingCommandInfo @JsonCreator constructor(
    @param:JsonProperty("filter") var filter: MutableList<DimensionFilterItem>,
    @param:JsonProperty("expressionItems") var expressionItems: MutableList<IExpressionItem>,
    @param:JsonProperty("mainDimName") var mainDimName: String,
    @param:JsonProperty("mainMeaName") var mainMeaName: String
) : CommandInfo(), IPSandboxCommand<CommandInfo> {
    /**
     * Reading this property creates the backing list on first access, which makes _fixedMeasures
     * non-null and so adds the 9.5 step in getMinServerVersion even if nothing is added.
     */
    @get:JsonIgnore
    val fixedMeasures: MutableList<FixedMeasureItem>
        get() {
            if (_fixedMeasures == null) {
                _fixedMeasures = ArrayList()
            }
            return _fixedMeasures!!
        }

    fun addFixedMeasure(measureName: String, measureValue: Any?): ComputingCommandInfo {
        // An empty name fails with IllegalArgumentException before the list is touched.
        require(measureName.length > 0)
        fixedMeasures.add(FixedMeasureItem(measureName, measureValue))
        return this
    }

    fun addFilter(filterName: String, vararg filterValue: String): ComputingCommandInfo {
        DimensionFilterItem.addFilter(filter, filterName, filterValue)
        return this
    }

    fun addExpression(expression: IExpressionItem): ComputingCommandInfo {
        expressionItems.add(expression)
        return this
    }

    fun addAllExpressionItems(expressionItems: List<IExpressionItem>) {
        this.expressionItems.addAll(expressionItems)
    }

    @JsonProperty("fixedMeasures")
    private var _fixedMeasures: MutableList<FixedMeasureItem>? = null

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @JsonProperty("isSerial")
    private var _isSerial: Boolean? = null

    @JsonProperty("ignoreDataLock")
    private var _ignoreDataLock: Boolean? = null

    /**
     * An unset flag reads as false.
     */
    @JsonIgnore
    fun getIncludeDynamicMemberWhenNullFilter(): Boolean {
        return _includeDynamicMemberWhenNullFilter ?: false
    }

    @JsonIgnore
    fun setIncludeDynamicMemberWhenNullFilter(includeDynamicMemberWhenNullFilter: Boolean) {
        _includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter
    }

    @JsonIgnore
    fun isSerial(): Boolean {
        return _isSerial ?: false
    }

    @JsonIgnore
    fun setSerial(aSerial: Boolean) {
        _isSerial = aSerial
    }

    @JsonIgnore
    fun getIgnoreDataLock(): Boolean {
        return _ignoreDataLock ?: false
    }

    @JsonIgnore
    fun setIgnoreDataLock(ignoreDataLock: Boolean) {
        // False is stored as null, so only true adds the 9.16 step to the minimum version.
        if (!ignoreDataLock) _ignoreDataLock =
            null
        else _ignoreDataLock = true
    }

    /**
     * Null, true and false are all kept apart; any non-null value adds both the 10.4 version step
     * and the 10.3 XVersion step.
     */
    @JsonProperty("isFullComputeMode")
    private var isFullComputeMode: Boolean? = null

    fun isFullComputeMode(): Boolean? {
        return isFullComputeMode
    }

    fun setFullComputeMode(fullComputeMode: Boolean?) {
        isFullComputeMode = fullComputeMode
    }

    /**
     * Starts from the base class result and chains ifThen once per optional field, pairing its
     * non-null check with a version constant from the companion.
     */
    override fun getMinServerVersion(): Version? {
        return super.getMinServerVersion()
            .ifThen(_includeDynamicMemberWhenNullFilter != null, ver5_4)
            .ifThen(_isSerial != null, ver9_1)
            .ifThen(_fixedMeasures != null, ver9_5)
            .ifThen(_ignoreDataLock != null, ver9_16)
            .ifThen(isFullComputeMode != null, ver10_4)
    }

    override fun getMinServerXVersion(): XVersion? {
        return super.getMinServerXVersion()
            .ifThen(isFullComputeMode != null, ver10_3X)
    }

    /**
     * Filter and expression items are added into the target's own lists; the items themselves are
     * shared.
     */
    private fun copy(to: ComputingCommandInfo) {
        to.filter.addAll(filter)
        to.expressionItems.addAll(expressionItems)
        to.mainDimName = mainDimName
        to.mainMeaName = mainMeaName
        to._includeDynamicMemberWhenNullFilter = _includeDynamicMemberWhenNullFilter
        to._isSerial = _isSerial
        // A new list is made so the index replacements in copyAndConvert change only the copy; a
        // null source stays null.
        to._fixedMeasures = _fixedMeasures?.let { ArrayList(it) }
        to.extProperties = extProperties
        to._ignoreDataLock = _ignoreDataLock
        to.setFullComputeMode(isFullComputeMode())
    }

    private fun newInstance(): ComputingCommandInfo {
        return ComputingCommandInfo()
    }

    override fun copyAndConvert(sandboxName: String): ComputingCommandInfo {
        val newObject = newInstance()
        copy(newObject)
        // measure names in the copy are prefixed with the sandbox name
        newObject.mainMeaName = sandboxName + "_" + mainMeaName
        // The backing field is checked rather than the property so that a command without fixed
        // measures does not get an empty list, which would add the 9.5 step.
        if (_fixedMeasures != null) {
            for ((i, item) in fixedMeasures.withIndex()) {
                // For example, sandbox "sb" and fixed measure "Amount" give "sb_Amount"; the value
                // is kept as it is.
                newObject.fixedMeasures[i] = FixedMeasureItem(sandboxName + "_" + item.name, item.value)
            }
        }
        return newObject
    }

    /**
     * Empty lists and empty names, used by newInstance before copy fills the fields.
     */
    constructor() : this(ArrayList(), ArrayList(), "", "")

    constructor(mainDimName: String, mainMeaName: String) : this(ArrayList(), ArrayList(), mainDimName, mainMeaName)

    private companion object {
        private val ver5_4 = Version(5, 4)
        private val ver9_1 = Version(9, 1)
        private val ver9_5 = Version(9, 5)
        private val ver9_16 = Version(9, 16)
        private val ver10_4 = Version(10, 4)
        private val ver10_3X = XVersion(10, 3)
    }
}
