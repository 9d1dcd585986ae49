/*
 * Holds the library's error texts as constants and turns one of them into a RuntimeException. A
 * caller passes a constant as the key, together with the values for its %s slots.
 * getRuntimeException formats them with String.format, so the exception message is the filled
 * pattern. The tests compare these filled texts, for example "unknown olap provider" and "illegal
 * path: ...".
 */
package kd.bos.olap.util

/**
 * The library's messages. Each constant is the message itself, a String.format pattern whose %s
 * are filled by getRuntimeException.
 */
object Res {
    const val arrayJsonReaderException_2 = "column %s: cannot read the value as %s: %s"
    const val arrayJsonReaderException_3 = "column %s: the value is not of type %s"
    const val arrayJsonReaderException_5 = "a row must be a JSON array of scalar values"
    const val arrayJsonReaderException_8 = "the size of a binary block does not match its check code"
    const val arrayJsonWriterException_2 = "expected an integer, got %s %s"
    /**
     * Two slots, in order: the number of values a row needs, then the position of the first
     * missing value.
     */
    const val ArrayJsonReaderException_1 = "a row must have %s values, value %s is missing"
    const val ArrayJsonReaderException_4 = "a row must have %s values, it has more"
    const val ArrayJsonReaderException_6 = "bad member text: %s"
    const val ArrayJsonReaderException_7 = "member text without its number: %s"
    const val CommonException_1 = "bad datasource: %s"
    const val MetadataCommandInfoException_1 = "measureAggShieldRule needs an X version server"
    const val OlapTcpClientException_1 = "not logged in: the server version is unknown"
    const val OlapTcpClientException_2 = "unexpected message from the server before a command: %s"
    const val OlapTcpClientException_3 = "unexpected message from the server: %s"
    const val PathsException_1 = "illegal path: %s"
    const val UnsupportedCommandInfoException = "unsupported command: %s"
    const val UnsupportedDataTypeException = "unsupported data type: %s"
    const val UnsupportedPSandboxCommandInfoException = "command not supported in a persistent sandbox: %s"
    const val VersionException_1 = "bad version: %s"
    /**
     * The first slot takes the server's version and the second takes the version the command
     * requires.
     */
    const val VersionException_2 = "the server version %s is lower than the version %s the command needs"
    const val olapConnectionFactoryException_1 = "unknown olap provider"
    const val shrek_OlapConnectionException_1 = "the user name must not contain ':'"
    const val shrek_OlapConnectionException_2 = "the user name must not be longer than 50 characters"
    const val shrek_OlapDataReaderException_1 = "the server sent an empty reply"
    const val shrek_OlapDataReaderException_2 = "the field index must not be negative"
    const val shrek_OlapDataReaderException_3 = "the field index is past the last field"
    const val shrek_OlapDataReaderException_4 = "unexpected member value: %s"

    /**
     * The key is used directly as the format pattern; nothing is looked up. For example,
     * getRuntimeException(PathsException_1, "x~cube1.bak") gives "illegal path: x~cube1.bak".
     * String.format ignores surplus args, and too few args make it throw
     * MissingFormatArgumentException instead of returning.
     */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        return RuntimeException(String.format(key, *args))
    }
}
