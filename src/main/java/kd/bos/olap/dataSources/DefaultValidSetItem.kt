/*
 * Extends MetadataItem with nothing but a constructor that takes no arguments.
 */
package kd.bos.olap.dataSources

class DefaultValidSetItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
