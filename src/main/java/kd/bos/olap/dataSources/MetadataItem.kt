/*
 * Serves as the base for metadata items that Jackson reads and writes by a "type" name, each
 * holding a name and a map from string keys to string values. Only the raw map is serialized, and
 * callers reach it through a PropertyBag built on first access.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeInfo.As
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id

import kd.bos.olap.common.PropertyBag
import kd.bos.olap.validdata.DefaultValidDataRuleMetadataItem

/**
 * The subtype name goes into a "type" property, for example "sliceScope.v1" or "sliceScope.v2",
 * which select different classes when the JSON is read.
 */
@JsonTypeInfo(use = Id.NAME, include = As.PROPERTY, property = "type")
@JsonSubTypes(
        Type(value = MemberMetadataItem::class, name = "member.v1"),
        Type(value = PartitionMetadataItem::class, name = "partition.v1"),
        Type(value = AggFactorMetadataItem::class, name = "aggFactor.v1"),
        Type(value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"),
        Type(value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1"),
        Type(value = DefaultValidSetItem::class, name = "validSet.v1"),
        Type(value = DefaultValidDataRuleMetadataItem::class, name = "validRule.v1"),
        Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1"),
        Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
        Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"),
        Type(value = PiecewisePairMetadataItem::class, name = "piecewisePair.v1"),
        Type(value = SliceScopeItemV2::class, name = "sliceScope.v2"),
        Type(value = TagMetadataItem::class, name = "tag.v1"),
        Type(value = SimpleMemberMetadataItem::class, name = "simpleMember.v1")
)
open class MetadataItem(
        @JsonProperty("name")
        var name: String = "") {
    /**
     * Stays null until JSON fills it or properties is first read; in that case an empty map is
     * created and stored back here, so the field is no longer null afterwards.
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * Built once on first read and then cached; JsonIgnore keeps the bag itself out of the JSON,
     * leaving _properties as the serialized form.
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy {
        PropertyBag(_properties ?: HashMap<String, String>().also { _properties = it })
    }
}
