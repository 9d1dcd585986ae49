package kd.bos.olap.common

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener

/**
 * Queues the message without flushing; a failed write closes the channel, so the reader waiting
 * for the reply is released.
 */
fun Channel.safeWrite(msg: Any) {
    checkActive()
    write(msg).addListener(ChannelFutureListener.CLOSE_ON_FAILURE)
}

/**
 * Writes and flushes, and waits until the message is sent; a failed write throws its cause.
 */
fun Channel.safeWriteAndFlush(msg: Any) {
    checkActive()
    val future = writeAndFlush(msg).awaitUninterruptibly()
    if (!future.isSuccess) throw RuntimeException(future.cause()?.message, future.cause())
}

private fun Channel.checkActive() {
    if (!isActive) throw IllegalStateException("the connection is unavailable.")
}
