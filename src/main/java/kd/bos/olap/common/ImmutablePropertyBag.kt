/*
 * Wraps a string-to-string map as a read-only Map whose lookups try the exact key first and then
 * ignore case. Every Map member reads straight through to the wrapped map, so a subclass that
 * keeps the same map reference, such as PropertyBag, sees its own changes reflected here.
 */
package kd.bos.olap.common

open class ImmutablePropertyBag(private val realMap :Map<String,String> = LinkedHashMap<String,String>()) : Map<String,String>
{
    override fun containsKey(key: String): Boolean = realMap.containsKey(key)
    
    override fun containsValue(value: String): Boolean = realMap.containsValue(value)
    
    override fun isEmpty(): Boolean = realMap.isEmpty()
    
    override val entries: Set<Map.Entry<String, String>>
        get() = realMap.entries
    
    override val keys: Set<String>
        get() = realMap.keys
    
    override val size: Int
        get() = realMap.size
    
    override val values: Collection<String>
        get() = realMap.values
    
    
    // Falls back to a case-insensitive lookup and yields "" when nothing matches
    override operator fun get(key:String) : String
    {
        val v = realMap[key]
        if(v != null) return v
        val p = search(key)
        // Unlike getValueOrNull, a missing key gives an empty result rather than null, so callers
        // cannot tell an absent key from a blank value here.
        return p?.value ?: ""
    }
    
    // Case-insensitive search for an entry whose key matches propertyName
    protected fun search(propertyName: String) : Map.Entry<String,String>?
    {
        val key = propertyName.toLowerCase()
        for(c in realMap.entries)
        {
            // Length is compared before lowercasing as a cheap filter; when several keys differ
            // only in case, the first one in the map's iteration order wins.
            if( c.key.length == key.length && c.key.toLowerCase() == key ) return c
        }
        return null
    }
    
    fun getValueOrNull(key: String) : String?
    {
        val v = realMap[key]
        if(v != null) return v
        val p = search(key)
        return p?.value
    }
    
    fun contains(propertyName: String) : Boolean
    {
        if(realMap.containsKey(propertyName)) return true
        val p = search(propertyName)
        return p != null
    }
    
    val count: Int
        get() {
            return realMap.size
        }
}
