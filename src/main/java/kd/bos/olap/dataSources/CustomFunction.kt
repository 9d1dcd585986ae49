/*
 * Base for custom functions rendered as text: subclasses supply a name, parameters, a build string
 * and a version, and create wraps the built text in backticks.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version

abstract class CustomFunction {
    internal abstract val name: String
    internal abstract val params: Array<Any>

    internal abstract fun build(): String
    internal fun create(): String = "`${build()}`"
    internal abstract val funVersion: Version

    /**
     * Combines funVersion with the funVersion of each direct parameter that is itself a
     * CustomFunction; deeper nested parameters are not visited.
     */
    internal val maxVersion: Version?
        get() {
            var maxVersion: Version? = funVersion
            val funParams = params.filterIsInstance<CustomFunction>()
            funParams.forEach {
                maxVersion = Version.max(maxVersion, it.funVersion)
            }

            return maxVersion
        }

    companion object {
        internal fun formatSpecialParam(value: String): String = "`$value`"
    }
}
