/*
 * String names of the measure storage formats. All but the decimal and object names carry a
 * version suffix such as .v1 or .v3.
 */
package kd.bos.olap.metadata

object OlapDataFormats {
    @Suppress("MemberVisibilityCanBePrivate")
    const val MeasureFormat_Decimal = "decimal"

    @Suppress("MemberVisibilityCanBePrivate")
    const val MeasureFormat_Object = "object"

    const val MeasureFormat_Dif = "dif.v1"
    const val MeasureFormat_SparseObject = "sparseObject.v1"
    const val MeasureFormat_ObjectV3 = "object.v3"
    const val MeasureFormat_Int64 = "int64.v1"
    const val MeasureFormat_Int32 = "int32.v1"
    const val MeasureFormat_BigDecimal = "bigDecimal.v1"
}
