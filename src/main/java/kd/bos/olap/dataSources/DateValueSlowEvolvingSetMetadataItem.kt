/*
 * Holds a date model name, an initial value and an ordered list of lower-limit and value pairs.
 */
package kd.bos.olap.dataSources

class DateValueSlowEvolvingSetMetadataItem : SlowEvolvingSetMetadataItem() {
    var dateModel:String = ""
    val items: MutableList<DateValueSlowEvolvingPairMetadataItem> = ArrayList()
    var initValue:Any? = null
    companion object{
        const val BCM_GET_DATE = "bcmGetDate"
    }
}
