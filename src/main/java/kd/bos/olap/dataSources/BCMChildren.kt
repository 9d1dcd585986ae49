/*
 * Builds bcmChildren call text from one string parameter, formatted by
 * CustomFunction.formatSpecialParam, with funVersion 9.4. Instances come only from create.
 */
package kd.bos.olap.dataSources

import kd.bos.olap.common.Version

class BCMChildren private constructor(params: Array<Any>) : CustomFunction() {

    override val params: Array<Any> = params

    override val name: String = "bcmChildren"

    private val ver9_4 = Version(9,4)

    override val funVersion: Version
        get() {
            return ver9_4
        }

    override fun build(): String {
        // create always passes exactly one String, so first() and the cast succeed for every
        // instance made here.
        val pKey = params.first() as String
        return name + '(' + CustomFunction.formatSpecialParam(pKey) + ')'
    }

    companion object {
        @JvmStatic
        fun create(param:String): BCMChildren {
            return BCMChildren(arrayOf(param))
        }
    }
}
