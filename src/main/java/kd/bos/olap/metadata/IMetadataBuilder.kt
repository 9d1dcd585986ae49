package kd.bos.olap.metadata

import kd.bos.olap.shrek.dataSources.DimensionItem

/**
 * Turns what a reply names into the caller's objects: getDimension once a selected dimension,
 * kept as its dimensionMetadata, and getMember once a new member of it.
 */
interface IMetadataBuilder {
    fun getDimension(name: String): Any

    fun getMember(dimensionItem: DimensionItem, memberText: String): Any
}
