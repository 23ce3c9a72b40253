package bamboo.active;

import bamboo.active.imp.ActivatorImp;
import bamboo.exec.Task;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * Guice uses ActivatorImp for this interface when no explicit binding is configured.
 */
@ImplementedBy(ActivatorImp.class)
public interface Activator {
	void bind(Active trigger, Task<InterruptedException> target);
	
	Active control(String name, Task<InterruptedException> target);
	Active control(List<? extends Task<InterruptedException>> targets);
	
	void execute(Active trigger, int triggerStoppedTimeout, Runnable onTriggerStoppedTimeout);
	void execute(Task<InterruptedException> target, int triggerStoppedTimeout, Runnable onTriggerStoppedTimeout);
	void execute(List<? extends Task<InterruptedException>> targets, int triggerStoppedTimeout, Runnable onTriggerStoppedTimeout);
}
