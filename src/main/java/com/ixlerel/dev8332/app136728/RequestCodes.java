/*
 * Hands out 1, 2, 3 and so on; the atomic increment keeps two threads from getting the same code.
 */
package com.ixlerel.dev8332.app136728;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no two PendingIntents share. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
