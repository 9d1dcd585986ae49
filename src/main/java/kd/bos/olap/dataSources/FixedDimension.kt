package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A dimension whose member is the same for every row written, so the rows leave it out.
 */
class FixedDimension @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("value") val value: String
)
