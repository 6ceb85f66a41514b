/*
 * Buffers 16-bit samples between a writer thread and a reader thread, with blocking on both sides
 * under one fair lock and condition. It works in two phases. While filling, written data is not
 * made readable, so reads wait. Once free space drops to mHighBuff, everything written becomes
 * readable at once, and when the readable count falls to mLowBuff the buffer goes back to filling.
 * Reads free space and writes add readable samples, each signalling the condition; abort wakes all
 * waiters and makes read and write return -1.
 */
package fm.touhou.touhoufm.radio

import android.util.Log

import java.util.concurrent.locks.ReentrantLock

/*
 * Ring Buffer with locked read-write capabilities.
 * Size which is being written cannot be read until written.
 * Size which is being read cannot be written until read.
 */
class RingBuffer(
    private var mWriteAmount: Int,
    private val mLowBuff: Int, private val mHighBuff: Int
) {
    /**
     * Capacity is fixed at the constructor's mWriteAmount, which from then on counts free slots.
     */
    private val mBuffer: ShortArray = ShortArray(mWriteAmount)
    /**
     * Samples the reader may take without waiting; held at 0 while filling.
     */
    private var readAmount = 0
    private var readPos = 0
    private var writePos = 0
    private val lock = ReentrantLock(true)
    private val checkState = lock.newCondition()
    private var filling = true
    @Volatile
    var isRunning = true
        private set

    private fun checkLowBuffer() {
        lock.lock()
        if (filling) {
            lock.unlock()
            return
        }
        // With mLowBuff 500 and 400 readable, the buffer flips to filling and readAmount drops to
        // 0, so the next lockRead waits even though samples remain; they become readable again at
        // the next recovery.
        if (readAmount <= mLowBuff) {
            filling = true
            readAmount = 0
            Log.d(TAG, "Low buffer")
        }
        lock.unlock()
    }

    private fun checkHighBuffer() {
        lock.lock()
        if (!filling) {
            lock.unlock()
            return
        }
        if (mWriteAmount <= mHighBuff) {
            filling = false
            // Everything written so far becomes readable: with capacity 10000, mHighBuff 2000 and
            // 1800 free, readAmount is 8200.
            readAmount = mBuffer.size - mWriteAmount
            checkState.signal()
            Log.d(TAG, "Recovered buffer")
        }
        lock.unlock()
    }

    fun read(out: ShortArray, size: Int): Int {
        checkLowBuffer()
        try {
            // lockRead returns false only after abort, and the caller treats -1 as end of stream.
            if (!lockRead(size)) return -1
            var restSize = size
            while (restSize > 0) {
                val availableSize = mBuffer.size - readPos
                val copySize = Math.min(restSize, availableSize)
                System.arraycopy(mBuffer, readPos, out, size - restSize, copySize)
                restSize -= copySize
                readPos += copySize
                // Copying stops at the array end and wraps to index 0, so one read may take two
                // arraycopy steps.
                if (readPos >= mBuffer.size) readPos = 0
            }
            freeWrite(size)
        } catch (e: InterruptedException) {
            // On interrupt out is zeroed so the caller plays silence, and the interrupt flag is
            // set again for the caller's loop to see.
            for (i in 0 until size) out[i] = 0
            Thread.currentThread().interrupt()
        }
        return size
    }

    private fun freeWrite(size: Int) {
        lock.lock()
        mWriteAmount += size
        checkState.signal()
        lock.unlock()
    }

    @Throws(InterruptedException::class)
    private fun lockRead(size: Int): Boolean {
        lock.lock()
        try {
            while (isRunning && readAmount < size) {
                checkState.await()
            }
        } catch (e: InterruptedException) {
            // await takes the lock back before it throws.
            lock.unlock()
            throw e
        }
        if (!isRunning) {
            lock.unlock()
            return false
        }
        readAmount -= size
        lock.unlock()
        return true
    }

    fun write(input: ShortArray, size: Int): Int {
        try {
            if (!lockWrite(size)) return -1
            var restSize = size
            while (restSize > 0) {
                val availableSize = mBuffer.size - writePos
                val copySize = Math.min(restSize, availableSize)
                System.arraycopy(input, size - restSize, mBuffer, writePos, copySize)
                restSize -= copySize
                writePos += copySize
                if (writePos >= mBuffer.size) writePos = 0
            }
            lock.lock()
            val buffering: Boolean = filling
            lock.unlock()
            if (buffering) {
                // still filling: the written data becomes readable once checkHighBuffer recovers
            } else {
                freeRead(size)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        checkHighBuffer()
        return size
    }

    private fun freeRead(size: Int) {
        lock.lock()
        readAmount += size
        checkState.signal()
        lock.unlock()
    }

    @Throws(InterruptedException::class)
    private fun lockWrite(size: Int): Boolean {
        lock.lock()
        try {
            // Waits until size free slots exist; a size larger than the capacity waits until
            // abort.
            while (isRunning && mWriteAmount < size) {
                checkState.await()
            }
        } catch (e: InterruptedException) {
            lock.unlock()
            throw e
        }
        if (!isRunning) {
            lock.unlock()
            return false
        }
        mWriteAmount -= size
        lock.unlock()
        return true
    }

    fun abort() {
        lock.lock()
        isRunning = false
        // signalAll rather than signal, so that both a waiting reader and a waiting writer wake
        // and see isRunning false.
        checkState.signalAll()
        lock.unlock()
    }

    companion object {
        private val TAG = RingBuffer::class.java.name
    }
}
