/*
 * StateChangeListenerAdapter routes each event to started, stopped or closed according to the new
 * state. Subclasses override only the callbacks they need. With an executor, dispatch runs later
 * on another thread, so the object may already be in a later state.
 */
package bamboo.active;

import java.util.concurrent.Executor;

public class StateChangeListenerAdapter implements StateChangeListener {
	private final Executor executor;
	
	public StateChangeListenerAdapter() {
		this(null);
	}
	
	public StateChangeListenerAdapter(Executor executor) {
		this.executor = executor;
	}
	
	@Override
	public void notify(final StateChangeEvent event) {
		// Without an executor, the callback runs inline before the transition's setState returns.
		if (executor == null) {
			_notify(event);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					_notify(event);
				}
			});
		}
	}
	
	private void _notify(StateChangeEvent event) {
		switch (event.getNewState()) {
			case STARTED:
				started(event.getSource());
				break;
			case STOPPED:
				stopped(event.getSource());
				break;
			case CLOSED:
				closed(event.getSource());
				break;
		}
	}

	public void started(Active object){
		
	}
	
	public void stopped(Active object){
		
	}
	
	public void closed(Active object){
		
	}
}
