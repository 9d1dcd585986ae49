/*
 * Builds the text of an excludeMember function call from string and nested function parameters,
 * needing server version 9.25.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version

class ExcludeMember private constructor() : CustomFunction() {
    override val name = "excludeMember"
    private val _params: MutableList<Any> = ArrayList()

    override val params: Array<Any>
        get() {
            return _params.toTypedArray()
        }

    fun appendParam(customFunction: CustomFunction): ExcludeMember {
        _params.add(customFunction)
        return this
    }

    fun appendParam(vararg param: String): ExcludeMember {
        param.forEach { _params.add(it) }
        return this
    }

    /**
     * Strings are wrapped in backticks and nested functions use their build text without outer
     * backticks, joined by commas; for example appendParam("a", "b") gives excludeMember(`a`,`b`),
     * and create then backticks the whole text.
     */
    override fun build(): String {
        val funBuilder = StringBuilder(name + "(")
        for ((i, v) in params.withIndex()) {
            if (v is String) {
                funBuilder.append(CustomFunction.formatSpecialParam(v))
            } else if (v is CustomFunction) {
                funBuilder.append(v.build())
            }
            if (i != params.size - 1) {
                funBuilder.append(',')
            }
        }
        funBuilder.append(')')
        return funBuilder.toString()
    }

    override val funVersion: Version
        get() {
            return ver9_25
        }

    private val ver9_25 = Version(9, 25)

    companion object {
        // The only way to get an instance, since the constructor is private.
        @JvmStatic
        fun create(): ExcludeMember {
            return ExcludeMember()
        }
    }
}
