/*
 * Describes an OLAP select query as a Jackson-mapped object built fluently through the add
 * methods: dimensions, measures, dimension filters, optional OR filter groups, order-by, top-n and
 * several boolean options. Each optional setting lives in a nullable private backing field that
 * Jackson serializes, while its public accessor is JSON-ignored and returns a default when the
 * field is null. A null backing field means the option was never set, and getMinServerVersion
 * reads exactly these fields to find the lowest server version able to run the query.
 * copyAndConvert clones the query through newInstance and copy, then prefixes measure names for a
 * sandbox.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

/**
 * Null lists from JSON are replaced by empty mutable lists in the property initializers below, so
 * dimensions, measures and Filter are never null.
 */
open class SelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions")dimensions: MutableList<String>?,
    @JsonProperty("measures")measures: MutableList<String>?,
    @JsonProperty("filter")filter: MutableList<DimensionFilterItem>?
) : CommandInfo(), IPSandboxCommand<SelectCommandInfo> {
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    /**
     * 维度列表
     */
    @JsonProperty("dimensions")
    var dimensions = dimensions ?: mutableListOf<String>()

    /**
     * 度量列表
     */
    @JsonProperty("measures")
    var measures = measures ?: mutableListOf<String>()

    /**
     * 维度过滤条件项
     */
    @JsonProperty("filter")
    var Filter = filter ?: mutableListOf<DimensionFilterItem>()


    /**
     * 返回排在前面的n项，如果n小于0，则返回排在后面的n项
     */
    @JsonProperty("top")
    var Top:Int = 0

    @JsonProperty(value = "orderBy")
    private var _orderBy:MutableList<OrderByItem>? = null

    /**
     * 排序
     */
    val orderBy: MutableList<OrderByItem>
        /**
         * The first read creates and stores an empty list, so even a read makes _orderBy non-null.
         * That adds the ver9_16 requirement and makes copyAndConvert rebuild the order list.
         */
        @JsonIgnore
        get() = _orderBy ?: ArrayList<OrderByItem>().also {_orderBy = it}


    @JsonProperty(value = "excludeDynamicCalcResult")
    private var _excludeDynamicCalcResult: Boolean? = null

    /**
     * 是否排除动态计算成员
     */
    var excludeDynamicCalcResult: Boolean
        @JsonIgnore
        get() = _excludeDynamicCalcResult ?: false
        @JsonIgnore
        set(value) {
            // Storing null instead of false keeps a disabled flag from counting as set, so it adds
            // no ver5_1 requirement. The setters below store false as given, so setting them to
            // false still raises the version.
            _excludeDynamicCalcResult = if (value) true else null
        }
    /**
     * 是否当过滤条件为空时，也返回所有动态成员的节点
     */
    @JsonProperty(value = "includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    var includeDynamicMemberWhenNullFilter:Boolean
        @JsonIgnore
        get() = _includeDynamicMemberWhenNullFilter ?: false
        @JsonIgnore
        set(value) {
            _includeDynamicMemberWhenNullFilter = value
        }

    /**
     * 查询过程中或排除所有空白节点
     */
    @JsonProperty(value = "excludeNull")
    private var _excludeNull: Boolean? = null

    var excludeNull:Boolean
        @JsonIgnore
        get() = _excludeNull ?: false
        @JsonIgnore
        set(value) {
            _excludeNull = value
        }

    /**
     * 查询过程中或排除所有空白节点以及默认成员，默认成员一般为0或基础资料默认简单成员
     */
    @JsonProperty(value = "excludeNullOrDefault")
    private var _excludeNullOrDefault: Boolean? = null

    var excludeNullOrDefault:Boolean
        @JsonIgnore
        get() = _excludeNullOrDefault ?: false
        @JsonIgnore
        set(value) {
            _excludeNullOrDefault = value
        }


    @JsonProperty(value = "dynamicCalcVersion")
    private var _dynamicCalcVersion: DynamicCalcVersion? = null

    /**
     * 使用哪个版本的动态成员算法
     */
    var dynamicCalcVersion: DynamicCalcVersion
        @JsonIgnore
        get() = _dynamicCalcVersion ?: DynamicCalcVersion.V1
        @JsonIgnore
        set(value) {
            _dynamicCalcVersion = value
        }

    /**
     * 度量过滤器 ${Measure} ${Operator} ${Value}
     */
    @JsonProperty("measureFilter")
    var measureFilter:String? = null

    @JsonProperty(value = "selectALLWhenNullFilter")
    private var _selectALLWhenNullFilter:Boolean? = null
    /**
     * 输入的过滤条件包含全部(ALL)时，仍然返回全部
     */
    var selectALLWhenNullFilter:Boolean
        @JsonIgnore
        get() = _selectALLWhenNullFilter?:false
        @JsonIgnore
        set(value) {
            _selectALLWhenNullFilter = value
        }

    /**
     * Serialized under the key OrFilter, capitalized unlike the other keys.
     */
    @JsonProperty("OrFilter")
    private var _orFilter: OrDimensionFilterItemCollection? = null

    /**
     * 前面项是 And操作，后面项是Or操作，允许多个Or操作，但最少一项
     */
    val orFilter
        /**
         * Like orderBy, the first read creates and stores an empty OR collection, which from then
         * on adds the ver10_4 requirement.
         */
        @JsonIgnore
        get() = _orFilter ?: OrDimensionFilterItemCollection(mutableListOf()).also { _orFilter = it }


    /**
     * Appends this query's values to the target's lists, so the target must start empty, as
     * newInstance provides. List elements and OrderByItem objects are shared with the source
     * rather than cloned, and extProperties is assigned directly. Backing fields are copied raw so
     * unset options stay null and the target reports the same minimum version.
     */
    private fun copy(to: SelectCommandInfo) {
        to.dimensions.addAll(dimensions)
        to.measures.addAll(measures)
        to.Filter.addAll(Filter)
        // Checking the backing field first avoids creating an OR collection on either object just
        // to copy nothing.
        if(_orFilter != null){
            to.orFilter.orFilters.addAll(orFilter.orFilters)
        }
        to.Top = Top
        to._excludeDynamicCalcResult = this._excludeDynamicCalcResult
        to._includeDynamicMemberWhenNullFilter = this._includeDynamicMemberWhenNullFilter
        to._excludeNull = this._excludeNull
        to._excludeNullOrDefault = this._excludeNullOrDefault
        to._dynamicCalcVersion = this._dynamicCalcVersion
        to._customFunctionVersion = this._customFunctionVersion
        to.measureFilter = this.measureFilter
        if(_orderBy != null) to.orderBy.addAll(orderBy)
        to._selectALLWhenNullFilter  = this._selectALLWhenNullFilter
        to.extProperties = extProperties
    }

    /**
     * Subclasses override this so that copyAndConvert returns their own type.
     */
    protected open fun newInstance(): SelectCommandInfo{
        return SelectCommandInfo()
    }

    /**
     * Prefixes every measure with the sandbox name, e.g. sandbox "sb" and measure "Amount" give
     * "sb_Amount". Occurrences in measureFilter and order-by names are rewritten by plain text
     * replacement, each occurrence once.
     */
    override fun copyAndConvert(sandboxName: String): SelectCommandInfo {
        val newObject = newInstance()
        copy(newObject)
        for(i in measures.indices){
            val measureName = measures[i]
            // Index i lines up because copy appended the measures to an empty list in the same
            // order.
            newObject.measures[i] = getSandboxMeasureName(sandboxName, measureName)
        }
        // One pass with the longest names tried first, so a measure name inside another one is not
        // prefixed twice.
        val measureNames = Regex(measures.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) })
        fun convert(text: String) =
            if (measures.isEmpty()) text else measureNames.replace(text) { getSandboxMeasureName(sandboxName, it.value) }
        val measureFilter = this.measureFilter
        if(measureFilter != null){
            newObject.measureFilter = convert(measureFilter)
        }

        if(this._orderBy != null) {
            // Replaces the list that copy already filled with new items whose names are converted
            // and whose sort types are kept. Dimension filters are not converted.
            newObject._orderBy = orderBy.map { ord -> OrderByItem(convert(ord.name), ord.type) }.toMutableList()
        }
        return newObject
    }

    private fun getSandboxMeasureName(sandboxName: String, measureName: String): String {
        return "${sandboxName}_${measureName}"
    }

    /**
     * Starts from the base class version and adds one condition for each option whose backing
     * field is set, whatever its value. A custom function's version is then merged in with
     * Version.max.
     */
    override fun getMinServerVersion(): Version? {
        return super.getMinServerVersion()
            .ifThen(this._excludeDynamicCalcResult != null, ver5_1)
            .ifThen(this._includeDynamicMemberWhenNullFilter != null, ver5_4)
            .ifThen(this._excludeNull != null, ver8_3)
            .ifThen(this._excludeNullOrDefault != null, ver8_5)
            .ifThen(this._dynamicCalcVersion != null, ver9_3)
            .ifThen(this.measureFilter != null || this._orderBy != null, ver9_16)
            .ifThen(this._selectALLWhenNullFilter != null, ver10_1)
            .ifThen(this._orFilter != null, ver10_4)
            .let { v ->
                if(_customFunctionVersion != null)
                    Version.max(v, _customFunctionVersion)
                else
                    v
            }
    }

    fun addOrderByItem(vararg orderByItem: OrderByItem):SelectCommandInfo {
        // The emptiness check keeps a call with no items from creating the lazy orderBy list,
        // which would raise the minimum version.
        if(orderByItem.isNotEmpty()) orderBy.addAll(orderByItem)
        return this
    }

    fun addDims(vararg dims:String):SelectCommandInfo {
        if(dims.isNotEmpty()) dimensions.addAll(dims)
        return this
    }

    fun addMeasures(vararg measures: String):SelectCommandInfo {
        if(measures.isNotEmpty()) this.measures.addAll(measures)
        return this
    }

    fun addFilter(filterName:String, vararg filterValue:String):SelectCommandInfo {
        DimensionFilterItem.addFilter(Filter, filterName, filterValue)
        return this
    }

    fun addOrFilter(item:AndDimensionFilterItemCollection):SelectCommandInfo {
        // Creates the OR collection if needed, so every call adds the ver10_4 requirement.
        orFilter.addOrFilter(item)
        return this
    }

    private var _customFunctionVersion: Version? = null
    fun addCustomFunction(dimensionName: String, function: CustomFunction):SelectCommandInfo {
        // Keeps the highest maxVersion among all custom functions added so far;
        // getMinServerVersion reads it and copy carries it over.
        _customFunctionVersion = Version.max(_customFunctionVersion, function.maxVersion)
        DimensionFilterItem.addFilterCore(Filter, dimensionName, function.create())
        return this
    }


    /**
     * Version thresholds checked by getMinServerVersion, one for each optional setting.
     */
    companion object {
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver10_1"),DeprecationLevel.WARNING)
        private val ver10_1 = Version(10, 1)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver9_16"),DeprecationLevel.WARNING)
        private val ver9_16 = Version(9, 16)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver10_4"),DeprecationLevel.WARNING)
        private val ver10_4 = Version(10, 4)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver5_1"),DeprecationLevel.WARNING)
        private val ver5_1 = Version(5, 1)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver5_4"),DeprecationLevel.WARNING)
        private val ver5_4 = Version(5, 4)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver8_3"),DeprecationLevel.WARNING)
        private val ver8_3 = Version(8, 3)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver8_5"),DeprecationLevel.WARNING)
        private val ver8_5 = Version(8, 5)
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver9_3"),DeprecationLevel.WARNING)
        private val ver9_3 = Version(9, 3)
    }

}
