package kd.bos.olap.dataSources

/**
 * 缓变参照元素-元数据
 */
class SlowEvolvingProfileMetadataItem {
    /**
     * 缓变属性名
     */
    var propertyName: String = ""

    /**
     * 参照集合的元数据项，如果无则不更新
     */
    var slowEvolvingSet: SlowEvolvingSetMetadataItem? = null
}
