/*
 * Acts as the stream server on a local UDP socket. It waits for the receiver's Hello, replies to
 * Hello's address with audio packets whose sequence numbers test the acceptance rule, then sends a
 * type 2 packet. The latch fires when the receiver reports a meta field, and only after that is
 * the ring buffer read to count what was written.
 */
package fm.touhou.touhoufm.radio

import fm.touhou.touhoufm.Host
import fm.touhou.touhoufm.utils.MetaItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtpReceiverTest {

    /**
     * Layout: a 0x01 byte, the type byte and a 16-bit sequence number, then the body. The packet
     * is trimmed to the bytes written, so a body may use at most 60 bytes.
     */
    private fun packet(type: Int, seq: Int, body: ByteBuffer.() -> Unit) =
            ByteBuffer.allocate(64).put(0x01).put(type.toByte()).putShort(seq.toShort()).apply(body).let { it.array().copyOf(it.position()) }

    @Test
    fun dropsDuplicateAndLatePacketsAndFollowsANewSequence() = DatagramSocket(0).use { server ->
        Host.app // the host loads native-opus first
        // Without the timeout a missing Hello would hang receive forever; with it the test fails
        // after 5 s.
        server.soTimeout = 5000
        val frame = RtpReceiver.FRAME_SIZE * 2
        // Readable once three frames are in; a fourth would be readable too.
        val buffer = RingBuffer(4 * frame, 0, frame)
        val marker = CountDownLatch(1)
        val receiver = RtpReceiver(buffer, object : RtpReceiver.MetaListener {
            override fun newMeta(field: Int, value: String) = marker.countDown()
            override fun newMeta(meta: List<MetaItem>) {}
        }, object : RtpReceiver.ProgressListener {
            override fun newProgress(progress: Int) {}
            override fun newDuration(duration: Int) {}
        }, "localhost", server.localPort)
        receiver.start()
        val hello = DatagramPacket(ByteArray(16), 16)
        server.receive(hello)
        assertEquals("Hello", String(hello.data, 0, hello.length))

        // Accepted: 5, 200 (ahead) and 50 (150 behind: a new sequence). Dropped: 5 again, and 3,
        // 100 and 0 (less than 128 behind). Empty audio decodes to one frame of concealment.
        val packets = listOf(5, 5, 3, 200, 100, 50, 0).map { seq -> packet(1, seq) { putLong(0).putInt(0).putInt(1000) } } +
                packet(2, 1) { putInt(1).putLong(0) }
        packets.forEach { server.send(DatagramPacket(it, it.size, hello.socketAddress)) }
        marker.await(5, TimeUnit.SECONDS)

        val pool = Executors.newSingleThreadExecutor()
        // Exactly three frames must be readable, one for each accepted packet.
        assertEquals(3 * frame, pool.submit<Int> { buffer.read(ShortArray(3 * frame), 3 * frame) }.get(5, TimeUnit.SECONDS))
        // A fourth frame stays unread for 300 ms, showing that no dropped packet reached the
        // buffer; abort then frees the read with -1.
        val more = pool.submit<Int> { buffer.read(ShortArray(frame), frame) }
        Thread.sleep(300)
        buffer.abort()
        assertEquals(-1, more.get(5, TimeUnit.SECONDS))
        // Ends the receiver thread before use closes the server socket.
        receiver.interrupt()
        receiver.join()
    }
}
