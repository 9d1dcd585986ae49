/*
 * A MetadataItem with no members of its own, plus an argumentless constructor.
 */
package kd.bos.olap.dataSources

class PiecewisePairMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
