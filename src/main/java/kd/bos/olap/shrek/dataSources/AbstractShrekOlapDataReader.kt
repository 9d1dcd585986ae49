/*
 * Base for readers of Shrek OLAP query results that describes the columns of a select query.
 * Columns are numbered with all measures first and then all dimensions. getFieldName and
 * getMetadataType both use that same split, so they must stay in step. For distinct queries the
 * constructor replaces the measure list of the passed-in command before counting columns. close
 * shuts the underlying connection.
 */
package kd.bos.olap.shrek.dataSources

import java.io.Closeable
import java.io.IOException
import java.util.ArrayList

import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.Res

abstract class AbstractShrekOlapDataReader(private val conn: Closeable, private val info: SelectCommandInfo,
                                           override val metadataBuilder: IMetadataBuilder) : IOlapDataReader {

    override val fieldCount: Int

    init {
        // Distinct queries carry only the "count" measure, or no measures at all
        if (info is DistinctSelectCommandInfo) {
            if (info.getIncludeDistinctCount()) {
                info.measures = mutableListOf("count")
            } else {
                info.measures = ArrayList()
            }
        }
        // Counted after the rewrite above, so a distinct query with count has the dimension count
        // plus one field.
        fieldCount = info.dimensions.size + info.measures.size
    }

    @Throws(IOException::class)
    override fun close() {
        conn.close()
    }

    /**
     * With 2 measures and 3 dimensions, indexes 0 and 1 give measures, index 3 gives
     * dimensions[1], and index 5 or more throws.
     */
    override fun getFieldName(index: Int): String {
        if (index < 0) {
            throw RuntimeException(Res.shrek_OlapDataReaderException_2)
        } else if (index < info.measures.size) {
            return info.measures.get(index)
        } else if (index < info.dimensions.size + info.measures.size) {
            return info.dimensions.get(index - info.measures.size)
        } else {
            throw RuntimeException(Res.shrek_OlapDataReaderException_3)
        }
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if (index < 0) {
            throw RuntimeException(Res.shrek_OlapDataReaderException_2)
        } else if (index < info.measures.size) {
            return MetadataTypes.Measure
        } else if (index < info.dimensions.size + info.measures.size) {
            return MetadataTypes.Dimension
        } else {
            throw RuntimeException(Res.shrek_OlapDataReaderException_3)
        }
    }

    companion object {

        const val separator = "dataValues"
    }

}
