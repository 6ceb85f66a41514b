/*
 * Receives an audio stream over UDP on its own thread, decodes Opus frames to two-channel PCM and
 * writes them into the shared RingBuffer, reporting progress and metadata to listeners along the
 * way. run opens a socket, sends a Hello datagram, runs the receive loop, sends Bye on exit, then
 * closes the socket and the decoder. The inner UdpImpl owns the socket side: it resolves and
 * caches the host address, resends Hello periodically and whenever a receive times out, and passes
 * each datagram through decodeTo to its packet handler. The loop ends when the thread is
 * interrupted, which also happens when the ring buffer is aborted.
 */
package fm.touhou.touhoufm.radio

import android.util.Log

import fm.touhou.touhoufm.utils.AudioPacket
import fm.touhou.touhoufm.utils.BasePacket
import fm.touhou.touhoufm.utils.MetaItem
import fm.touhou.touhoufm.utils.MetaListPacket
import fm.touhou.touhoufm.utils.MetaPacket
import fm.touhou.touhoufm.utils.OpusDecoder
import fm.touhou.touhoufm.utils.PacketReceiver
import fm.touhou.touhoufm.utils.decodeTo

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class RtpReceiver(
    private val mRingBuffer: RingBuffer,
    private val metaListener: MetaListener,
    private val progressListener: ProgressListener,
    private var mStreamHost: String, private var mStreamPort: Int
) : Thread("RtpThread") {
    private var mUdpImpl: UdpImpl? = null
    private var mDuration = 0
    /**
     * Highest sequence number accepted so far, starting at 0; onAudioPacket compares against it to
     * drop repeats and late packets.
     */
    private var mLastSeqNum = 0

    interface MetaListener {
        fun newMeta(field: Int, value: String)
        fun newMeta(meta: List<MetaItem>)
    }

    interface ProgressListener {
        fun newProgress(progress: Int)
        fun newDuration(duration: Int)
    }

    /**
     * initUdpConn resolves and caches the host before play; an UnknownHostException from it skips
     * play and clrUdpConn and goes straight to finally.
     */
    override fun run() {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            val udpImpl = UdpImpl(socket, mStreamHost, mStreamPort)
            mUdpImpl = udpImpl
            udpImpl.initUdpConn()
            udpImpl.play()
            udpImpl.clrUdpConn()
        } catch (e: SocketException) {
            Log.e(TAG, "UdpSocket error", e)
        } catch (e: UnknownHostException) {
            Log.e(TAG, "Cannot resolve host", e)
        } finally {
            // The socket and the decoder are closed even when host lookup fails.
            socket?.close()
            shutDown()
        }
    }

    /**
     * The value is used when run creates UdpImpl; if one already exists it is updated too,
     * dropping its cached address so the next send resolves the new host.
     */
    fun setStreamHost(streamHost: String) {
        mStreamHost = streamHost
        mUdpImpl?.setStreamHost(streamHost)
    }

    fun setStreamPort(streamPort: Int) {
        mStreamPort = streamPort
        mUdpImpl?.setStreamPort(streamPort)
    }

    private fun shutDown() {
        if (mOpusDecoder != null) {
            mOpusDecoder.close()
        }
    }

    inner class UdpImpl(
        private val mReceiveSocket: DatagramSocket,
        private var mStreamHost: String,
        private var mStreamPort: Int
    ) {
        private var mAddressCache: InetAddress? = null
        private val mAddressLock = Any()
        val mPcmFrames: ShortArray = ShortArray(BUF_SIZE)

        private val packetHandler: PacketReceiver = object : PacketReceiver {
            override fun onAudioPacket(base: BasePacket, packet: AudioPacket) {
                // Duration is reported only when it changes, and since mDuration starts at 0 the
                // first non-zero length is reported; progress goes out for every audio packet,
                // even ones dropped below.
                if (mDuration != packet.length) {
                    mDuration = packet.length
                    progressListener.newDuration(mDuration)
                }
                progressListener.newProgress(packet.position)

                val framesB = packet.audio
                val seqNum = base.sequenceNumber

                // A smaller number within 128 of the last is a late packet and is dropped: last
                // 100, seq 50 is dropped, while last 300, seq 10 differs by 290 and is accepted as
                // a new sequence.
                if (mLastSeqNum > seqNum && mLastSeqNum - seqNum < 128) {
                    Log.w(TAG, "Received out-of-order packet")
                } else if (mLastSeqNum == seqNum) {
                    Log.w(TAG, "Received duplicate packet")
                } else {
                    mLastSeqNum = seqNum
                    val num = mOpusDecoder?.decode(framesB, mPcmFrames) ?: 0

                    if (num < 0) {
                        throw IOException("Opus Decoding error $num")
                    }

                    // num is multiplied by the two channels the decoder was set up with; a
                    // negative result means the ring buffer was aborted, so the receiver thread is
                    // interrupted to end play.
                    if (mRingBuffer.write(mPcmFrames, num * 2) < 0) {
                        this@RtpReceiver.interrupt()
                    }
                }
            }

            override fun onMetaPacket(base: BasePacket, packet: MetaPacket) {
                metaListener.newMeta(packet.field, packet.contents)
            }

            override fun onMetaListPacket(base: BasePacket, packet: MetaListPacket) {
                metaListener.newMeta(packet.meta)
            }

            override fun onUnknownPacket(base: BasePacket) {
                Log.w(TAG, "Unknown packet")
            }
        }

        fun setStreamPort(streamPort: Int) {
            synchronized(mAddressLock) {
                mStreamPort = streamPort
            }
        }

        fun setStreamHost(streamHost: String) {
            synchronized(mAddressLock) {
                mStreamHost = streamHost
                mAddressCache = null
            }
        }

        /**
         * Resolved on first use and cached until setStreamHost clears it; resolution runs while
         * holding mAddressLock, so the setters wait for it to finish.
         */
        private val address: InetAddress
            @Throws(UnknownHostException::class)
            get() = synchronized(mAddressLock) {
                var address = mAddressCache
                if (address == null) {
                    address = resolveHost(mStreamHost)
                    mAddressCache = address
                }
                return address
            }

        @Throws(UnknownHostException::class)
        private fun resolveHost(streamHost: String): InetAddress {
            // Failures retry after 10 s: retries goes from 8 down to 0 with a sleep each time, and
            // the tenth failed attempt, at -1, throws, so up to nine sleeps or 90 s pass before
            // giving up.
            var retries = 8
            while (true) {
                try {
                    return InetAddress.getByName(streamHost)
                } catch (e: UnknownHostException) {
                    if (retries < 0) {
                        throw e
                    } else {
                        try {
                            sleep(10000)
                        } catch (ie: InterruptedException) {
                            this@RtpReceiver.interrupt()
                        }
                    }
                }
                retries--
            }
        }

        private val port: Int
            get() = synchronized(mAddressLock) {
                return mStreamPort
            }

        @Throws(IOException::class)
        private fun sendHello() {
            val helloBuff = "Hello".toByteArray()
            val helloPkt = DatagramPacket(
                helloBuff, helloBuff.size,
                address, port
            )
            var running = true
            while (running) {
                try {
                    mReceiveSocket.send(helloPkt)
                    running = false
                    // Only a successful send resets the HELLO_INTERVAL timer used in play.
                    mLastHello = System.currentTimeMillis()
                    Log.d(TAG, "sending hello packet")
                } catch (e: IOException) {
                    // Only this message is retried, once per second, until the send succeeds; any
                    // other IOException leaves the loop and goes to the caller.
                    if (e.message == "Network is unreachable") {
                        try {
                            sleep(1000)
                        } catch (e: InterruptedException) {
                            Log.w(TAG, "Sleep interrupted")
                            currentThread().interrupt()
                        }
                    } else {
                        running = false
                        throw e
                    }
                }
            }
        }

        /**
         * Sends the first Hello once; a send failure is only logged and does not update
         * mLastHello, while failing host resolution propagates to run.
         */
        @Throws(UnknownHostException::class)
        internal fun initUdpConn() {
            val helloBuff = "Hello".toByteArray()
            val helloPkt = DatagramPacket(
                helloBuff, helloBuff.size,
                address, port
            )
            try {
                mReceiveSocket.send(helloPkt)
            } catch (e: IOException) {
                Log.e(TAG, "Failed to send hello", e)
            }
        }

        /**
         * UnknownHostException is an IOException, so a failed resolution here is logged too and
         * run still reaches its finally.
         */
        internal fun clrUdpConn() {
            try {
                val byeBuff = "Bye".toByteArray()
                val packet = DatagramPacket(
                    byeBuff, byeBuff.size,
                    address, port
                )
                mReceiveSocket.send(packet)
            } catch (e: IOException) {
                Log.e(TAG, "Failed to clr udp conn", e)
            }
        }

        internal fun play() {
            if (mOpusDecoder == null) {
                Log.w(TAG, "Decoder has not been initialized")
                return
            }
            // interrupted() clears the flag as it tests it, so after the loop the thread is no
            // longer marked interrupted while clrUdpConn sends.
            while (!interrupted()) {
                // Resend Hello when more than HELLO_INTERVAL ms (30 s) have passed since the last
                // successful one; errors are logged and receiving carries on.
                if (System.currentTimeMillis() - mLastHello > HELLO_INTERVAL) {
                    try {
                        sendHello()
                    } catch (e: IOException) {
                        Log.d(TAG, "Receiver error --- ", e)
                    }
                }
                try {
                    receiveDatagramPacket().decodeTo(packetHandler)
                } catch (e: IOException) {
                    Log.d(TAG, "Receiver error --- ", e)
                }
            }
        }

        @Throws(IOException::class)
        private fun receiveDatagramPacket(): DatagramPacket {
            // The receive buffer holds 2 × 1600 = 3200 bytes; a longer datagram is cut to that
            // length.
            val bufferElem = 1600
            val udpBuff = ByteArray(2 * bufferElem)
            val udpStatusPkt = DatagramPacket(udpBuff, udpBuff.size)
            try {
                // Each receive waits at most 320 ms; on timeout Hello is sent again and the thread
                // sleeps 1 s before returning.
                mReceiveSocket.soTimeout = 320
                mReceiveSocket.receive(udpStatusPkt)
            } catch (e: SocketTimeoutException) {
                sendHello()
                try {
                    sleep(1000)
                } catch (e: InterruptedException) {
                    Log.w(TAG, "Sleep interrupted")
                    this@RtpReceiver.interrupt()
                }
            }
            return udpStatusPkt
        }
    }

    /**
     * Set up for RtpReceiver.SAMPLE_RATE, 2 channels and FRAME_SIZE; it stays null if
     * initialization fails or the native library cannot be linked, in which case play returns at
     * once and shutDown has nothing to close.
     */
    private val mOpusDecoder: OpusDecoder? = run {
        try {
            OpusDecoder().apply {
                init(RtpReceiver.SAMPLE_RATE, 2, RtpReceiver.FRAME_SIZE)
            }
        } catch (e: OpusDecoder.OpusInitializationException) {
            Log.e(TAG, "Decoder initialization failed", e)
            null
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Decoder link error", e)
            null
        }
    }

    /**
     * Starts at construction time, so after the first Hello in initUdpConn the next timed one is
     * due 30 s after the receiver was created.
     */
    private var mLastHello = System.currentTimeMillis()
    
    companion object {
        internal val TAG = RtpReceiver::class.java.simpleName
        private const val SAMPLE_LEN = 40
        const val FRAME_SIZE = 1920
        const val SAMPLE_RATE = 48000
        private const val HELLO_INTERVAL = 30000
        // Room for FRAME_SIZE samples on each of two channels, 1920 × 2 = 3840 shorts; 1920
        // samples at 48000 Hz is 40 ms.
        private const val BUF_SIZE = FRAME_SIZE * 2
    }
}
