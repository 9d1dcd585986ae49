/*
 * Abstract base for commands serialized to JSON polymorphically, with the subtype named in a type
 * property. Its version methods report the minimum server Version and XVersion a command needs.
 * The connection overloads delegate to the no-argument ones unless a subclass overrides them.
 * extProperties is left out of the JSON, but when set it raises the minimum Version.
 */
package kd.bos.olap.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.io.Serializable

import kd.bos.olap.common.Version
import kd.bos.olap.common.XVersion
import kd.bos.olap.util.JsonHelper

/**
 * Jackson writes and reads the subtype name in type; for example, a SelectCommandInfo carries
 * select.v3. Renaming an entry breaks reading JSON already stored under the old name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(value = [
    JsonSubTypes.Type(value = SelectCommandInfoV1::class,name = "select.v1"),
    JsonSubTypes.Type(value = SelectCommandInfo::class,name = "select.v3"),
    JsonSubTypes.Type(value = DistinctSelectCommandInfo::class,name = "distinctSelect.v1"),
    JsonSubTypes.Type(value = StandardDistinctSelectCommandInfo::class,name = "distinctSelect.v2"),
    JsonSubTypes.Type(value = SaveCommandInfoV1::class,name = "save.v1"),
    JsonSubTypes.Type(value = SaveCommandInfoV2::class,name = "save.v2"),
    JsonSubTypes.Type(value = SaveCommandInfo::class,name = "save.v3"),
    JsonSubTypes.Type(value = MetadataCommandInfo::class,name = "updateMetadata.v1"),
    JsonSubTypes.Type(value = ComputingCommandInfo::class,name = "computing.v1"),
    JsonSubTypes.Type(value = BackupCommandInfo::class,name = "backup.v1"),
    JsonSubTypes.Type(value = RecoveryCommandInfo::class,name = "recovery.v1"),
    JsonSubTypes.Type(value = FunctionCommandInfo::class,name = "function.v1"),
    JsonSubTypes.Type(value = BatchCommandInfo::class,name = "batch.v1")
])
abstract class CommandInfo : Serializable {
    private companion object{
        private val ver6_2 = Version(6,2);
        private val ver_fixed = Version(5,0)
        private val x_ver_fixed = XVersion(10,5);
    }

    //命令扩展属性。
    // 如果CommandInfo无法表达某些性质，可以通过此处动态增加
    @JsonIgnore
    var extProperties:Map<String,String>?=null

    override fun toString(): String {
        return try {
            JsonHelper.objectToJson(this)
        } catch (ex: Exception) {
            // If JSON serialization throws, falls back to the default Object text instead of
            // propagating the error.
            super.toString()
        }
    }

    @JsonIgnore
    internal open fun getMinServerVersion(connection:IOlapConnection): Version?
    {
        // By default ignores the connection; subclasses may override either overload.
        return getMinServerVersion()
    }

    @JsonIgnore
    internal open fun getMinServerVersion(): Version? {
        // With extProperties null or empty, the result is 5.0. With at least one entry, it is 6.2
        // when compareTo ranks 6.2 at or above 5.0, and 5.0 otherwise.
        return if(extProperties.isNullOrEmpty()) ver_fixed else if(ver6_2.compareTo(ver_fixed)>=0) ver6_2 else ver_fixed;
    }

    @JsonIgnore
    internal open fun getMinServerXVersion(connection:IOlapConnection): XVersion?
    {
        return getMinServerXVersion()
    }

    @JsonIgnore
    internal open fun getMinServerXVersion(): XVersion? {
        // Fixed at 10.5; extProperties has no effect here.
        return x_ver_fixed
    }
}
