package kd.bos.olap.shrek.dataSources

/**
 * A member sent for the first time in its column: its number there and its text.
 */
internal class IntStringPair(val number: Int, val value: String)
