package kd.bos.olap.dataSources

/**
 * A command that can run in a persistent sandbox: copyAndConvert gives a copy that works on the
 * sandbox's measures.
 */
interface IPSandboxCommand<out T : CommandInfo> {
    fun copyAndConvert(sandboxName: String): T
}
