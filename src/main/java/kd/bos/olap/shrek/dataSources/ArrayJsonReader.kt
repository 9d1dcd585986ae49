/*
 * Reads rows from JSON input in which each row is a flat top-level array of scalars, and turns
 * each element into a typed value. The constructor picks one converter per column from the column
 * types, using a mapping chosen by client version. The caller alternates calls: next() moves to
 * the first element of the next array, then read() fills the caller's array and consumes tokens up
 * to and including the closing bracket. Converters hold no state and act on the parser's current
 * token, so each one is a single instance shared by all readers.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.Reader
import java.math.BigDecimal
import kd.bos.olap.metadata.DimensionOlapDataTypes
import kd.bos.olap.metadata.IOlapDataTypes
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

class ArrayJsonReader(private val arrayTypes: Array<IOlapDataTypes>, reader: Reader, clientVersion: Int = 3) {
    private val parser = JsonHelper.defaultFactory.createParser(reader)
    /**
     * One converter per column, in column order. Version 1 reads dimension strings as plain text
     * and has no bigDecimal mapping. Version 3 parses dimension strings as "<digits>:<text>". Any
     * other version throws during construction.
     */
    private val converters = Array<TypeConverter>(arrayTypes.count(), { i ->
        when (clientVersion) {
            1 -> TypeConverter.getConverterV1(arrayTypes[i])
            3 -> TypeConverter.getConverter(arrayTypes[i])
            else -> {
                throw RuntimeException()
            }
        }
    })
    /**
     * Holds the first element token that next() found, or null once the input has no more rows.
     * read() starts from this token.
     */
    private var currentToken: JsonToken? = null
    /**
     * Returns false only when the input ends cleanly between arrays. Malformed input makes
     * moveToFirstElement throw instead.
     */
    fun next(): Boolean {
        val token = moveToFirstElement()
        currentToken = token
        return token != null
    }

    fun read(values: Array<Any?>): Boolean {
        require(values.count() == arrayTypes.count())
        // If next() found no row, returns false without touching values.
        var token: JsonToken? = currentToken ?: return false
        for (i in 0..arrayTypes.count() - 1) {
            // A nested array or object fails here. So does a row with fewer elements than columns,
            // because its END_ARRAY arrives early. The error reports the expected count and the
            // column index.
            if (token == null || !token.isScalarValue) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_1, arrayTypes.count(), i)
            }
            val converter = converters[i]
            // A converter accepts its primary token or any token in its support set. A JSON null
            // is in no support set, so it always reaches the null branch below.
            if (token == converter.token || converter.isSupportToken(token)) {
                try {
                    values[i] = converter.convert(parser)
                } catch (ex: Exception) {
                    // Parse failures inside a converter, such as bad decimal text or an
                    // out-of-range integer, are rewrapped here with the column index and type
                    // name.
                    throw Res.getRuntimeException(Res.arrayJsonReaderException_2, i, converter.typeName, ex.message)

                }
            } else if (token === JsonToken.VALUE_NULL) {
                values[i] = null
            } else {
                throw Res.getRuntimeException(Res.arrayJsonReaderException_3, i, converter.typeName)
            }
            // Advances after every column, so after the last column the token must be END_ARRAY.
            // An extra element leaves a scalar here, which fails the check below.
            token = parser.nextToken()
        }
        if (token == null || token != JsonToken.END_ARRAY) {
            throw Res.getRuntimeException(Res.ArrayJsonReaderException_4, arrayTypes.count())
        }
        return true
    }

    /**
     * Small state machine: state 0 expects START_ARRAY and state 1 expects the first scalar. End
     * of input in state 0 means no more rows. End of input after the bracket means a truncated
     * row, which throws. An empty array [] throws, as does an array wrapped in an outer array
     * (START_ARRAY seen in state 1). A scalar left over because read() was skipped also throws.
     */
    private fun moveToFirstElement(): JsonToken? {
        var state = 0
        var token = parser.nextToken()
        while (null != token) {
            if (token == JsonToken.START_ARRAY && state == 0) {
                state = 1
                token = parser.nextToken()
            } else if (token.isScalarValue && state == 1) {
                return token
            } else {
                throw Res.getRuntimeException(Res.arrayJsonReaderException_5)
            }
        }
        if (state == 0) {
            return null
        }
        throw Res.getRuntimeException(Res.arrayJsonReaderException_5)
    }

    // Parses strings of the form "<digits>:<text>" into a number and the text after the colon
    private object NumberStringParser {
        /**
         * Accumulates leading digits until the first colon. For example, "12:abc" gives (12,
         * "abc"), "12:" gives (12, ""), and ":x" gives (0, "x"). "a1:x" throws on the 'a', and
         * "12" with no colon throws the missing-colon error.
         */
        fun parse(str: String): IntStringPair {
            var intValue = 0
            var valueIndex = -1
            for (index in str.indices) {
                val c = str[index]
                if ('0' <= c && c <= '9') {
                    intValue = (intValue * 10) + (c - '0')
                } else if (c == ':') {
                    valueIndex = index
                    break
                } else {
                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_6, str)
                }
            }
            if (valueIndex < 0) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_7, str)
            }
            // A digit run too long for Int can wrap; if the result is negative, require throws
            // IllegalArgumentException.
            require(intValue >= 0)
            if (valueIndex == str.length - 1) {
                return IntStringPair(intValue, "")
            }
            val value = str.substring(valueIndex + 1)
            return IntStringPair(intValue, value)
        }
    }

    /**
     * read() accepts a token that equals token or that isSupportToken accepts. typeName appears
     * only in error messages.
     */
    abstract class TypeConverter {
        abstract val typeName: String
        abstract val token: JsonToken
        abstract fun isSupportToken(token: JsonToken): Boolean
        abstract fun convert(parser: JsonParser): Any?

        companion object {
            // Stateless singletons shared by every reader and column.
            private val Decimal = DecimalConverter()
            private val Object = ObjectConverter()
            private val Int32 = Int32Converter()
            private val Int64 = Int64Converter()
            private val StringV1 = StringConverter()
            private val StringV3 = StringConverterV3()
            private val BigDecimal = BigDecimalConverter()
            // Types are compared by identity, so only these exact type instances map to a
            // converter.
            fun getConverterV1(type: IOlapDataTypes): TypeConverter {
                if (type === OlapDataTypes.`object`) {
                    return Object;
                } else if (type === OlapDataTypes.decimal) {
                    return Decimal;
                } else if (type === OlapDataTypes.int32) {
                    return Int32;
                } else if (type === OlapDataTypes.string) {
                    return StringV1;
                } else if (type === OlapDataTypes.int64) {
                    return Int64;
                } else if (type === DimensionOlapDataTypes.string) {
                    return StringV1;
                } else {
                    throw Res.getRuntimeException(Res.UnsupportedDataTypeException, type.toString())
                }
            }
            // Same as version 1, except it adds bigDecimal and routes dimension strings to the
            // number-and-text parser.
            fun getConverter(type: IOlapDataTypes): TypeConverter {
                if (type === OlapDataTypes.`object`) {
                    return Object;
                } else if (type === OlapDataTypes.decimal) {
                    return Decimal;
                } else if (type === OlapDataTypes.int32) {
                    return Int32;
                } else if (type === OlapDataTypes.string) {
                    return StringV1;
                } else if (type === OlapDataTypes.int64) {
                    return Int64;
                } else if (type === OlapDataTypes.bigDecimal) {
                    return BigDecimal;
                } else if (type === DimensionOlapDataTypes.string) {
                    return StringV3;
                } else {
                    throw Res.getRuntimeException(Res.UnsupportedDataTypeException, type.toString())
                }
            }

        }
    }

    private class DecimalConverter : TypeConverter() {
        override val typeName: String
            get() = "decimal"
        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_FLOAT

        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_NUMBER_INT || token === JsonToken.VALUE_NUMBER_FLOAT || token === JsonToken.VALUE_STRING

        /**
         * Reads the raw text of a number or string token. Empty text and "0" yield BigDecimal.ZERO
         * without parsing; other text goes to the BigDecimal constructor. For example, "1.50"
         * gives 1.50 and "abc" throws NumberFormatException.
         */
        override fun convert(parser: JsonParser): Any? {
            val value = parser.text
            return if (value == null) {
                null
            } else if (value.isEmpty() || value == "0") {
                BigDecimal.ZERO
            } else {
                BigDecimal(value)
            }
        }
    }

    private class Int32Converter : TypeConverter() {
        override val typeName: String
            get() = "int32"
        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_INT

        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_NUMBER_INT

        /**
         * Jackson raises an error when the number does not fit in Int; read() rewraps that error.
         */
        override fun convert(parser: JsonParser): Any? {
            return parser.intValue
        }
    }

    private class Int64Converter : TypeConverter() {
        override val typeName: String
            get() = "int64"

        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_INT

        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_NUMBER_INT

        override fun convert(parser: JsonParser): Any? {
            return parser.longValue
        }
    }

    private class StringConverterV3 : TypeConverter() {
        override val typeName: String
            get() = "string"
        override val token: JsonToken
            get() = JsonToken.VALUE_STRING

        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_NUMBER_INT || token === JsonToken.VALUE_STRING


        /**
         * An integer token yields a plain Int, while a string yields an IntStringPair: for
         * example, 7 gives 7 and "7:East" gives (7, "East").
         */
        override fun convert(parser: JsonParser): Any? {
            return when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_INT -> parser.intValue;
                JsonToken.VALUE_STRING -> NumberStringParser.parse(parser.text);
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, parser.currentToken)
            }
        }
    }

    private class StringConverter : TypeConverter() {
        override val typeName: String
            get() = "string"
        override val token: JsonToken
            get() = JsonToken.VALUE_STRING

        /**
         * Numbers are rejected, so a numeric element in a version-1 string column fails in read().
         */
        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_STRING

        override fun convert(parser: JsonParser): Any? {
            return parser.text;
        }
    }

    private class ObjectConverter : TypeConverter() {
        override val typeName: String
            get() = "object"

        /**
         * The primary token VALUE_NUMBER_FLOAT is not in the support set but is still accepted
         * through the token check in read().
         */
        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_FLOAT

        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_NUMBER_INT || token === JsonToken.VALUE_STRING
                || token === JsonToken.VALUE_TRUE || token === JsonToken.VALUE_FALSE

        /**
         * Floats are built from their text, so 2.50 keeps its written scale as BigDecimal("2.50").
         * Integers become Long and booleans become Boolean. Strings pass through unchanged.
         */
        override fun convert(parser: JsonParser): Any? {
            return when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_FLOAT -> BigDecimal(parser.text)
                JsonToken.VALUE_NUMBER_INT -> parser.longValue
                JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> parser.booleanValue
                JsonToken.VALUE_STRING -> parser.text
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, parser.currentToken)
            }
        }
    }

    private class BigDecimalConverter : TypeConverter() {
        override val typeName: String
            get() = "bigDecimal"
        override val token: JsonToken
            get() = JsonToken.VALUE_NUMBER_FLOAT

        override fun isSupportToken(token: JsonToken): Boolean
                = token === JsonToken.VALUE_NUMBER_INT || token === JsonToken.VALUE_NUMBER_FLOAT || token === JsonToken.VALUE_STRING

        /**
         * Same conversion as DecimalConverter. Only typeName differs, and it is used in error
         * messages.
         */
        override fun convert(parser: JsonParser): Any? {
            val value = parser.text
            return if (value == null) {
                null
            } else if (value.isEmpty() || value == "0") {
                BigDecimal.ZERO
            } else {
                BigDecimal(value)
            }
        }
    }
}
