package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.metadata.OlapDataTypes

/**
 * The header of a query reply: the dimensions and measures of its columns, in their order.
 */
internal class SelectMetaData @JsonCreator constructor(
    @JsonProperty("dimensions") val dimensions: List<DimensionItem>,
    @JsonProperty("measures") val measures: List<MeasureItem>
) {
    class MeasureItem @JsonCreator constructor(
        @JsonProperty("name") val name: String,
        @JsonProperty("dataType") val dataType: OlapDataTypes
    )
}
