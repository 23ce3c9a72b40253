package bamboo.exec;

import bamboo.core.util.Closeable;
import bamboo.time.Clock;
import bamboo.time.Timestamp;

import org.slf4j.Logger;

/**
 * Keep track of some errors and decide what to do, i.e. shutting down an instance because there were too many errors.
 *
 * 
 */
public class ErrorTracker {

    private Closeable handle;

    private Timestamp lastErrorTimestamp;

	private final  Logger log;
    
    private final int threshold = 3;
    private final int retakeMillis = 120000;
    
    private int nErrors =0;

    private boolean suspended;

	private Clock clock;
	
	public ErrorTracker(Logger log, Clock clock){
		this.log = log;
		this.clock = clock;
	}
    
    private Runnable checker = new Runnable() {
		
		@Override
		public void run() {
			//if no error occurred recently
			if (lastErrorTimestamp != null && clock.getTime().minusInMillis(lastErrorTimestamp) > 60000) {
                recover();
			}
	   
		}
	};
	
	private void suspend(){
		// Repeated calls while suspended schedule no second checker.
		if(!suspended){
	        log.error("more than 3 errors detected, suspending messages");
	        
	        synchronized (this) {
		        this.suspended = true;
		        this.handle = clock.schedule(checker, clock.getTime().addMillis(retakeMillis) ,retakeMillis);
			}
		}
    }

	private void recover() {
		log.info("recovering (after "+ this.nErrors+" errors)");
		synchronized (this) {
	        this.suspended = false;
	        this.nErrors  =0;
	        this.lastErrorTimestamp  = null;
	        if (handle != null) {
	            // Cancels the periodic checker, so a later suspension starts a fresh one.
	            handle.close();
	            handle = null;
	        }
		}
     }
    
	public void error(String error){
		error(error, null);
	}
	
    public void error(String error, Throwable exc){
    	synchronized (this) {
            ++nErrors;
            lastErrorTimestamp = clock.getTime();
            // With threshold 3, the fourth error suspends. That error and every later one go
            // unlogged until recover() resets the count.
            if (nErrors > threshold) {
                suspend();
                return;
            }
        }
        
        log.error(error, exc);
    }

}
