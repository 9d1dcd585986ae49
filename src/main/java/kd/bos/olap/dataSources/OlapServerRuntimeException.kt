package kd.bos.olap.dataSources

/**
 * An error the server answered; the cause carries the server side of it.
 */
class OlapServerRuntimeException(message: String, cause: Throwable?) : RuntimeException(message, cause) {
    companion object {
        fun create(info: ExceptionInfo): Throwable? {
            return info.stackTrace?.let { RuntimeException(it) }
        }
    }
}
