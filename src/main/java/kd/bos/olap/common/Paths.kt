/*
 * Builds filesystem paths after screening their parts. The first part must not contain "..", and
 * each further part is rejected if it holds a separator, "..", ':', '~' or "%00"; both checks
 * throw Res's runtime exception.
 */
package kd.bos.olap.common

import java.nio.file.Path
import kd.bos.olap.backup.DirectFile
import kd.bos.olap.util.Res

object Paths {
    fun get(first: String, vararg more: String): Path
    {
        checkPath(first)
        more.forEach(::checkName)
        return java.nio.file.Paths.get(first, *more)
    }
    
    internal fun checkPath(path: String) : String
    {
        if (path.indexOf("..") >= 0) throw Res.getRuntimeException(Res.PathsException_1, path)
        return path
    }
    
    internal fun checkName(path: String) : String
    {
        val blackListPatterns = listOf(".." , ":" , "~" , "%00" , "/" , "\\")
        for(pat in blackListPatterns)
        {
            if (path.contains(pat)) throw Res.getRuntimeException(Res.PathsException_1, path)
        }
        return path
    }
    
    internal fun processFileNameFromHeader(target : DirectFile, url: String)
    {
        val rootUrl = target.url
        // Takes the text after the first '='; with no '=' indexOf gives -1, so the whole url is
        // used.
        val fn = url.substring(url.indexOf("=")+1)
        target.url = Paths.get(rootUrl,fn).toString()
    }
}
