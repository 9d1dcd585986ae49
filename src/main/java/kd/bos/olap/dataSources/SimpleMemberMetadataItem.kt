/*
 * Name-only metadata item; Jackson creates it through the empty-name constructor.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * 普通成员元数据项
 */
class SimpleMemberMetadataItem(
    name: String
) : MetadataItem(name = name) {
    @JsonCreator
    constructor() : this("")
}
