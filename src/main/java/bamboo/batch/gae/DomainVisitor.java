/*
 * Visits persistent entities one per run. Each run resumes a Query walk from the position saved in
 * the job context, fetches at most one result and visits it. It then stores the new position and
 * sets the status, so JobRunner either loops again or stops. begin runs when no position is
 * stored, and end runs once the status is COMPLETED.
 */
package bamboo.batch.gae;

import bamboo.core.helpers.StringHelpers;
import bamboo.store.Persistent;
import bamboo.store.Query;

import com.google.common.collect.Lists;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

@RequestScoped
public abstract class DomainVisitor<T extends Persistent> extends AbstractJob
{
    /**
     * Attribute name for the walk position; it is neither static nor final.
     */
    public String KEY_POSITION = "position";
 
    @Override
    public final void run()
    {
        String position = readContext().getString(KEY_POSITION);
                  
        // if no position, we're beginning.
        if (StringHelpers.isEmpty(position))
            begin();

        // PARTIAL is set first so the job keeps looping unless one of the checks below marks it
        // complete.
        setStatus(JobStatus.PARTIAL);
        List<T> results = Lists.newArrayList();
        Query<? extends T> query = query();
        
        // A null query leaves results empty, so the job completes at once.
        if (query != null)
            position = query.walk(position, 1, results);

        if (results.size() == 0)
        {
            // if there was no first result, things are complete.
            setStatus(JobStatus.COMPLETED);
        }
        else
        {
            // Only the first result is visited; the walk was asked for one result.
            visit(results.get(0));
            
            // if a position was not set, we are no longer partial but complete.
            if (position == null) setStatus(JobStatus.COMPLETED);
        }
            
        writeContext().put(KEY_POSITION, position);
        
        if (getStatus() == JobStatus.COMPLETED)
            end();
    }
    
    protected void begin() {}
    protected void end() {}
    protected abstract Query<? extends T> query();
    protected abstract void visit(T entity);
}
