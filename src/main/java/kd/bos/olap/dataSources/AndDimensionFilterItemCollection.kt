/*
 * Holds a list of dimension filter items that Jackson fills through the andFilters constructor
 * parameter, defaulting to an empty ArrayList. addFilter appends through
 * DimensionFilterItem.addFilter.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AndDimensionFilterItemCollection {
    @JvmOverloads
    constructor(@JsonProperty("andFilters") andFilters: MutableList<DimensionFilterItem> = ArrayList()) {
        this.andFilters = andFilters
    }
    var andFilters: MutableList<DimensionFilterItem>

    /**
     * 添加过滤项
     * @param filterName 过滤项名称
     * @param filterValue 过滤项值
     * @return 当前集合
     */
    @JsonIgnore
    fun addFilter(filterName: String, vararg filterValue: String): AndDimensionFilterItemCollection  {
        DimensionFilterItem.addFilter(this.andFilters, filterName, filterValue)
        // Returns the same instance so calls chain, as in create().addFilter("a",
        // "x").addFilter("b", "y").
        return this
    }

    companion object {
        @JvmStatic
        fun create(): AndDimensionFilterItemCollection {
            return AndDimensionFilterItemCollection()
        }
    }
}
