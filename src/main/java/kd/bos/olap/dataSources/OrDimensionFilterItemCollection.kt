package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A cell passes when it passes any one of the AND collections.
 */
class OrDimensionFilterItemCollection @JsonCreator constructor(
    @JsonProperty("orFilters") val orFilters: MutableList<AndDimensionFilterItemCollection>
) {
    fun addOrFilter(item: AndDimensionFilterItemCollection) {
        orFilters.add(item)
    }
}
