/*
 * General OLAP value types, with object escaped in backticks because it is a Kotlin keyword.
 */
package kd.bos.olap.metadata

enum class OlapDataTypes : IOlapDataTypes {
    `object`,
    decimal,
    string,
    ubyte,
    enum_,
    int32,
    int64,
    date,
    time,
    boolean_,
    bigDecimal,
}
