/*
 * Cuts JPEG images out of a stream of byte chunks. processRawData scans each chunk either for the
 * FF D8 start marker or, once one is found, copies bytes into a pooled buffer until the FF D9 end
 * marker. searchHead and searchTail call each other as markers are found. lastByte carries the
 * final byte of a chunk so that a marker split between two chunks is still seen. A finished image
 * whose length matches the expected size is passed to the callback in its FrameBuffer.
 */
package app.drarorio.earpick_vga.media;

import android.util.Log;

import app.drarorio.earpick_vga.common.FrameBufferPool;

public class JPEGFactory{
    /**
     * Capacity of each pooled frame buffer, 61440 bytes. A frame that reaches it is dropped by
     * reset, the rest of that chunk is skipped, and the next chunk is searched for a head.
     */
    private static final int BUFFER_SIZE = 60 * 1024;
    private static final int MAX_FRAME_BUFFER_NUM = 20 ;

    private static final byte[] JPEG_HEAD_SEG =
            new byte[]{(byte) 0xFF, (byte) 0xD8};
    private static final byte[] JPEG_TAIL_SEG =
            new byte[]{(byte) 0xFF, (byte) 0xD9};

    /**
     * Last byte of the previous chunk or of the last marker handled. It is checked against the
     * first byte of the next chunk to find a marker split between them.
     */
    private byte lastByte;
    private int status;
    private static final int WAITING_FOR_HEAD = 0x00;
    private static final int WAITING_FOR_TAIL = 0x01;

    private JPEGCallback callback;
    private byte[] buffer;
    private int size;

    private final FrameBufferPool frameBufferPool;



    private FrameBufferPool.FrameBuffer fb;

    /**
     * Expected frame length from the latest processRawData call. An end marker yields a frame only
     * when the byte count equals it.
     */
    private int supposedSize;

    public interface JPEGCallback{
        public void yield(FrameBufferPool.FrameBuffer jpegBuffer);
    }
    /**
     * Takes one buffer from the pool up front, so bytes can be copied from the first chunk on.
     */
    public JPEGFactory(){
        frameBufferPool = new FrameBufferPool(BUFFER_SIZE, 5, MAX_FRAME_BUFFER_NUM);
        fb = frameBufferPool.fetch();
        buffer = fb.bytes();
        fb.use();
    }

    public void setCallback(JPEGCallback callback){
        this.callback = callback;
    }

    public void close(){
        frameBufferPool.release();
    }
    /**
     * Drops any partial frame; the same buffer is overwritten when the next head is found.
     */
    public void reset(){
        size = 0;
        status = WAITING_FOR_HEAD;
    }

    /**
     * end is exclusive. Example with supposedSize 800 and chunks of 512 and 288 bytes: the head
     * and 512 bytes are copied in the first call, and the second call copies up to D9 at size 800.
     */
    public void processRawData(byte[] data, int start, int end, int size){
        supposedSize = size;

        switch (status){
            case WAITING_FOR_HEAD:
                searchHead(data, start, end);
                break;
            case WAITING_FOR_TAIL:
                searchTail(data, start, end);
                break;
        }
    }

    public void searchHead(byte[] data, int start, int end){
        // Search jpeg head
        status = WAITING_FOR_HEAD;
        // At least two bytes are needed to look for a marker inside the chunk.
        if (start >= end - 1) return;
        // FF ended the previous chunk and D8 starts this one, so the head was split across the
        // boundary.
        if(lastByte == JPEG_HEAD_SEG[0] && data[start] == JPEG_HEAD_SEG[1]){
            buffer[0] = lastByte;
            buffer[1] = data[start];
            lastByte = data[start];
            size = 2;
            status = WAITING_FOR_TAIL;
            searchTail(data,start + 1, end);
        }else{
            // Stops one short of end because each step also reads data[i + 1]. The frame continues
            // right after the two head bytes.
            for(int i = start; i != end - 1; i ++){
                if(data[i] == JPEG_HEAD_SEG[0]
                        && data[i + 1] == JPEG_HEAD_SEG[1]){
                    buffer[0] = data[i];
                    buffer[1] = data[i + 1];
                    lastByte = data[i + 1];
                    size = 2;
                    status = WAITING_FOR_TAIL;
                    searchTail(data, i + 2, end);
                    break;
                }
            }
            // With no head in this chunk, its last byte is kept for a head split at the boundary.
            if (status == WAITING_FOR_HEAD)
                lastByte = data[end - 1];
        }
    }

    /**
     * Copies bytes into the buffer while looking for FF D9. An FF D8 seen before the tail is taken
     * as a new head, and the frame restarts from it.
     */
    public void searchTail(byte[] data, int start, int end){
        if (start >= end - 1) return;
        // A marker may be split across two chunks: check the last byte of the previous chunk
        if(lastByte == JPEG_TAIL_SEG[0] && (data[start] == JPEG_TAIL_SEG[1] || data[start] == JPEG_HEAD_SEG[1])){
            // Each write is checked against the buffer end, so an oversize frame is dropped
            // instead of being written past BUFFER_SIZE.
            if(size >= BUFFER_SIZE){
                reset();
                return;
            }
            buffer[size++] = data[start];
            // Example: with supposedSize 5000, a D9 that brings size to 5000 is delivered. At 4999
            // the frame is only logged.
            if(data[start] == JPEG_TAIL_SEG[1] && size == supposedSize){
                fb.setSize(size);
                // After yield returns, this buffer is freed and a newly fetched one takes its
                // place for the next frame.
                callback.yield(fb);
                fb.free();
                fb = frameBufferPool.fetch();
                fb.use();
                buffer = fb.bytes();
            }else if(data[start] == JPEG_HEAD_SEG[1]){
                size = 2;
                buffer[0] = JPEG_HEAD_SEG[0];
                buffer[1] = JPEG_HEAD_SEG[1];
                lastByte = JPEG_HEAD_SEG[1];
                searchTail(data, start + 1, end);
                return;
            }else{
                Log.e("size",size + " " + supposedSize);
            }
            // After the tail, the rest of the chunk is searched for the next head.
            searchHead(data,start + 1, end);
        }else{
            // No marker was split at the boundary, so the chunk is scanned byte by byte.
            for(int i = start; i != end - 1; i ++){
                if(size >= BUFFER_SIZE){
                    reset();
                    return;
                }
                buffer[size++] = data[i];
                if(data[i] == JPEG_TAIL_SEG[0]
                        && (data[i + 1] == JPEG_TAIL_SEG[1] || data[i + 1] == JPEG_HEAD_SEG[1])){
                    if(size >= BUFFER_SIZE){
                        reset();
                        return;
                    }
                    buffer[size++] = data[i + 1];
                    if(data[i + 1] == JPEG_TAIL_SEG[1] && size == supposedSize){
                        fb.setSize(size);
                        callback.yield(fb);
                        fb.free();
                        fb = frameBufferPool.fetch();
                        fb.use();
                        buffer = fb.bytes();
                    }else if(data[i + 1] == JPEG_HEAD_SEG[1]){
                        size = 2;
                        buffer[0] = JPEG_HEAD_SEG[0];
                        buffer[1] = JPEG_HEAD_SEG[1];
                        lastByte = JPEG_HEAD_SEG[1];
                        searchTail(data, i + 2, end);
                        return;
                    }else{
                            Log.e("size",size + " " + supposedSize + " "+buffer[0]+" " +buffer[1] + " " + buffer[size - 2]+" "+buffer[size-1]);
                    }
                    // Whether or not the frame was delivered, scanning resumes after the marker
                    // and looks for a head.
                    searchHead(data, i + 2, end);
                    return;
                }

            }
            if(size >= BUFFER_SIZE){
                reset();
                return;
            }
            // The last byte is copied outside the loop and kept in lastByte. An FF here can then
            // pair with D9 or D8 at the start of the next chunk.
            buffer[size ++] = data[end - 1];
            lastByte = data[end - 1];
        }
    }
}
