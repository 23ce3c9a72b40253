/*
 * Wraps another BlockingQueue and forwards every call to it, while tracking the wall-clock times
 * of the last insertion and the last successful removal, a touch time the caller sets by hand, and
 * a count of refused offers. The wrapper holds no elements of its own. The statistics fields are
 * volatile so a monitoring thread can read them without locking, and each stays 0 until its event
 * first happens.
 */
package bamboo.exec;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A <code>BlockingQueue</code> that tracks simple per-queue statistics.
 */
public class MonitoredBlockingQueue<E> implements BlockingQueue<E> {

    /**
     * Creates a monitored {@link BlockingQueue}
     * 
     * @param <E>
     * @param implementation
     *            queue to monitor
     * @return
     */
    public static <E> MonitoredBlockingQueue<E> monitor(BlockingQueue<E> implementation) {
        // The constructor is package-private, so code outside the package creates monitored queues
        // through this factory.
        return new MonitoredBlockingQueue<E>(implementation);
    }

    /** timestamp of the last push (i.e. <code>add() .. offer() .. put</code> operations). */
    private volatile long lastPushTime;
    /** timestamp of the last pull (i.e. poll,take) */
    private volatile long lastPullTime;
    /**
     * timestamp of the last touch, e.g. to know whether a thread consuming or producing data for a queue is alive.
     */
    private volatile long lastTouchTime;
    
    /**
     * how many messages were rejected
     */
    private volatile int rejected;
    
    private final BlockingQueue<E> implementation;
    
    MonitoredBlockingQueue(BlockingQueue<E> implementation) {
        this.implementation = implementation;
    }

    private long millis() {
        return System.currentTimeMillis();
    }
    
    private void trackPush() {
        this.lastPushTime = millis();
    }

    private void trackPull() {
        this.lastPullTime = millis();
    }

    public BlockingQueue<E> getImplementation() {
        return implementation;
    }
    
    /**
     * Only updates the touch time. QueuedExecution's worker calls this before each two-second
     * poll, so a touch time far in the past means that loop is stuck inside a task.
     */
    public void touch() {
        this.lastTouchTime = millis();
    }
    
    @Override
    public boolean add(E e) {
        // The push time is stamped before delegating, so it changes even if the delegate's add
        // throws because the queue is full.
        trackPush();
        return implementation.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        trackPush();
        return implementation.addAll(c);
    }

    @Override
    public void clear() {
        implementation.clear();
    }

    @Override
    public boolean contains(Object o) {
        return implementation.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return implementation.containsAll(c);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        // The pull time is stamped only when at least one element was moved, so draining an empty
        // queue leaves it unchanged.
        int result = implementation.drainTo(c, maxElements);
        if (result > 0)
            trackPull();
        return result;
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        int result = implementation.drainTo(c);
        if (result > 0)
            trackPull();
        return result;
    }

    @Override
    public E element() {
        return implementation.element();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash code come from the delegate, so this wrapper and its queue hash alike.
        return implementation.equals(o);
    }

    @Override
    public int hashCode() {
        return implementation.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return implementation.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return implementation.iterator();
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
    	boolean result = implementation.offer(e, timeout, unit);
    	if(result)
    		trackPush();
    	else
    		synchronized (this) {
    			rejected++;
    		}
        return result;
    }

    @Override
    public boolean offer(E e) {
    	boolean result = implementation.offer(e);
    	if(result)
    		trackPush();
    	else
    		synchronized (this) {
    			rejected++;
    		}
        return result;
    }

    @Override
    public E peek() {
        return implementation.peek();
    }

    @Override
    public E poll() {
        E result = implementation.poll();
        // BlockingQueue forbids null elements, so null here only means the queue was empty and
        // nothing was pulled.
        if (result != null)
            trackPull();
        return result;
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        E result = implementation.poll(timeout, unit);
        if (result != null)
            trackPull();
        return result;
    }

    @Override
    public void put(E e) throws InterruptedException {
        // The push time records when put starts, not when space frees up, so a put that blocks on
        // a full queue is stamped before it waits.
        trackPush();
        implementation.put(e);
    }

    @Override
    public int remainingCapacity() {
        return implementation.remainingCapacity();
    }

    @Override
    public E remove() {
        // On an empty queue the delegate's remove throws, so the pull is stamped only after an
        // element comes back.
        E result = implementation.remove();
        if (result != null)
            trackPull();
        return result;
    }

    @Override
    public boolean remove(Object o) {
        // Removal by value, removeAll, retainAll and clear change the contents without touching
        // any timestamp.
        return implementation.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return implementation.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return implementation.retainAll(c);
    }

    @Override
    public int size() {
        return implementation.size();
    }

    @Override
    public E take() throws InterruptedException {
        E result = implementation.take();
        if (result != null)
            trackPull();
        return result;
    }

    @Override
    public Object[] toArray() {
        return implementation.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return implementation.toArray(a);
    }

    public long getLastPushTime() {
		return lastPushTime;
	}

	public void setLastPushTime(long lastPushTime) {
		this.lastPushTime = lastPushTime;
	}

	public long getLastPullTime() {
		return lastPullTime;
	}

	public void setLastPullTime(long lastPullTime) {
		this.lastPullTime = lastPullTime;
	}

	public long getLastTouchTime() {
		return lastTouchTime;
	}

	public void setLastTouchTime(long lastTouchTime) {
		this.lastTouchTime = lastTouchTime;
	}

	public int getRejected() {
		return rejected;
	}

	/**
	 * The setters let a caller reset or seed the statistics, for example setRejected(0) to restart
	 * the count.
	 */
	public void setRejected(int rejected) {
		this.rejected = rejected;
	}


}
