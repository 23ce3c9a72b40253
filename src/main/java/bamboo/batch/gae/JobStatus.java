/*
 * Outcomes that JobRunner reads to stop, retry, loop or requeue.
 */
package bamboo.batch.gae;

public enum JobStatus
{
    COMPLETED,
    PARTIAL,
    CONTINUE_LATER,
    FAILED,
    INVALID;
}
