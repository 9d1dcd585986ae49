package kd.bos.olap.shrek.dataSources.tcp

import java.io.File

import kd.bos.olap.dataSources.RecoveryCommandInfo
import kd.bos.olap.util.JsonHelper

/**
 * Sends RECOVERY, then the backup file in DATA chunks and an EOF; the server answers EOF once the
 * cube the file holds is restored.
 */
internal class OlapTcpRecovery(private val info: RecoveryCommandInfo, private val tcpClient: OlapTcpClient) {
    fun recovery() {
        tcpClient.beforeExecute()
        val recovery = RequestMessageInfo.Recovery.newBuilder().setCommand(JsonHelper.objectToJson(info))
        tcpClient.write(RequestMessageInfo.MessageInfo.newBuilder().setType(RequestMessageInfo.Type.RECOVERY).setRecovery(recovery).build())
        tcpClient.createOutputStream().use { out -> File(info.file.url).inputStream().use { it.copyTo(out) } }
        tcpClient.getMessageInfo(RequestMessageInfo.Type.EOF)
    }
}
