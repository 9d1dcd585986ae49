/*
 * Select command that asks for distinct results, with an optional distinct count, and always sets
 * excludeNull on creation.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

open class DistinctSelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : SelectCommandInfo(
    dimensions, measures, filter
) {
    @JsonProperty("includeDistinctCount")
    private var _includeDistinctCount: Boolean? = null

    /**
     * Adds the 8.2 step when any measure is selected and the 9.17 step when the distinct count
     * flag is on.
     */
    override fun getMinServerVersion(): Version? {
        return super.getMinServerVersion().ifThen(!measures.isEmpty(), ver8_2)
            .ifThen(getIncludeDistinctCount(), ver9_17)
    }

    /**
     * Lets base class copying produce this subtype instead of a plain SelectCommandInfo.
     */
    protected override fun newInstance(): SelectCommandInfo {
        return DistinctSelectCommandInfo()
    }

    @JsonIgnore
    fun getIncludeDistinctCount(): Boolean {
        return _includeDistinctCount ?: false
    }

    @JsonIgnore
    fun setIncludeDistinctCount(value: Boolean) {
        // False is stored as null, so turning the option off leaves it out of the version check.
        _includeDistinctCount = if (value) true else null
    }

    init {
        super.excludeNull = true
    }

    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    private companion object {
        private val ver8_2 = Version(8, 2)
        private val ver9_17 = Version(9, 17)
    }
}
