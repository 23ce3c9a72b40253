/*
 * Base for runnable jobs: Guice injects the request's JobContext, and the helpers read and write
 * status, job id, task id and iteration count through Jobs on that context's attributes.
 * Subclasses implement run and keep their own state through readContext and writeContext, which
 * JobRunner passes on to the next task.
 */
package bamboo.batch.gae;

import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;

import com.google.inject.Inject;

public abstract class AbstractJob implements Runnable
{
    @Inject
    private JobContext jobContext;
    
    public JobContext getContext()
    {
        return jobContext;
    }
    
    public Decomposer.Attributes readContext()
    {
        return getContext().getAttributes();
    }
    
    public Composer.Settable<?> writeContext()
    {
        return getContext().setAttributes();
    }
    
    public JobStatus getStatus()
    {
        return Jobs.getStatus(getContext());
    }
    
    public void setStatus(JobStatus status)
    {
        Jobs.setStatus(jobContext, status);
    }
    
    public String getJobId()
    {
        return Jobs.getJobId(getContext());
    }
    
    public int getTaskId()
    {
        return Jobs.getTaskId(getContext());
    }

    public int getIterations()
    {
        return Jobs.getIterations(getContext());
    }
}
