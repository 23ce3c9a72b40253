package bamboo.exec;

import bamboo.time.Clock;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forward processing tasks to their proper queue for execution.
 * Our basic service module architecture is a    queue, thread 
 * and one or many tasks running on this very same thread: this service
 * allows you to convert tasks to the appropriate queue. 
 * 
 */
@Singleton
class QueuedExecution {

	private static final Logger log = LoggerFactory.getLogger(QueuedExecution.class);
	/**
	 * Each queue holds at most 50 waiting tasks. Further tasks are dropped and reported to that
	 * queue's tracker.
	 */
	private static final int MAX_QUEUE_SIZE = 50;
	
	@Inject
	private Clock clock;
	@Inject
	private Tasks tasks;
	private Map<String, QueuingExecutor> queuingExecutors = new HashMap<>();

	/**
	 * Get the executor for the named queue, creating it on first use.
	 * @param queueName
	 * @return
	 */
	public Executor getExecutor(String queueName){
		// Locking makes concurrent first requests for one name share a single executor and
		// consumer loop.
		synchronized (queuingExecutors) {
			QueuingExecutor queuingExecutor = queuingExecutors.get(queueName);
			if(queuingExecutor == null){
				queuingExecutor = new QueuingExecutor(queueName);
				queuingExecutors.put(queueName, queuingExecutor);
			}
			return queuingExecutor;
		}
	}

	class QueuingExecutor implements Executor,Runnable{
		
		private final MonitoredBlockingQueue<Runnable> taskQueue = MonitoredBlockingQueue.monitor(new ArrayBlockingQueue<Runnable>(MAX_QUEUE_SIZE));
		private final ErrorTracker tracker = new ErrorTracker(log, clock);
		private final String name;

		QueuingExecutor(String name){
	        this.name = name;
			// The consumer loop is handed off as soon as the executor exists.
			tasks.name(name).log(log).async().execute(this);
		}
		
		@Override
		public void execute(final Runnable task){
			// offer never blocks, so submitters never wait on a full queue.
			if(!taskQueue.offer(task))
				tracker.error("dropping task, queue '"+name+"' is full");
		}
		
		@Override
		public void run() {
			try {
			    for (;;) {
					taskQueue.touch();
					// The 2000 ms timeout keeps touch() refreshing lastTouchTime about every 2 s,
					// even when the queue is idle.
					Runnable task = taskQueue.poll(2000, TimeUnit.MILLISECONDS);
					if (task != null) {
						try {
						    task.run();
						}
						catch (RuntimeException exc) {
							// A failing task is logged and the loop goes on. An Error ends the
							// loop.
							log.error("queued task failed (queue='"+name+"')", exc);
						}
					}
				}	
			} catch (InterruptedException e) {
				// Interruption is the only way the loop ends.
				log.info("queue '{}' terminated", name);
				return;
			}
			
		}
	}
	
}
