package bamboo.net.nio;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Intelligent queue with high and low watermarks.
 * <p>
 * The queue is initially in its normal mode and we can always post a
 * packet into it without error. When the queue size exceeds the high
 * watermark, the queue enters recovering mode and all further attempts
 * to offer a packet will fail. The queue enters again in its normal
 * mode when its size falls below the low watermark.
 * <p>
 * The implementation is not synchronized. It is expected that the queue
 * will be single-written and single-read. If simultaneous accesses are
 * to be allowed, it is best to use one queue per reader/writer.
 * 
 */
public class IntelligentQueue<P> extends AbstractQueue<P>
{
	private Queue<P> impl;
	
	private boolean recovering;
	
	private volatile int size;
	
	private final int lowWatermark;
	
	private final int highWatermark;
	
	public IntelligentQueue(int highWatermark, int lowWatermark)
	{
		if (highWatermark < lowWatermark)
			throw new IllegalArgumentException();
		this.highWatermark = highWatermark;
		this.lowWatermark = lowWatermark;
	}
	
	/**
	 * The backing queue is created on the first offer. Until then, readers treat the missing queue
	 * as empty.
	 */
	private Queue<P> safeImpl()
	{
		if (impl == null)
			impl = new ConcurrentLinkedQueue<P>();
		return impl;
	}

	@Override public P peek()
	{
		return impl == null ? null : impl.peek();
	}
	
	@Override public P poll()
	{
		P packet;
		if (impl == null)
			packet = null;
		else
		{
			packet = impl.poll();
			if (packet != null)
				size--;
		}
		return packet;
	}
	
	@Override public boolean offer(P packet)
	{
		// While recovering, an offer is accepted only at size 50 or less (low watermark),
		// otherwise at 100 or less (high watermark). With watermarks 100 and 50, the queue can
		// reach 101 entries; after a refusal it accepts again only once polling brings the size
		// down to 50.
		final int max = recovering ? lowWatermark : highWatermark;
		final boolean accepted = size <= max;
		if (accepted)
		{
			safeImpl().add(packet);
			size++;
		}
		// Every call resets the mode. A refused offer enters recovering mode and an accepted one
		// leaves it.
		recovering = (! accepted);
		return accepted;
	}
	
	@Override public int size()
	{
		return size;
	}
	
	@Override public void clear()
	{
		// Before any offer there is nothing to clear, and the mode is already normal.
		if (impl != null)
		{
			impl.clear();
			size = 0;
			recovering = false;
		}
	}
	
	@Override public Iterator<P> iterator()
	{
		return impl == null ? Collections.<P>emptyList().iterator() : impl.iterator();
	}
}
