package kd.bos.olap.shrek.dataSources.tcp

import kd.bos.olap.dataSources.BackupCommandInfo
import kd.bos.olap.shrek.dataSources.Shrek_OlapBackup
import kd.bos.olap.util.JsonHelper

/**
 * Sends BACKUP; the reply is a DATA header whose first property is Content-Disposition, ending with
 * "filename=NAME", then DATA chunks of the backup file and an EOF. The file is saved as NAME in the
 * directory of info.file.
 */
internal class OlapTcpBackup(private val cubeName: String, private val info: BackupCommandInfo, private val tcpClient: OlapTcpClient) {
    fun backup() {
        tcpClient.beforeExecute()
        val backup = RequestMessageInfo.Backup.newBuilder().setCubeName(cubeName).setCommand(JsonHelper.objectToJson(info))
        tcpClient.writeAndFlush(RequestMessageInfo.MessageInfo.newBuilder().setType(RequestMessageInfo.Type.BACKUP).setBackup(backup).build())
        val header = tcpClient.getMessageInfo(RequestMessageInfo.Type.DATA).getExtProperties(0)
        require(header.key == "Content-Disposition")
        tcpClient.createInputStream().use { Shrek_OlapBackup.save(info.file, header.value, it) }
    }
}
