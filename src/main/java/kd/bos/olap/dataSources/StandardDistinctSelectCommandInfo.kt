/*
 * Distinct select command whose minimum server version always adds the ver10_4 condition to what
 * the parent class reports, because ifThen is given true. The no-argument constructor starts with
 * empty dimension, measure and filter lists.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olap.common.Version
import kd.bos.olap.common.Version.Companion.ifThen

class StandardDistinctSelectCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>?,
    @JsonProperty("measures") measures: MutableList<String>?,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
) : DistinctSelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    override fun getMinServerVersion(): Version? {
        return super.getMinServerVersion()
            .ifThen(true, ver10_4)
    }

    companion object{
        @Deprecated("正在废弃，现在版本已经默认开启",ReplaceWith("ver10_4"),DeprecationLevel.WARNING)
        private val ver10_4 = Version(10, 4)
    }
}
