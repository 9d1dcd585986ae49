/*
 * A MetadataItem with no members of its own, plus an argumentless constructor.
 */
package kd.bos.olap.dataSources

class AggFactorMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
