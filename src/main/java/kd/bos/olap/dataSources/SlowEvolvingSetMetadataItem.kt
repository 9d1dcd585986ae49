package kd.bos.olap.dataSources

/**
 * 缓变参照集合-元数据
 */
open class SlowEvolvingSetMetadataItem
