package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Runs the commands one after another in one request.
 */
class BatchCommandInfo @JsonCreator constructor(
    @JsonProperty("commands") val commands: MutableList<CommandInfo>
) : CommandInfo() {
    constructor() : this(mutableListOf())
}
