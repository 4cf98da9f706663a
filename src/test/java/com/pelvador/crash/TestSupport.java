package com.pelvador.crash;

import static org.junit.Assert.assertSame;

final class TestSupport {
    private TestSupport() {
    }

    /** Waits for the handler's worker thread to make it the default uncaught exception handler. */
    static void awaitInjected() throws InterruptedException {
        for (int i = 0; i < 100 && Thread.getDefaultUncaughtExceptionHandler() != VHCrashHandler.share(); i++) {
            Thread.sleep(50);
        }
        assertSame(VHCrashHandler.share(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
