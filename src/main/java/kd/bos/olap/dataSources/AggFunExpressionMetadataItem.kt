/*
 * Keeps aggregate-function expression settings as string entries in the inherited properties map,
 * through accessors that JSON skips. The predefined factor list lives in its own field, which
 * Jackson serializes as predefinedFactors.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggFunExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    constructor() : this("")

    @get:JsonIgnore
    @set:JsonIgnore
    var aggOperatorExpression:String?
        get() {
            return properties.getValueOrNull("aggOperatorExpression")
        }
        set(value) {
            properties.setOrRemove("aggOperatorExpression", value)
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var usingPredefinedFactors: Boolean
        get() {
            // A missing entry reads as "", so as false.
            return properties["usingPredefinedFactors"].toBoolean()
        }
        set(value) {
            // Only true is stored. False removes the key, so false and a missing key read back the
            // same.
            if (value) {
                properties.set("usingPredefinedFactors", "true")
            } else {
                properties.remove("usingPredefinedFactors")
            }
        }

    @JsonProperty("predefinedFactors")
    private var _predefinedFactors: MutableList<AggFactorMetadataItem>? = null;
    @get:JsonIgnore
    @set:JsonIgnore
    var predefinedFactors: MutableList<AggFactorMetadataItem>
        get() {
            // Creates and caches an empty list on first read, so items a caller adds to the
            // returned list stay in the object and get serialized.
            return _predefinedFactors ?: ArrayList<AggFactorMetadataItem>().also { _predefinedFactors = it };
        }
        set(value) {
            // Replaces the whole list instance; later reads return this same list.
            _predefinedFactors = value;
        }
}
