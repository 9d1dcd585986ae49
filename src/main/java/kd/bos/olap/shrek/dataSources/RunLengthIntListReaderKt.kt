@file:JvmName("RunLengthIntListReaderKt")

package kd.bos.olap.shrek.dataSources

/**
 * Masks to 0..255 so high-bit bytes never sign-extend.
 */
fun Byte.toIntNoNegative(): Int {
    return this.toInt() and 0x000000FF
}
