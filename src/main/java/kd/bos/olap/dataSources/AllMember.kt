/*
 * Builds the parameterless allMember() call text as a CustomFunction with funVersion 9.25. The
 * constructor is private, so instances come only from create.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version

class AllMember private constructor() : CustomFunction() {
    override val params: Array<Any>
        get() = arrayOf()

    override val name: String = "allMember"

    private val ver9_25 = Version(9,25)

    override val funVersion: Version
        get() {
            return ver9_25
        }

    override fun build():String {
        return this.name + "()"
    }

    companion object {
        @JvmStatic
        fun create(): AllMember {
            return AllMember()
        }
    }
}
