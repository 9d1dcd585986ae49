/*
 * Pairs a value with an integer lower limit, defaulting to zero and null.
 */
package kd.bos.olap.dataSources

class DateValueSlowEvolvingPairMetadataItem(
    var lowerLimit:Int = 0,
    var value:Any? = null
) {
}
