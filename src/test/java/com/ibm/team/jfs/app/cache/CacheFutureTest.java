package com.ibm.team.jfs.app.cache;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
            threads.submit(() -> future.complete("other")).get();
            fail();
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        Thread.sleep(50);
        assertFalse(waiter.isDone());

        future.complete("first");
        future.complete("second");
        assertEquals("first", waiter.get(1, TimeUnit.SECONDS));
        assertEquals("first", future.get());
        threads.shutdown();
    }
}
