/*
 * Adds no members to ExpressionMetadataItem and can be built without arguments.
 */
package kd.bos.olap.dataSources

class PiecewiseExpressionMetadataItemV2(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")
}
