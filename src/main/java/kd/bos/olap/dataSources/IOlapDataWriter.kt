package kd.bos.olap.dataSources

import java.io.Closeable

/**
 * Writes the rows of a SaveCommandInfo; close sends the end and checks the server's answer.
 */
interface IOlapDataWriter : Closeable {
    /**
     * One row: the members of the command's dimensions, then the values of its measures.
     */
    fun write(values: Array<Any?>)
}
