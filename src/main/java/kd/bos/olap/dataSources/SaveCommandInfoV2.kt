/*
 * Save command that Jackson builds from the dimensions, measures and fixedDimensions keys while
 * ignoring fixedMeasures and ignoreDataLock in JSON. Its newInstance yields an empty
 * SaveCommandInfoV2 rather than the base type.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties("fixedMeasures", "ignoreDataLock")
class SaveCommandInfoV2 @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String?>,
    @JsonProperty("measures") measures: MutableList<String?>,
    @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension?>
) : SaveCommandInfo(dimensions, measures, fixedDimensions) {
    /**
     * 初始化空的 SaveCommandInfoV2 对象
     */
    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    /**
     * 新建一个SaveCommandInfo对象
     * @return 返回SaveCommandInfo对象
     */
    override fun newInstance(): SaveCommandInfo {
        return SaveCommandInfoV2()
    }
}
