/*
 * Reads a select result from a text stream: a JSON header up to the data separator, then rows
 * parsed by a typed array reader. The header gives each column's data type and links every
 * dimension to its metadata. getValues then replaces the compact dimension codes in each row with
 * member objects. Columns run measures first, then dimensions, and field names and kinds come from
 * the command info, not the header. Callers call next and then getValues for each row, and close
 * releases the reader.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.BufferedReader
import java.io.IOException

import kd.bos.olap.dataSources.DistinctSelectCommandInfo
import kd.bos.olap.dataSources.IOlapDataReader
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.IOlapDataTypes
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.shrek.dataSources.AbstractShrekOlapDataReader
import kd.bos.olap.shrek.dataSources.ArrayJsonReader
import kd.bos.olap.shrek.dataSources.IntStringPair
import kd.bos.olap.shrek.dataSources.SelectMetaData
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

internal class OlapTcpDataReader(reader: BufferedReader, info: SelectCommandInfo,
                                        override val metadataBuilder: IMetadataBuilder) : IOlapDataReader {

    override val fieldCount:Int  ;
    private val reader: BufferedReader;
    private val metadata: SelectMetaData;
    private val jsonReader: ArrayJsonReader;
    private  val info: SelectCommandInfo;

    init {
        this.info = info;

        // A distinct select has either the single measure "count" or none. The caller's info is
        // changed, and fieldCount depends on it.
        if (info is DistinctSelectCommandInfo){
            if (info.getIncludeDistinctCount()) {
                info.measures = mutableListOf( "count" );
            }
            else {
                info.measures = ArrayList();
            }
        }

        // Columns are ordered measures first, then dimensions. With 2 measures and 3 dimensions,
        // fieldCount is 5 and index 3 is dimension 1.
        fieldCount = info.dimensions.size + info.measures.size;
        this.reader = reader;
        // Reads the header now, so the reader is left at the data when jsonReader is built below.
        metadata    = readMetaData();

        metadata.dimensions.forEach{
            it.dimensionMetadata = metadataBuilder.getDimension(it.name);
        }

        val dataTypes = Array<IOlapDataTypes>(fieldCount) {
            // Uses the header's types, measures by index and dimensions shifted by the measure
            // count, to match the column order of the rows.
            i -> if (i < info.measures.size) metadata.measures[i].dataType else metadata.dimensions[i - info.measures.size].dataType } ;

        jsonReader = ArrayJsonReader(dataTypes, reader);

    }

    private fun readMetaData(): SelectMetaData {
        // {"status":"success","fieldCount":1,"dimensions":["userId"],"measures":[{"name":"InvoiceNumber","dataType":"dtInt32"}],"dataValues":
        val str = reader.readLine();
        if (str == null) throw RuntimeException(Res.shrek_OlapDataReaderException_1);
        // A server error arrives as a plain text line instead of JSON.
        if (str.startsWith("status is error")) {
            throw RuntimeException(str);
        }
        var line = str;
        val jsonStr = StringBuffer();
        // Header lines are joined until a line holds the separator. That line is consumed but not
        // added to the JSON, and if the stream ends first, all lines read are parsed.
        while (line != null && line.indexOf(AbstractShrekOlapDataReader.separator) < 0) {
            jsonStr.append(line);
            line = reader.readLine();
        }

        return JsonHelper.jsonToObject(jsonStr.toString(), SelectMetaData::class.java);
    }

    /**
     * This and the map below are initialized after the init block, so metadata is already set when
     * they run.
     */
    private val meaSize = metadata.measures.size;

    //维度对应的Member映射
    private val numberStringMaps = Array<MutableList<Any>>(metadata.dimensions.size) { _ -> mutableListOf<Any>() };

    override fun next(): Boolean {
        return jsonReader.next();
    }

    override fun getValues( values: Array<Any?>):Int  {
        //把整数转成实体
        if (jsonReader.read(values)) {
            // Measure values stay as read, and only positions from meaSize onward are decoded.
            var i = meaSize ;
            if (meaSize < values.size) {
                do {
                    val memberIndex = i - meaSize;
                    val value = values[i];
                    val stringMap = numberStringMaps[memberIndex];
                    // A plain Int refers to a member already sent; for example, 0 gives the member
                    // stored from an earlier pair (0, "A").
                    if (value is Int) {
                        values[i] = stringMap[value]
                    } else if (value is IntStringPair) {
                        // A new member must take the next number, so with two members cached the
                        // pair must carry 2; otherwise require throws IllegalArgumentException.
                        require(value.number == stringMap.size);
                        val dimension = metadata.dimensions[memberIndex];

                        val obj = metadataBuilder.getMember(dimension, value.value);
                        stringMap.add(obj);
                        values[i] = obj;
                    } else {
                        throw  Res.getRuntimeException(Res.shrek_OlapDataReaderException_4, value);
                    }
                    i++;
                }
                while (i < values.size);
            }

            // Returns the column count for a row that was read and 0 when there are no more rows.
            return fieldCount
        }

        return 0
    }

    override fun close() {
        try {
            reader.close();
        } catch (e:IOException) {
            // The IOException is wrapped in an unchecked exception that keeps its message and
            // cause.
            throw RuntimeException(e.message, e);
        }
    }


    override fun getFieldName(index: Int): String {
        if (index < 0) {
            throw RuntimeException(Res.shrek_OlapDataReaderException_2);
        }
        else if (index < info.measures.size) {
            // Names come from the command info, which for a distinct select holds the measures set
            // in init.
            return info.measures[index];
        }
        else if (index < (info.dimensions.size + info.measures.size)) {
            return info.dimensions[index - info.measures.size];
        }
        else {
            throw RuntimeException(Res.shrek_OlapDataReaderException_3);
        }
    }

    override fun getMetadataType(index: Int): MetadataTypes {
        if (index < 0) {
            throw RuntimeException(Res.shrek_OlapDataReaderException_2);
        }
        if (index < info.measures.size) {
            return MetadataTypes.Measure;
        }
        else if (index < (info.dimensions.size + info.measures.size)) {
            return MetadataTypes.Dimension;
        }
        else {
            throw RuntimeException(Res.shrek_OlapDataReaderException_3);
        }
    }
}
