package kd.bos.olap.dataSources

/**
 * 成员元数据项
 */
class MemberMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")

    /**
     * A member with an expression is computed from it.
     */
    var expression: ExpressionMetadataItem? = null

    var slowEvolvingProfiles: MutableList<SlowEvolvingProfileMetadataItem>? = null

    companion object {
        const val storageTypeKey = "storageType"
    }
}
