/*
 * Adds writes to ImmutablePropertyBag over the same backing map, keeping at most one spelling of
 * each key when case is ignored.
 */
package kd.bos.olap.common

open class PropertyBag(private val realMap :MutableMap<String,String> = HashMap<String,String>()) : ImmutablePropertyBag(realMap)
{
    open operator fun set(propertyName:String, value :String)
    {
        // An exact hit overwrites the value without validating the name again.
        if(realMap.containsKey(propertyName))
        {
            realMap[propertyName] = value
            return
        }
        // New names must be non-empty ASCII letters, digits or underscores; an existing case
        // variant is then replaced, so with "Name"="a" stored, set("NAME","b") leaves only
        // "NAME"="b".
        VerifyPropertyName(propertyName)
        val p = search(propertyName)
        if(p != null)
        {
            realMap.remove(p.key)
        }
        realMap[propertyName] = value
    }
    
    protected open fun VerifyPropertyName(propertyName: String): String
    {
        if ( ! isPropertyName(propertyName) ) throw IllegalArgumentException(propertyName)
        return propertyName
    }
    
    fun setOrRemove(propertyName: String, value: String?)
    {
        if(value == null)
            remove(propertyName)
        else
            this[propertyName] = value
    }
    
    fun remove(propertyName: String): Boolean
    {
        if (realMap.remove(propertyName)!=null) return true
        // Tries the exact key first, then removes only the first case-insensitive match.
        val p = search(propertyName)
        if(p != null)
        {
            realMap.remove(p.key)
            return true
        }
        return false
    }
    
    companion object {
        private fun isPropertyName(propertyName: String) :Boolean
        {
        return propertyName.length > 0 && propertyName.indices.all {
                val c = propertyName[it]
                (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || c == '_'
            }
        }
    }
}
