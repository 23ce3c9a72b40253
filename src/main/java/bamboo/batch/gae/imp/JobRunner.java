/*
 * Runs a batch job inside one task-queue request and chains further tasks. run reads the executor
 * class, ids and limits from the request's JobContext and uses the cache to skip a task superseded
 * by a later one. It then calls the executor repeatedly, each call in its own GaeObjectManager
 * transaction, until the status ends the job, failures exceed the limit, or time runs short. To
 * continue, it raises the task id and submits all context attributes as parameters of a new POST
 * to JobServlet.URI. submit starts a job the same way.
 */
package bamboo.batch.gae.imp;

import bamboo.batch.gae.JobContext;
import bamboo.batch.gae.JobManager;
import bamboo.batch.gae.JobServlet;
import bamboo.batch.gae.JobStatus;
import bamboo.batch.gae.Jobs;
import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.Security;
import bamboo.host.MemCache;
import bamboo.host.gae.RequestTimeLimiter;
import bamboo.host.gae.SubmitAfterFinishTasks;
import bamboo.host.gae.TwoLevel;
import bamboo.store.gae.GaeObjectManager;
import bamboo.web.GenericHttpException;
import bamboo.web.ServiceUnavailableException;

import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JobRunner implements JobManager
{
    private static final Logger log = LoggerFactory.getLogger(JobRunner.class);
    
    @TwoLevel
    @Inject
    private MemCache cache;
    
    @Inject
    private Injector injector;
    
    @Inject
    private Provider<JobContext> jobContextProvider;
    
    @Inject
    private Provider<RequestTimeLimiter> requestTimeLimiterProvider;
    
    @Inject
    private SubmitAfterFinishTasks submitAfterFinishTasks;
    
    public void run()
    {
        JobContext jobContext = jobContextProvider.get();
        Decomposer.Attributes attrs = jobContext.getAttributes();
        String executorClassName = attrs.getString(Jobs.Keys.EXECUTOR, "");
        String jobId = Jobs.getJobId(jobContext);
        int taskId = Jobs.getTaskId(jobContext);
        int iterations = Jobs.getIterations(jobContext);
        // Defaults: stop looping when fewer than 50 seconds would remain, and allow 3 failures.
        int secondsLeft = attrs.getInt(Jobs.Keys.SECONDS_LEFT, 50);
        int maxFailures = attrs.getInt(Jobs.Keys.MAX_FAILURES, 3);
        
        // First task of a new job: the generated id is stored so that follow-up tasks carry it.
        if (jobId == null)
        {
            jobId = Security.generateCode();
            jobContext.setAttributes().put(Jobs.Keys.JOB_ID, jobId);
        }
        
        // A task quits only when the cache already holds a higher task id for this job, for
        // example a repeated task 2 after task 3 has started; an equal id runs.
        if (taskId > 0)
        {
            int lastTaskId = Safe.toInt(cache.get(jobId), -1);
            
            if (lastTaskId > taskId)
            {
                log.info("Quitting - task already run.");
                return;
            }
        }
        
        // Records this task as the latest one for the job before any work starts.
        cache.put(jobId, taskId, null);
        
        if (StringHelpers.isEmpty(executorClassName))
            throw new GenericHttpException(400, "required parameter 'executor' missing");
           
        Class<? extends Runnable> executorClass;
        
        try
        {
            // getClass gives null only for an empty name, which is rejected above; a class that is
            // not a Runnable becomes a 400.
            executorClass = Jobs.getClass(executorClassName).asSubclass(Runnable.class);
        }
        catch (ClassCastException exc)
        {
            throw new GenericHttpException(400, "parameter 'executor' is not a Runnable");
        }
        
        // The executor is created once and reused for every iteration in this request.
        Runnable executor = injector.getInstance(executorClass);
        RequestTimeLimiter requestTimeLimiter = requestTimeLimiterProvider.get();
        int failures = 0;
        
        while (true)
        {
            // A fresh transaction for each iteration: a success commits together with the new
            // iteration count, and a failure rolls back and marks the job FAILED.
            GaeObjectManager txn = injector.getInstance(GaeObjectManager.class);
           
            try
            {
                executor.run();
                iterations++;
                jobContext.setAttributes().put(Jobs.Keys.ITERATIONS, iterations);
                txn.commit();
            }
            catch (RuntimeException exc)
            {
                log.error("failed", exc);
                txn.rollback();
                jobContext.setAttributes().put(Jobs.Keys.STATUS, JobStatus.FAILED);
            }
            
            // Reads through attrs, which was taken before the loop over the same request parameter
            // map that the executor writes to.
            JobStatus status = attrs.getEnum(Jobs.Keys.STATUS, JobStatus.INVALID);
            
            switch (status)
            {
            // An executor that never sets a status reads as INVALID, so it runs exactly once.
            case COMPLETED:
            case INVALID:
                log.info("Job " + executorClass + '#' + jobId + " ended with status " + 
                                        status + " - processed in " + iterations + 
                                        " iterations using " + taskId + " tasks.");
                return;
            case FAILED:
                // Failures are counted only within this request; with the default of 3, the fourth
                // failure throws. Otherwise FAILED falls through to the time check and may run
                // again.
                failures++;
                if (failures > maxFailures) throw new ServiceUnavailableException("max failures");
            }
            
            // PARTIAL and FAILED loop while time remains; CONTINUE_LATER always requeues, even
            // with time left.
            if (requestTimeLimiter.hasSecondsLeft(secondsLeft) && status != JobStatus.CONTINUE_LATER) continue;

            // The next task gets taskId + 1, so task 1 chains task 2, and it starts from the
            // iteration count reached here.
            jobContext.setAttributes()
                .put(Jobs.Keys.ITERATIONS, iterations)
                .put(Jobs.Keys.TASK_ID, taskId + 1);
            
            _submit(Composer.mapOfStrings().putAll(jobContext.getAttributes()).get());
            return;
        }
    }
    
    @Override
    public void submit(Class<? extends Runnable> executorClass, Decomposer.Attributes initialContext)
    {
        // The initial context becomes the task parameters with no job id or task id, so the first
        // run generates an id and treats itself as task 1.
        Map<String, String> jobParams = Composer.mapOfStrings()
            .put(Jobs.Keys.EXECUTOR, executorClass.getName())
            .putAll(initialContext).get();
        
        _submit(jobParams);
    }
    
    private void _submit(Map<String,String> params)
    {
        TaskOptions task = TaskOptions.Builder.withUrl(JobServlet.URI).method(TaskOptions.Method.POST);
    
        for (Map.Entry<String, String> entry : params.entrySet())
            task = task.param(entry.getKey(), entry.getValue());
               
        // Jobs go to the "batch" queue unless the parameters name another.
        String queue = Decomposer.attributes(params).getString(Jobs.Keys.QUEUE, "batch");
        
        submitAfterFinishTasks.add(queue, task);
    }
}
