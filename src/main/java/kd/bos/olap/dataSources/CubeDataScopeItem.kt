/*
 * Base type for cube data scope items, serialized polymorphically: Jackson writes and reads a
 * "type" property whose value picks the subclass, for example "sliceScope.v2" for
 * SliceScopeItemV2.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1"),
    JsonSubTypes.Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
    JsonSubTypes.Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"),
    JsonSubTypes.Type(value = SliceScopeItemV2::class, name = "sliceScope.v2")
)
abstract class CubeDataScopeItem(name: String) : MetadataItem(name)
