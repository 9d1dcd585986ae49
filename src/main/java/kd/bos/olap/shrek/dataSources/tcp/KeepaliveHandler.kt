package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.timeout.IdleStateEvent

import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type

/**
 * Sends a KEEPALIVE message, which the server does not answer, on a channel that has been idle.
 */
@ChannelHandler.Sharable
internal class KeepaliveHandler : ChannelInboundHandlerAdapter() {
    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        if (evt is IdleStateEvent) {
            ctx.writeAndFlush(MessageInfo.newBuilder().setType(Type.KEEPALIVE).build())
        } else {
            super.userEventTriggered(ctx, evt)
        }
    }
}
