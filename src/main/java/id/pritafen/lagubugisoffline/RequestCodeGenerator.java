package id.pritafen.lagubugisoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for pending intents.
 */
public class RequestCodeGenerator {
    /**
     * Counts from zero in each process, so the first code is 1.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    static int next() {
        return lastCode.incrementAndGet();
    }
}
