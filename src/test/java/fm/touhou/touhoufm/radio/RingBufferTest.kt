/*
 * Checks RingBuffer's blocking contract across threads. A read waits until enough shorts are in,
 * data come out in write order even across the end of the array, abort frees blocked callers with
 * -1, and an interrupted caller leaves the buffer usable. The blocking calls run on other threads
 * while the test thread sleeps, checks and aborts.
 */
package fm.touhou.touhoufm.radio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RingBufferTest {
    private val pool = Executors.newCachedThreadPool()

    @Test
    fun readerWaitsUntilTheBufferFillsThenGetsTheDataInOrder() {
        val buffer = RingBuffer(8, 0, 3)
        buffer.write(shortArrayOf(1, 2, 3), 3)
        val read = pool.submit<ShortArray> { ShortArray(4).also { buffer.read(it, 4) } }
        // The 200 ms sleep lets the reader block. isDone being false shows that 3 shorts do not
        // satisfy a read of 4.
        Thread.sleep(200)
        assertFalse(read.isDone)
        buffer.write(shortArrayOf(4, 5), 2)
        // With 5 shorts in, the read takes 1 to 4 and leaves 5 for the next read.
        assertArrayEquals(shortArrayOf(1, 2, 3, 4), read.get(5, TimeUnit.SECONDS))

        // Across the end of the array: the rest and new writes come in order.
        buffer.write(shortArrayOf(6, 7, 8, 9), 4)
        val out = ShortArray(5)
        assertEquals(5, buffer.read(out, 5))
        assertArrayEquals(shortArrayOf(5, 6, 7, 8, 9), out)
    }

    @Test
    fun abortReleasesWaitingReaderAndWriter() {
        val buffer = RingBuffer(4, 0, 1)
        val read = pool.submit<Int> { buffer.read(ShortArray(2), 2) }
        // Once the read of 2 takes 1 and 2, the buffer holds 3, 4, 5, 6 after the next write.
        buffer.write(shortArrayOf(1, 2, 3, 4), 4)
        assertEquals(2, read.get(5, TimeUnit.SECONDS))
        buffer.write(shortArrayOf(5, 6), 2)
        val write = pool.submit<Int> { buffer.write(shortArrayOf(7, 8, 9), 3) }
        val blockedRead = pool.submit<Int> { buffer.read(ShortArray(5), 5) }
        Thread.sleep(200)
        buffer.abort()
        // Both calls must still be waiting when abort runs; otherwise the write would return 3
        // instead of -1.
        assertEquals(-1, write.get(5, TimeUnit.SECONDS))
        assertEquals(-1, blockedRead.get(5, TimeUnit.SECONDS))
        assertFalse(buffer.isRunning)
    }

    @Test
    fun interruptedReaderAndWriterLeaveTheBufferUsable() {
        val buffer = RingBuffer(4, 0, 1)
        // Each waits on a thread of its own, as the lock would let a pooled thread back in.
        val reader = thread { buffer.read(ShortArray(2), 2) }
        Thread.sleep(200)
        reader.interrupt()
        reader.join()
        // The write of 4 returns within 5 s only if the interrupted reader released the buffer's
        // lock as it left.
        assertEquals(4, pool.submit<Int> { buffer.write(shortArrayOf(1, 2, 3, 4), 4) }.get(5, TimeUnit.SECONDS))
        val writer = thread { buffer.write(shortArrayOf(5, 6), 2) }
        Thread.sleep(200)
        writer.interrupt()
        writer.join()
        // The interrupted writer added nothing, so exactly the two shorts 1 and 2 are readable.
        assertEquals(2, pool.submit<Int> { buffer.read(ShortArray(2), 2) }.get(5, TimeUnit.SECONDS))
    }
}
