/*
 * A MetadataItem that adds only a constructor taking no arguments.
 */
package kd.bos.olap.dataSources

class PartitionMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
