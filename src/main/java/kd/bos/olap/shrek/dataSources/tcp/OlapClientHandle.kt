package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo

/**
 * Queues every message of the server for the client's thread; a closed channel ends the queue.
 */
internal class OlapClientHandle(private val queue: OneToOneQueue<MessageInfo>) : SimpleChannelInboundHandler<MessageInfo>() {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: MessageInfo) {
        queue.put(msg)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        queue.endPut()
        super.channelInactive(ctx)
    }
}
