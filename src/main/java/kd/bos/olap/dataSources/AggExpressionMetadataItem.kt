/*
 * Adds nothing to ExpressionMetadataItem except a constructor that takes no arguments.
 */
package kd.bos.olap.dataSources

class AggExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")
}
