/*
 * Data types for dimensions, where string is the only one.
 */
package kd.bos.olap.metadata

enum class DimensionOlapDataTypes : IOlapDataTypes {
    string
}
