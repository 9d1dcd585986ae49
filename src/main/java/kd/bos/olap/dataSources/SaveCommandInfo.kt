package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Writes rows: each row holds the members of dimensions, then the values of measures, in their
 * order. The fixed dimensions and fixed measures hold for every row.
 */
open class SaveCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String?>?,
    @JsonProperty("measures") measures: MutableList<String?>?,
    @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension?>?
) : CommandInfo(), IPSandboxCommand<SaveCommandInfo> {
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    @JsonProperty("dimensions")
    val dimensions: MutableList<String?> = dimensions ?: mutableListOf()

    @JsonProperty("measures")
    val measures: MutableList<String?> = measures ?: mutableListOf()

    @JsonProperty("fixedDimensions")
    val fixedDimensions: MutableList<FixedDimension?> = fixedDimensions ?: mutableListOf()

    @JsonProperty("fixedMeasures")
    var fixedMeasures: MutableList<FixedMeasureItem>? = null

    @JsonProperty("ignoreDataLock")
    var ignoreDataLock: Boolean = false

    open fun newInstance(): SaveCommandInfo {
        return SaveCommandInfo()
    }

    /**
     * Measure names, fixed ones too, are prefixed with the sandbox name: "Amount" in sandbox "sb"
     * gives "sb_Amount".
     */
    override fun copyAndConvert(sandboxName: String): SaveCommandInfo {
        val to = newInstance()
        to.dimensions.addAll(dimensions)
        measures.mapTo(to.measures) { "${sandboxName}_$it" }
        to.fixedDimensions.addAll(fixedDimensions)
        to.fixedMeasures = fixedMeasures?.mapTo(ArrayList()) { FixedMeasureItem("${sandboxName}_${it.name}", it.value) }
        to.ignoreDataLock = ignoreDataLock
        to.extProperties = extProperties
        return to
    }
}
