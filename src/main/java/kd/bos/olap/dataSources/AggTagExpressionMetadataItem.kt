/*
 * Keeps an aggregate-tag expression whose tags string lives in the inherited properties map under
 * the key tags, not as its own JSON field.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

class AggTagExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")

    @get:JsonIgnore
    @set:JsonIgnore
    var tags:String?
        get() {
            return properties.getValueOrNull("tags")
        }
        set(value) {
            properties.setOrRemove("tags", value)
        }
}
