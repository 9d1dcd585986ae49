/*
 * Extends MetadataItem without new members and can be built without arguments.
 */
package kd.bos.olap.dataSources

class AggShieldRuleBlackListMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
