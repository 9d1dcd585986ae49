/*
 * Defines the abstract base for expression metadata items and registers the eight concrete
 * subtypes that Jackson may read them as, each keyed by a versioned name.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeInfo.As
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id

/**
 * The subtype name is kept in a "type" property, so "piecewiseExpression.v1" and
 * "piecewiseExpression.v2" select different classes; a value not listed here cannot be mapped to a
 * subtype.
 */
@JsonTypeInfo(use = Id.NAME, include = As.PROPERTY, property = "type")
@JsonSubTypes(
        Type(value = AggExpressionMetadataItem::class, name = "aggExpression.v1"),
        Type(value = PiecewiseExpressionMetadataItem::class, name = "piecewiseExpression.v1"),
        Type(value = PiecewiseExpressionMetadataItemV2::class, name = "piecewiseExpression.v2"),
        Type(value = StoredExpressionMetadataItem::class, name = "storedExpression.v1"),
        Type(value = AggFunExpressionMetadataItem::class, name = "aggFunExpression.v1"),
        Type(value = AggTagExpressionMetadataItem::class, name = "aggTagExpression.v1"),
        Type(value = AggFunSlowEvolvingExpressionMetadataItem::class, name = "aggFunSlowEvolvingExpression.v1"),
        Type(value = AggTagSlowEvolvingExpressionMetadataItem::class, name = "aggTagSlowEvolvingExpression.v1")
)
abstract class ExpressionMetadataItem(name: String) : MetadataItem(name)
