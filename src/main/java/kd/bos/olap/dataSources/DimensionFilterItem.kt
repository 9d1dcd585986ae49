package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Keeps the cells whose member of the dimension is one of the values.
 */
class DimensionFilterItem @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("values") val values: MutableList<String>
) {
    companion object {
        fun addFilter(filter: MutableList<DimensionFilterItem>, name: String, values: Array<out String>) {
            addFilterCore(filter, name, *values)
        }

        /**
         * Values for a dimension that already has an item are added to that item.
         */
        internal fun addFilterCore(filter: MutableList<DimensionFilterItem>, name: String, vararg values: String) {
            val item = filter.firstOrNull { it.name == name }
                ?: DimensionFilterItem(name, mutableListOf()).also { filter.add(it) }
            item.values.addAll(values)
        }
    }
}
