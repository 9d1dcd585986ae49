package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Calls a server function by name; the server answers a PropertyBag.
 */
class FunctionCommandInfo @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("parameters") val parameters: Map<String, String>
) : CommandInfo()
