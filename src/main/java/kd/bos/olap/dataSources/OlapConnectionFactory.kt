/*
 * Chooses the IOlapConnection implementation from the builder's provider name. Either shrek
 * provider gives OlapDistributedConnection when permitSlaveRead is true and Shrek_OlapConnection
 * otherwise. Either TCP provider gives OlapTcpConnection, and any other name throws.
 */
package kd.bos.olap.dataSources

import java.util.Locale

import kd.bos.olap.shrek.dataSources.OlapDistributedConnection
import kd.bos.olap.shrek.dataSources.Shrek_OlapConnection
import kd.bos.olap.shrek.dataSources.tcp.OlapTcpConnection
import kd.bos.olap.util.Res

object OlapConnectionFactory : IOlapConnectionFactory {

    const val KINGDEE_OLAP_SHREK = "kingdee.olap.shrek"
    const val KINGDEE_OLAP_SHREK_TCP = "kingdee.olap.shrek.tcp"
    const val KINGDEE_OLAP_X_SHREK = "kingdee.olap-x.shrek"
    const val KINGDEE_OLAP_X_SHREK_TCP = "kingdee.olap-x.shrek.tcp"

    override fun CreateConnection(conBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // Provider matching ignores case. A builder without a provider reads it as "", which
        // matches none.
        when (conBuilder.provider.toLowerCase(Locale.getDefault())) {
            // For example, provider "kingdee.olap-x.shrek" with permitSlaveRead=true yields
            // OlapDistributedConnection; the same provider with that flag absent reads false and
            // yields Shrek_OlapConnection.
            KINGDEE_OLAP_SHREK, KINGDEE_OLAP_X_SHREK -> return if (conBuilder.permitSlaveRead) OlapDistributedConnection(conBuilder) else Shrek_OlapConnection(conBuilder)
            KINGDEE_OLAP_SHREK_TCP, KINGDEE_OLAP_X_SHREK_TCP -> return OlapTcpConnection(conBuilder)
            else -> throw RuntimeException(Res.olapConnectionFactoryException_1)
        }
    }
}
