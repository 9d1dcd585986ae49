package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Orders the rows by a measure or dimension; type is "asc" or "desc".
 */
class OrderByItem @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("type") val type: String
)
