/*
 * Keeps the JSON shape of SaveCommandInfo without fixedMeasures and ignoreDataLock. Its
 * constructor takes non-null lists where the parent's constructor accepts null ones.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The "fixedMeasures" and "ignoreDataLock" properties are neither written to nor read from JSON
 * for this type.
 */
@Deprecated(message = "Not compatible with new design features")
@JsonIgnoreProperties("fixedMeasures", "ignoreDataLock")
class SaveCommandInfoV1 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String?>,
    @JsonProperty("measures") measures: MutableList<String?>,
    @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension?>
) : SaveCommandInfo(dimensions, measures, fixedDimensions) {
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    /**
     * Makes the inherited copyAndConvert return a SaveCommandInfoV1, so a sandbox copy keeps this
     * type; the two ignored properties are still copied in memory.
     */
    override fun newInstance(): SaveCommandInfo {
        return SaveCommandInfoV1()
    }
}
