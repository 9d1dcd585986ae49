/*
 * Expression metadata item subtype whose no-argument constructor gives an empty name.
 */
package kd.bos.olap.dataSources

class StoredExpressionMetadataItem constructor(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")
}
