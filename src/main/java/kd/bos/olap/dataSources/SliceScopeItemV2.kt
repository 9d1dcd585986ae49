/*
 * Data scope item holding a list of dimension filters, serialized under the filters key through a
 * nullable backing field. The accessor creates and stores an empty list on first read. addFilter
 * appends one new filter per call and returns the item for chaining, and the static create methods
 * let Java callers build it.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.jvm.JvmStatic

class SliceScopeItemV2(
    /**
     * 元素唯一名称
     */
    name: String
) : CubeDataScopeItem(name) {
    constructor() : this("")

    @JsonProperty("filters")
    private var _filters: MutableList<DimensionFilterItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var filters: MutableList<DimensionFilterItem>
        get() {
            return _filters ?: ArrayList<DimensionFilterItem>().also { _filters = it }
        }
        set(value) {
            _filters = value
        }

    fun addFilter(filterName:String, vararg filterValue:String):SliceScopeItemV2 {
        filters.add(DimensionFilterItem(filterName, mutableListOf(*filterValue)))
        return this
    }

    companion object {
        @JvmStatic
        fun create(name: String): SliceScopeItemV2 {
            return SliceScopeItemV2(name)
        }

        @JvmStatic
        fun create(): SliceScopeItemV2 {
            return SliceScopeItemV2()
        }
    }
}
