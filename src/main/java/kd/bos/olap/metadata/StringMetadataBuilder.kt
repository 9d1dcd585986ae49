package kd.bos.olap.metadata

import kd.bos.olap.shrek.dataSources.DimensionItem

/**
 * Keeps dimensions and members as their names.
 */
object StringMetadataBuilder : IMetadataBuilder {
    override fun getDimension(name: String): Any = name

    override fun getMember(dimensionItem: DimensionItem, memberText: String): Any = memberText
}
