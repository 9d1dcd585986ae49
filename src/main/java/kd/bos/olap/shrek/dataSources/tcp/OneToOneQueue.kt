package kd.bos.olap.shrek.dataSources.tcp

import java.util.concurrent.LinkedBlockingQueue

/**
 * Hands messages from the one thread that puts them (netty's) to the one that takes them. After
 * endPut, take throws: the connection is gone.
 */
internal class OneToOneQueue<T : Any> {
    private val queue = LinkedBlockingQueue<Any>()

    fun put(value: T) {
        queue.put(value)
    }

    fun endPut() {
        queue.put(end)
    }

    @Suppress("UNCHECKED_CAST")
    fun take(): T {
        val value = queue.take()
        if (value === end) {
            // Kept for the next take, which must fail as well.
            queue.put(end)
            throw IllegalStateException("the connection is closed.")
        }
        return value as T
    }

    /**
     * The next message if one is waiting, else null.
     */
    @Suppress("UNCHECKED_CAST")
    fun tryTake(): T? {
        if (queue.peek() === end) return null
        return queue.poll() as T?
    }

    private companion object {
        private val end = Any()
    }
}
