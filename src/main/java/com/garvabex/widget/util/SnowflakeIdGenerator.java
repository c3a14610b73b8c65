package com.garvabex.widget.util;

/**
 * 64-bit ids from the time: milliseconds since 2020-01-01 in the high bits and a sequence from 1
 * in the low 22, so ids are positive, unique in the process and grow with time.
 */
public class SnowflakeIdGenerator {
    private static final long EPOCH_MS = 1577836800000L;
    private static final int SEQUENCE_BITS = 22;
    private static final long MAX_SEQUENCE = (1L << SEQUENCE_BITS) - 1;

    private static long lastMs = -1;
    private static long sequence;

    public static synchronized long nextId(long nowMs) {
        long ms = Math.max(nowMs - EPOCH_MS, 0);
        if (ms > lastMs) {
            lastMs = ms;
            sequence = 0;
        }
        if (++sequence > MAX_SEQUENCE) {
            lastMs++;
            sequence = 1;
        }
        return (lastMs << SEQUENCE_BITS) | sequence;
    }
}
