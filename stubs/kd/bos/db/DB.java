package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform: generates unique long ids.
 */
public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static long genLongId(String alias) {
        return NEXT_ID.incrementAndGet();
    }
}
