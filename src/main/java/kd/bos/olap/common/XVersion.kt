/*
 * Variant of Version whose text always shows an 'X' before major.minor, with extension helpers
 * that reuse Version's ifThen and ifThrow and cast the result back to XVersion?.
 */
package kd.bos.olap.common

class XVersion :Version
{
    constructor(majorVersion: Int, minorVersion: Int) : super(majorVersion, minorVersion)
    {
    
    }
    
    override val stringValue: String
        get() = "X$majorVersion.$minorVersion"
    
    companion object
    {
        fun XVersion?.ifThen(ifValue: Boolean, thenVersion: Version): XVersion?
        {
            return (this as Version?).ifThen(ifValue, thenVersion) as XVersion?
        }
        fun XVersion?.ifThrow(ifValue: Boolean, throwable: Throwable): XVersion?
        {
            return (this as Version?).ifThrow(ifValue, throwable) as XVersion?
        }
    }
}
