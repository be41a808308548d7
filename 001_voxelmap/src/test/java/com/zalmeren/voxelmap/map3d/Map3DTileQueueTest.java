/*
 * Checks the order in which Map3DTileQueue hands out jobs, and how it deals with cancelled ones,
 * with a tile size of 64.
 */
package com.zalmeren.voxelmap.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Map3DTileQueueTest {
    private static long key(int tileX, int tileZ) {
        // tileX fills the high 32 bits and tileZ the low 32. The mask stops a negative tileZ from
        // sign-extending over tileX, and the test decodes keys with >> 32 and an int cast.
        return (long) tileX << 32 | tileZ & 0xFFFFFFFFL;
    }

    private static Map3DTileQueue.Job job(long key, boolean coarse, boolean[] cancelled) {
        // The cancel flag is read through the array, so it can be flipped after the job is queued.
        return new Map3DTileQueue.Job(key, coarse, () -> cancelled[0], () -> { });
    }

    /** Cancelled first, then coarse before fine, each nearest the focus (read at take) first; a same-tier key replaces. */
    @Test
    void takesCancelledThenCoarseThenNearest() {
        Map3DTileQueue queue = new Map3DTileQueue(64);
        boolean[] live = {false};
        boolean[] dead = {false};
        assertTrue(queue.add(job(key(5, 0), false, live)));
        assertTrue(queue.add(job(key(-3, 0), false, live)));
        assertTrue(queue.add(job(key(6, 1), true, live)));
        assertTrue(queue.add(job(key(-3, 0), true, live)));
        assertTrue(queue.add(job(key(0, 7), false, dead)));
        assertFalse(queue.add(job(key(5, 0), false, live)));
        assertEquals(5, queue.size());
        // This is the centre of tile 5,0, at x 352. Tile 6,1's centre at 416,96 is 64 away on each
        // axis, while tile -3,0's at -160,32 is 512 away in x. So coarse 6,1 comes before coarse
        // -3,0, and fine 5,0, at distance zero, before fine -3,0.
        queue.focus(5 * 64 + 32, 32);
        dead[0] = true;

        List<String> order = new ArrayList<>();
        for (Map3DTileQueue.Job job; (job = queue.take()) != null; ) {
            order.add((job.coarse() ? "coarse " : "fine ") + (int) (job.key() >> 32) + "," + (int) job.key());
        }
        assertEquals(List.of("fine 0,7", "coarse 6,1", "coarse -3,0", "fine 5,0", "fine -3,0"), order);
        assertNull(queue.take());
    }

    @Test
    void dropCancelledHandsBackOnlyTheCancelled() {
        Map3DTileQueue queue = new Map3DTileQueue(64);
        boolean[] live = {false};
        boolean[] dead = {true};
        queue.add(job(key(1, 1), false, live));
        queue.add(job(key(2, 2), true, dead));
        List<Map3DTileQueue.Job> dropped = queue.dropCancelled();
        assertEquals(1, dropped.size());
        assertEquals(key(2, 2), dropped.get(0).key());
        assertEquals(1, queue.size());
    }
}
