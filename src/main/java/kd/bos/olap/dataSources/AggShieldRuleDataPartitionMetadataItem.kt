/*
 * Adds no members to MetadataItem; it offers a second, argumentless constructor.
 */
package kd.bos.olap.dataSources

class AggShieldRuleDataPartitionMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
