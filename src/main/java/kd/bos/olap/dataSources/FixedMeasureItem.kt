package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A measure set to one value on every cell a command touches.
 */
class FixedMeasureItem @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("value") val value: Any?
)
