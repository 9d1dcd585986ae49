package kd.bos.olap.dataSources

/**
 * The server's error as JSON: its message and, where it sends one, its own stack trace.
 */
class ExceptionInfo(var errorMsg: String = "", var stackTrace: String? = null)
