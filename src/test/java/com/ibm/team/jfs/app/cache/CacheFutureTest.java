/*
 * Tests CacheFuture's hand-off of one value from the thread that created it to the threads waiting
 * on it. The first test checks that a timed get fails while the future is unset. It also checks
 * that completing from another thread is refused and leaves waiters blocked, and that only the
 * first completion counts. The second test races a polling reader against many freshly completed
 * futures, checking that a get which returns never yields null.
 */
package com.ibm.team.jfs.app.cache;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class CacheFutureTest {

    @Test
    public void waitersGetTheFirstValueTheMasterCompletes() throws Exception {
        final CacheFuture future = new CacheFuture(null);
        try {
            future.get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }

        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<Object> waiter = threads.submit(() -> future.get());
        try {
            // The pool thread did not construct the future, so its complete is refused. The
            // IllegalStateException arrives wrapped in the ExecutionException.
            threads.submit(() -> future.complete("other")).get();
            fail();
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        // Gives the waiter time to wake up, so the next assertion shows the refused complete
        // released nothing.
        Thread.sleep(50);
        assertFalse(waiter.isDone());

        future.complete("first");
        // A second completion by the creating thread raises nothing, and its value is dropped.
        future.complete("second");
        assertEquals("first", waiter.get(1, TimeUnit.SECONDS));
        assertEquals("first", future.get());
        threads.shutdown();
    }

    @Test
    public void aWaiterThatFindsTheFutureDoneGetsTheValue() throws Exception {
        final AtomicReference<CacheFuture> current = new AtomicReference<>(new CacheFuture(null));
        final AtomicBoolean stop = new AtomicBoolean();
        final AtomicInteger unset = new AtomicInteger();
        Thread waiter = new Thread(() -> {
            while (!stop.get()) {
                try {
                    // A zero timeout makes each call either throw because the future is not done
                    // yet (swallowed below) or return a value. Any null here would mean a value
                    // was read before it was published.
                    if (current.get().get(0, TimeUnit.MILLISECONDS) == null) {
                        unset.incrementAndGet();
                    }
                } catch (Exception notYetDone) {
                }
            }
        });
        waiter.start();
        // Each of the 200000 futures is swapped in and completed at once, so the reader keeps
        // catching futures right at completion.
        for (int i = 0; i < 200000; i++) {
            CacheFuture future = new CacheFuture(null);
            current.set(future);
            future.complete("value");
        }
        stop.set(true);
        waiter.join();
        assertEquals(0, unset.get());
    }
}
