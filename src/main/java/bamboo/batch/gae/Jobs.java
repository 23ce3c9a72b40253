/*
 * Reads and writes the job attributes in a JobContext under the names in Keys, giving defaults for
 * missing values. It also resolves executor class names.
 */
package bamboo.batch.gae;

import bamboo.core.util.InternalException;
import bamboo.core.util.Is;

public class Jobs
{
    public interface Keys
    {
        String EXECUTOR = "executor";
        String ITERATIONS = "iterations";
        String JOB_ID = "jobId";
        String MAX_FAILURES = "maxFailures";
        String QUEUE = "queue";
        String SECONDS_LEFT = "secondsLeft";
        String STATUS = "status";
        String TASK_ID = "taskId";
    }
    
    /** Retrieves the current status of the job. */
    public static JobStatus getStatus(JobContext context)
    {
        // A missing status reads as INVALID, which JobRunner treats as the end of the job.
        return context.getAttributes().getEnum(Keys.STATUS, JobStatus.INVALID);
    }

    public static void setStatus(JobContext context, JobStatus status)
    {
        context.setAttributes().put(Keys.STATUS, status);
    }

    public static String getJobId(JobContext context)
    {
        return context.getAttributes().getString(Keys.JOB_ID);
    }

    public static int getTaskId(JobContext context)
    {
        // A missing task id reads as 1, the first task.
        return context.getAttributes().getInt(Keys.TASK_ID, 1);
    }
    
    public static int getIterations(JobContext context)
    {
        // A missing count reads as 1.
        return context.getAttributes().getInt(Keys.ITERATIONS, 1);
    }
    
    public static Class<?> getClass(String name)
    {
        try
        {
            // Loads the class with initialize set to false, so its static initialisers do not run
            // here; an empty name gives null, and an unknown name becomes an InternalException.
            return Is.empty(name) ? null : Class.forName(name, false, Jobs.class.getClassLoader());
        }
        catch (ClassNotFoundException exc)
        {
            throw new InternalException("cannot create class", exc);
        }
    }
}
