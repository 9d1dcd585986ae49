package kd.bos.olap.shrek.dataSources.tcp

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

import kd.bos.olap.dataSources.ExceptionInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.shrek.dataSources.tcp.RequestMessageInfo.Type
import kd.bos.olap.util.JsonHelper

/**
 * Turns a failure of the channel into an ERROR for the waiting reader, then closes the channel.
 */
internal class ExceptionHandler(private val queue: OneToOneQueue<MessageInfo>) : ChannelInboundHandlerAdapter() {
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        val error = RequestMessageInfo.Error.newBuilder().setMessage(JsonHelper.objectToJson(ExceptionInfo(cause.toString())))
        queue.put(MessageInfo.newBuilder().setType(Type.ERROR).setError(error).build())
        ctx.close()
    }
}
