/*
 * Holds one dimension's name and data type, which Jackson fills through the creator constructor.
 * dimensionMetadata is left out of JSON and must be set before it is read.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olap.metadata.DimensionOlapDataTypes

class DimensionItem @JsonCreator constructor (
        @JsonProperty("name")
        val name: String,
        @JsonProperty("dataType")
        val dataType: DimensionOlapDataTypes) {

    @JsonIgnore
    lateinit var dimensionMetadata : Any

}
