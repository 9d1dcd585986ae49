/*
 * Keeps one OLAP server connection over a TCP client, opened lazily and reference-counted. Open
 * creates and starts the client only on the first call and counts every call. Close either lowers
 * that count or resets it, depending on the connection string, and at zero it drops any sandbox
 * before closing the client. Commands, commit, rollback and auto-commit all go through the same
 * client and fail until Open has run. Sandbox state is read from the client's sandbox identity,
 * and a clone shares this connection's client but starts its own open count.
 */
package kd.bos.olap.shrek.dataSources.tcp

import java.io.Closeable
import java.util.UUID

import kd.bos.olap.common.CommandTypes
import kd.bos.olap.dataSources.CommandInfo
import kd.bos.olap.dataSources.IOlapCommand
import kd.bos.olap.dataSources.IOlapConnection
import kd.bos.olap.dataSources.MetadataCommandInfo
import kd.bos.olap.dataSources.OlapConnectionStringBuilder
import kd.bos.olap.metadata.MetadataTypes
import kd.bos.olap.util.Res

internal class OlapTcpConnection : IOlapConnection {
    /**
     * The colon and 50-character checks run on the raw value and only then is it trimmed, so "
     * bob  " passes and is stored as "bob".
     */
    override var userName: String = ""
        set(value) {
            //用户名不能包含冒号，长度不能超过50
            if (value.indexOf(":")>=0)
            {
                throw Exception(Res.shrek_OlapConnectionException_1)
            }
            if (value.length>50){
                throw Exception(Res.shrek_OlapConnectionException_2)
            }
            field = value.trim()
        }
    override var password: String= ""
    private val conBuilder: OlapConnectionStringBuilder
    /**
     * Null until Open and again after the final Close; isClosed reports exactly this.
     */
    private var  _tcpClient: OlapTcpClient?

    private constructor(conBuilder: OlapConnectionStringBuilder, tcpClient: OlapTcpClient?) {
        this.conBuilder = conBuilder;
        _tcpClient = tcpClient;
    }

    internal constructor(conBuilder: OlapConnectionStringBuilder) : this(conBuilder, null)

    /**
     * Non-null view of the client for commands and transaction messages, so calling those before
     * Open throws here.
     */
    private val tcpClient:OlapTcpClient
        get() = _tcpClient ?: throw RuntimeException()
    private var _openCount: Int = 0

    override fun Open() {
        // Counted even when the client already exists, so nested Open and Close pairs balance.
        _openCount++;
        if (_tcpClient != null) return

        val initClient = OlapTcpClient(conBuilder, userName, password);
        initClient.start();
        _tcpClient = initClient;
    }

    override fun Close() {
        // With nesting, two Opens need two Closes: the first takes the count from 2 to 1 and
        // leaves the client open. Without nesting, any Close drops the count to zero at once.
        if (conBuilder.nestedOpenClose )
            _openCount--;
        else
            _openCount = 0;
        if (_openCount == 0) {
            // The sandbox is dropped while the client still works, and the finally block closes
            // and clears the client even if that drop throws.
            try {
                closeSandbox();
            } finally {
                _tcpClient?.close();
                _tcpClient = null;
            }
        }
    }

    fun isInActive(): Boolean{
        // True when there is no client or the client itself reports closed, unlike isClosed, which
        // only checks whether a client exists.
        return _tcpClient?.isClosed ?:true
    }

    override  fun isClosed():Boolean {
        return _tcpClient == null;
    }

    override fun CreateCommand(commandInfo: CommandInfo): IOlapCommand {
        // Reading tcpClient here makes command creation fail before Open.
        return OlapTcpCommand(conBuilder.initialCatalog, commandInfo, this.tcpClient, this);
    }

    override fun commit() {
        val messageBuilder = RequestMessageInfo.MessageInfo.newBuilder();
        messageBuilder.setType(RequestMessageInfo.Type.COMMIT);
        val message = messageBuilder.build();
        tcpClient.execute(message);
    }

    override  fun rollback() {
        val messageBuilder = RequestMessageInfo.MessageInfo.newBuilder();
        messageBuilder.setType(RequestMessageInfo.Type.ROLLBACK);
        val message = messageBuilder.build();
        tcpClient.execute(message);
    }


    override  fun setAutoCommit(value :Boolean) {
        val messageBuilder = RequestMessageInfo.MessageInfo.newBuilder();
        messageBuilder.setType(RequestMessageInfo.Type.AUTOCOMMIT);
        val autoCommit = RequestMessageInfo.AutoCommit.newBuilder();
        autoCommit.setIsAutoCommit(value);
        messageBuilder.setAutoCommit(autoCommit.build());
        val message = messageBuilder.build();
        tcpClient.execute(message);
    }

    override  fun isSandboxEnv():Boolean {
        return _tcpClient?.sandBoxIdentity != null;
    }

    override fun getProvider(): String {
        return conBuilder.provider;
    }

    override fun createSandbox():Closeable {
        // Only one sandbox per client, so a create while an identity is set is refused.
        if (isSandboxEnv()){
            throw RuntimeException("sandbox has started.");
        }
        // The create request carries a fresh random UUID as the sandbox name and the initial
        // catalog as owner.
        val createSandboxCommand = OlapTcpCommand(conBuilder.initialCatalog, buildCreateSandboxCommand(), tcpClient, this);
        createSandboxCommand.executeNonQuery();
        // Closing the returned handle runs closeSandbox, which does nothing when no sandbox
        // identity is set.
        return  SandboxEnv();
    }

    private inner class  SandboxEnv:Closeable{
        override fun close() {
            closeSandbox();
        }
    }

    private fun closeSandbox(){
        if (isSandboxEnv()){
            val dropSandboxCommand = OlapTcpCommand(conBuilder.initialCatalog, buildCloseSandboxCommand(), tcpClient, this);
            dropSandboxCommand.executeNonQuery();
        }
    }

    private fun buildCreateSandboxCommand(): MetadataCommandInfo {
        val metaCommand = MetadataCommandInfo();
        metaCommand.metadataType = MetadataTypes.Sandbox;
        metaCommand.ownerUniqueName = conBuilder.initialCatalog;
        metaCommand.name = UUID.randomUUID().toString();
        metaCommand.action = CommandTypes.create;
        return  metaCommand;
    }

    private  fun buildCloseSandboxCommand(): MetadataCommandInfo {
        val metaCommand = MetadataCommandInfo();
        metaCommand.metadataType = MetadataTypes.Sandbox;
        metaCommand.ownerUniqueName = conBuilder.initialCatalog;
        // Drops by the identity the client reports, not by the UUID sent on create; closeSandbox
        // calls this only when that identity is non-null, so requireNotNull does not fire on that
        // path.
        metaCommand.name = requireNotNull(_tcpClient?.sandBoxIdentity);
        metaCommand.action = CommandTypes.drop;
        return  metaCommand;
    }

    override fun clone(newBuilder: OlapConnectionStringBuilder): IOlapConnection {
        // The new connection wraps the same client object but starts with an open count of zero,
        // and the copied user name passes through the setter's checks again.
        return OlapTcpConnection(newBuilder, _tcpClient).also {
            it.userName = this.userName;
            it.password = this.password;
        };
    }


}
