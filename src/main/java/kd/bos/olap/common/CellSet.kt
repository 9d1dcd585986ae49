package kd.bos.olap.common

import kd.bos.olap.dataSources.OlapDataReader

/**
 * Every row of a reader, read when the cell set is built: measures first, then dimensions, as the
 * reader yields them.
 */
class CellSet(reader: OlapDataReader) {
    val fieldNames: List<String> = List(reader.fieldCount) { reader.getFieldName(it) }
    val rows: List<Array<Any?>>

    init {
        val list = ArrayList<Array<Any?>>()
        while (reader.next()) {
            val values = arrayOfNulls<Any>(reader.fieldCount)
            reader.getValues(values)
            list.add(values)
        }
        rows = list
    }
}
