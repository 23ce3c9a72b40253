package bamboo.net.nio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates how many times the main loop is iterated per unit of time.
 * It detects when the server is spinning, i.e. running the main loop
 * without invoking any monitored time.
 */
public class SpinningDetector implements Runnable
{
	public static final int CHECK_PERIOD_MILLIS = 10000;
	
	/**
	 * More than 5000 iterations in one check period, i.e. above 500 per second, is logged as a
	 * warning.
	 */
	public static final int SPIN_COUNT_WARNING_LEVEL = 5000;

	static final Logger log = LoggerFactory.getLogger(SpinningDetector.class);
	
	private volatile long lastSpinCount;
	
	private volatile long spinCount;
	
	private String name;
	
	/**
	 * An estimation of the number of iterations in the main loop per
	 * seconds. This readings are taken every 10 seconds.
	 */
	private volatile double spinsPerSecond;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void update()
	{
		// Called only by the loop thread. The scheduled run reads the counters from another
		// thread.
		spinCount++;
	}
	
	@Override public void run()
	{
		final long currentSpinCount = spinCount;
		final long spinCountDiff = currentSpinCount - lastSpinCount;
		if (spinCountDiff > SPIN_COUNT_WARNING_LEVEL)
			log.warn("{} critical spin count diff: {}", name, spinCountDiff);
		// Assumes run is called every CHECK_PERIOD_MILLIS. For example, 5000 iterations over 10000
		// ms give 5000 * 1000.0 / 10000 = 500 per second.
		spinsPerSecond = spinCountDiff * 1000.0 / CHECK_PERIOD_MILLIS;
		lastSpinCount = currentSpinCount;
	}

	public double getSpinsPerSecond()
	{
		return spinsPerSecond;
	}
	
	@Override public String toString()
	{
		return "spinning detector";
	}
}
