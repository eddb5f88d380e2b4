/*
 * Pools fixed-size byte buffers for frame data. A pool starts with a set number of buffers and
 * grows up to a capacity, after which fetch blocks until one is recycled. Each buffer keeps a weak
 * reference to its pool and a use count, and free returns it to the pool when the count reaches
 * zero, which wakes a waiting fetch.
 */
package app.drarorio.earpick_vga.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameBufferPool {

    private static final String TAG = "FrameBufferPool";
    private final int bufferSize;
    private final int capacity;
    private List<FrameBuffer> bufferList;
    private Queue<FrameBuffer> bufferQueue;
    private int size;

    public static class FrameBuffer {
        WeakReference<FrameBufferPool> owner;
        byte[] buffer;
        int capacity;
        int size = 0;
        int count = 0;

        private FrameBuffer(int capacity, FrameBufferPool pool) {
            this.owner = new WeakReference<>(pool);
            this.buffer = new byte[capacity];
            this.capacity = capacity;
        }

        /**
         * Copies only if the data fits; a larger frame is ignored and size keeps its old value,
         * such as 0 for a fresh buffer.
         */
        public void alloc(byte[] data, int offset, int size) {
            if (size > this.capacity)
                return;
            System.arraycopy(data, offset, buffer, 0, size);
            this.size = size;
        }

        /**
         * Reference count: each use needs a matching free. A buffer never passed to use is
         * recycled on its first free, and a recycled buffer starts again from 0.
         */
        public void use() {
            synchronized (this) {
                ++count;
            }
        }

        // Returns the buffer to its pool once the last user has released it
        public void free() {
            synchronized (this) {
                --count;
                // count is held at 0 so extra frees never leave it negative.
                if (count <= 0) {
                    count = 0;
                    size = 0;
                    FrameBufferPool bufferPool = owner.get();
                    // If the pool has been collected, the buffer is simply dropped.
                    if (bufferPool != null) {
                        bufferPool.recycle(this);
                    }
                }
            }
        }

        public byte[] bytes() {
            return buffer;
        }

        public int size() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

    /**
     * size buffers of bufferSize bytes are made up front; capacity caps the total, these included.
     */
    public FrameBufferPool(int bufferSize, int size, int capacity) {
        this.bufferSize = bufferSize;
        this.capacity = capacity;

        bufferList = new ArrayList<>();
        bufferQueue = new LinkedBlockingQueue<>();
        this.size = size;
        for (int i = 0; i != this.size; ++i) {
            FrameBuffer buffer = new FrameBuffer(bufferSize, this);
            bufferList.add(buffer);
            bufferQueue.offer(buffer);
        }
    }

    /**
     * Returns a queued buffer, else creates one while under capacity, else waits on the pool
     * monitor for recycle; an interrupt during the wait returns null.
     */
    public synchronized FrameBuffer fetch() {
        FrameBuffer buffer = null;
        if (!bufferQueue.isEmpty())
            buffer = bufferQueue.poll();
        else if (this.size < this.capacity) {
            buffer = new FrameBuffer(bufferSize, this);
            ++this.size;
            bufferList.add(buffer);
        } else {
            try {
                while (bufferQueue.isEmpty())
                    wait();
                buffer = bufferQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    public synchronized void recycle(FrameBuffer buffer) {
        // After release the queue is null, so buffers freed later are dropped.
        if (bufferQueue != null) {
            bufferQueue.offer(buffer);
            notify();
        }
    }

    /**
     * Drops the pool's own lists; buffers already handed out are untouched, and fetch must not be
     * called afterwards.
     */
    public synchronized void release(){
        bufferList.clear();
        bufferList = null;
        bufferQueue.clear();
        bufferQueue = null;
    }
}
