package kd.bos.olap.shrek.dataSources.tcp

import io.netty.handler.timeout.IdleStateHandler

/**
 * Signals a channel that has sent nothing for 30 seconds, for KeepaliveHandler.
 */
internal class ClientIdleCheckHandler : IdleStateHandler(0, 30, 0)
