/*
 * Starts a background job from an executor class and initial attributes; Guice binds it to
 * JobRunner.
 */
package bamboo.batch.gae;

import bamboo.batch.gae.imp.JobRunner;
import bamboo.core.attr.Decomposer;

import com.google.inject.ImplementedBy;

@ImplementedBy(JobRunner.class)
public interface JobManager
{
    void submit(Class<? extends Runnable> executorClass, Decomposer.Attributes initialContext);
}
