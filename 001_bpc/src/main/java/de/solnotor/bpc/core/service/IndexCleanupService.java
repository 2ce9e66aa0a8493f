package de.solnotor.bpc.core.service;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Interface to schedule and cancel delete tasks.
 * </p>
 *
 */
public interface IndexCleanupService
{

    /**
     * The method schedules a delete task by adding a new delete task for the specified index.
     * <br>
     * The running execution is referred to as "handle" within the delete task. Due to that, using this method it
     * is possible to stop the execution by calling {@link #cancelAndRemoveScheduledDeleteTask(String)} with
     * the index parameter which that was used in this method.
     * Caution: If a delete task is already scheduled and running for the specified index, the
     * scheduled delete task will be cancelled and removed before the new scheduled delete task is added.
     *
     *
     * @param index                              the name of the index that might get cleaned, it will be used as key in the collection of delete tasks
     * @param timestampField                     the name of the timestamp value that will be used to check if the document is older as the given parameter deleteDocumentsOlderThan
     * @param deleteDocumentsOlderThan           defines the relative value used to specify the timestamp before that the documents can be deleted
     * @param deleteDocumentsCleanupPeriod       defines the period between each cleanup run
     * @param deleteDocumentsCleanupPeriodUnit   defines the unit used for the cleanup period
     */
    void scheduleDeleteTask(
            String index,
            String timestampField,
            String deleteDocumentsOlderThan,
            int deleteDocumentsCleanupPeriod,
            TimeUnit deleteDocumentsCleanupPeriodUnit);


    /**
     * The method stops a running execution of the delete task by using the given index string as key in the
     * collection.
     * Caution: If there is no existing delete task for the index, nothing would be done!
     *
     *
     * @param index                              the name of the index that was used as key in the collection of delete tasks
     */
    void cancelAndRemoveScheduledDeleteTask(String index);

}
