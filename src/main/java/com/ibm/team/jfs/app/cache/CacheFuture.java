package com.ibm.team.jfs.app.cache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * Future whose value is published by the constructing thread through complete(); other threads
 * block in get() until then, and only the first complete() takes effect.
 */
public class CacheFuture implements Future<Object> {

    private final Sync       sync         = new Sync();
    /**
     * The constructing thread is the master; only it may call complete() or pass tryAcquire.
     */
    private Thread           masterThread = Thread.currentThread();
    private Object           obj          = null;
    private Object           prevObj      = null;

    private static final int INCOMPLETE   = 0;
    private static final int COMPLETE     = 1;

    public CacheFuture(Object previousValue) {
        // Acquire the initial lock so that calls to get() or get(long, TimeUnit) will wait until the
        // complete() method is called from the master thread.
        prevObj = previousValue;
        // Runs on the master thread in a fresh INCOMPLETE state, so tryAcquire succeeds at once
        // and nothing blocks here.
        sync.acquire(INCOMPLETE);
    }

    public boolean isCurrentThreadMaster() {
        return masterThread.equals(Thread.currentThread());
    }

    public void complete(Object obj) {
        // Any other thread gets IllegalStateException, even when the future is already complete.
        if (!isCurrentThreadMaster()) {
            throw new IllegalStateException("complete(Object obj) can only be called from the master thread");
        }
        sync.innerComplete(obj);
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#cancel(boolean)
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // return false to indicate that this action will not be cancelled
        return false;
    }

    /**
     * Return the value that was in the cache previously before the value was changed
     */
    public Object getPrevious() {
        return prevObj;
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#get()
     */
    public Object get() throws InterruptedException, ExecutionException {
        // Blocks until complete() has run; an interrupt while waiting raises InterruptedException.
        return sync.innerGet();
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
     */
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return sync.innerGet(timeout, unit);
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#isCancelled()
     */
    public boolean isCancelled() {
        return false;
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Future#isDone()
     */
    public boolean isDone() {
        return sync.innerIsDone();
    }

    private final class Sync extends AbstractQueuedSynchronizer {
        private static final long serialVersionUID = 1L;

        public Object innerGet() throws InterruptedException, ExecutionException {
            // tryAcquireShared returns -1 while the state is INCOMPLETE, so callers queue until
            // releaseShared wakes them.
            acquireSharedInterruptibly(INCOMPLETE);

            return obj;
        }

        public Object innerGet(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {

            // A zero or negative timeout makes a single non-blocking attempt, so an unfinished
            // future times out at once.
            if (!tryAcquireSharedNanos(INCOMPLETE, unit.toNanos(timeout))) {
                throw new TimeoutException();
            }

            return obj;
        }

        public void innerComplete(Object value) {
            // Only the master thread gets here, so a second complete() is a no-op and the first
            // value stays. The value is written before the state flips, so no caller that sees
            // the future done can read it unset.
            if (getState() == INCOMPLETE) {
                obj = value;
                setState(COMPLETE);
                // Wakes every thread queued in innerGet.
                releaseShared(INCOMPLETE);
            }
        }

        public boolean innerIsDone() {
            if (getState() == COMPLETE) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Implements AQS base acquire to succeed if not in completed state and
         * this is the right master thread. Do not need to worry about
         * lost signals or missed unparks until future is completed, because
         * mastering thread is owner.
         *
         * @see java.util.concurrent.locks.AbstractQueuedSynchronizer#tryAcquire(int)
         */
        protected boolean tryAcquire(int ignore) {

            // Exclusive acquire is only meant for the master thread; any other caller would wait
            // for good.
            if (!isCurrentThreadMaster()) {
                return false;
            }

            return !innerIsDone();
        }

        protected int tryAcquireShared(int ignore) {
            return innerIsDone() ? 1 : -1;
        }

        protected boolean tryReleaseShared(int ignore) {
            // Always permit other acquires
            return true;
        }

    }
}
