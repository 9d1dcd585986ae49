/*
 * Deprecated variant of the select command whose JSON mapping ignores top,
 * excludeDynamicCalcResult, includeDynamicMemberWhenNullFilter, measureFilter and orderBy.
 * Overriding newInstance makes copyAndConvert produce a SelectCommandInfoV1 instead of the base
 * type.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@Deprecated(message = "Not compatible with new design features")
@JsonIgnoreProperties("top", "excludeDynamicCalcResult", "includeDynamicMemberWhenNullFilter",
    "measureFilter", "orderBy")
class SelectCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : SelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    override fun newInstance(): SelectCommandInfo{
        return SelectCommandInfoV1()
    }
}
