/*
 * StateChangeEvent is an immutable record of one transition, holding the old state, the new state
 * and the Active that changed.
 */
package bamboo.active;

import java.util.EventObject;

public class StateChangeEvent extends EventObject {
	private final Active.State oldState;
	private final Active.State newState;
	
	public StateChangeEvent(Active source, Active.State oldState, Active.State newState) {
		super(source);
		this.oldState = oldState;
		this.newState = newState;
	}

	@Override
	public Active getSource() {
		// The cast holds because the constructor only accepts an Active source.
		return (Active)super.getSource();
	}

	public Active.State getOldState() {
		return oldState;
	}
	
	public Active.State getNewState() {
		return newState;
	}
}
