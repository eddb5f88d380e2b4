/*
 * Tests that FrameBufferPool hands a fetched buffer out again only once every use() has been
 * matched by a free(), with the fetch itself counting as no use.
 */
package app.drarorio.earpick_vga.common;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FrameBufferPoolTest {

    @Test
    public void bufferIsReusedOnlyAfterItsLastFree() {
        FrameBufferPool pool = new FrameBufferPool(16, 1, 3);
        FrameBufferPool.FrameBuffer first = pool.fetch();
        first.use();
        first.use();
        // Two uses and one free leave one holder, so the buffer stays out of the pool.
        first.free();

        FrameBufferPool.FrameBuffer second = pool.fetch();
        assertNotSame(first, second);

        first.free();
        assertSame(first, pool.fetch());
    }

    @Test
    public void bufferFreedWithoutUseCountsAfreshWhenFetchedAgain() {
        FrameBufferPool pool = new FrameBufferPool(16, 1, 3);
        FrameBufferPool.FrameBuffer buffer = pool.fetch();
        buffer.free();

        // Fetching starts the count again, so the earlier free does not carry over.
        assertSame(buffer, pool.fetch());
        buffer.use();
        buffer.use();
        buffer.free();   // the second user still reads it
        assertNotSame(buffer, pool.fetch());
    }
}
