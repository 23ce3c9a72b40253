/*
 * Collects App Engine task-queue submissions during a request and sends them after the request
 * finishes. add marks GaeTaskFilter as used and stores the queue name and options in a
 * request-scoped list. The filter then calls submitAll, which adds each task to its named queue in
 * insertion order and empties the list.
 */
package bamboo.host.gae;

import bamboo.core.util.Pair;

import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitAfterFinishTasks {

    private static final Logger log = LoggerFactory.getLogger(SubmitAfterFinishTasks.class);

    @Inject private GaeTaskFilter gaeTaskFilter;
    /**
     * A Provider is needed because TaskList is request-scoped, so each call resolves the current
     * request's list.
     */
    @Inject private Provider<TaskList> taskListProvider;

    public void add(String queueName, TaskOptions taskOptions) {
        // This throws if the filter is not installed, before anything is queued.
        gaeTaskFilter.use();
        TaskList taskList = taskListProvider.get();
        taskList.add(queueName, taskOptions);
    }

    void submitAll() {
        TaskList taskList = taskListProvider.get();
        taskList.submitAll();
    }

    /**
     * One instance exists per request, so tasks from different requests never mix.
     */
    @RequestScoped
    private static class TaskList {
        private final List<Pair<String, TaskOptions>> tasks = Lists.newArrayList();

        void add(String queueName, TaskOptions taskOptions) {
            tasks.add(Pair.create(queueName, taskOptions));
        }

        void submitAll() {
            for (Pair<String, TaskOptions> task : tasks) {
                String queueName = task.getLeftHand();
                log.info("submitting task to queue '" + queueName  + "'");
                Queue queue = QueueFactory.getQueue(queueName);
                queue.add(task.getRightHand());
            }
            // Clearing the list means a second submitAll in the same request sends nothing twice;
            // if a queue.add throws, the list is not cleared.
            tasks.clear();
        }
    }

}
