/*
 * Extends ExpressionMetadataItem with no new members, only an argumentless constructor.
 */
package kd.bos.olap.dataSources

class PiecewiseExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")
}
