/*
 * Keeps slow-evolving aggregate-tag settings. The observed property names are a string entry in
 * the inherited properties map, and baseExpression references a separate
 * AggTagExpressionMetadataItem.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

class AggTagSlowEvolvingExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")

    @get:JsonIgnore
    @set:JsonIgnore
    var observedPropertyNames:String?
        get() {
            return properties.getValueOrNull("observedPropertyNames")
        }
        set(value) {
            properties.setOrRemove("observedPropertyNames", value)
        }

    var baseExpression:AggTagExpressionMetadataItem?=null
}
