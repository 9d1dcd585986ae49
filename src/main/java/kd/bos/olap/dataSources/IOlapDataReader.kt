package kd.bos.olap.dataSources

import java.io.Closeable

import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes

/**
 * Reads a query's rows: fields are the measures first, then the dimensions.
 */
interface IOlapDataReader : Closeable {
    val fieldCount: Int
    val metadataBuilder: IMetadataBuilder

    /**
     * Moves to the next row; false when none is left.
     */
    fun next(): Boolean

    /**
     * Fills values, sized fieldCount, with the current row and returns the number of fields.
     */
    fun getValues(values: Array<Any?>): Int

    fun getFieldName(index: Int): String

    fun getMetadataType(index: Int): MetadataTypes
}
