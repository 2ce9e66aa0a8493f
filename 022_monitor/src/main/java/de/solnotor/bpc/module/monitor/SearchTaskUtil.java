/*
 * Tags outgoing OpenSearch requests with a SearchTaskId and later cancels older searches that
 * carry the same tag. createRequestOptionsWithXOpaqueIdHeader puts the id into the X-Opaque-Id
 * header, which OpenSearch keeps on the task it runs. cancelRunningSearchTasks lists running
 * search tasks asynchronously and passes each one to cancelRunningSearchTask. That method cancels
 * a task only when its header matches the session, component and custom id, it has no parent, and
 * its timestamp is earlier than the cancel call. Listing and cancelling are both fire-and-forget:
 * their results and failures are only logged.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.api.service.OpenSearchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.node.tasks.list.ListTasksRequest;
import org.opensearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.opensearch.client.HttpAsyncResponseConsumerFactory;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.tasks.CancelTasksRequest;
import org.opensearch.client.tasks.CancelTasksResponse;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.tasks.TaskId;
import org.opensearch.tasks.TaskInfo;

public class SearchTaskUtil {
    private static final Logger LOGGER = LogManager.getLogger(SearchTaskUtil.class);

    public static RequestOptions createRequestOptionsWithXOpaqueIdHeader(SearchTaskId searchTaskId, int queryBufferLimitInMB) {
        LOGGER.debug("createRequestOptionsWithXOpaqueIdHeader searchTaskId={}, queryBufferLimitInMB={}", searchTaskId, queryBufferLimitInMB);
        // Plain int arithmetic: 100 MB gives 104,857,600 bytes, and values up to 2047 MB stay
        // within the int range.
        int queryBufferLimitInBytes = 1024 * 1024 * queryBufferLimitInMB; // MB -> B
        RequestOptions.Builder requestOptionsBuilder =  RequestOptions.DEFAULT.toBuilder();
        // Replaces the default response consumer, so a response body is buffered on the heap up to
        // this many bytes.
        requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory
                .HeapBufferedResponseConsumerFactory(queryBufferLimitInBytes));

        // Without an id the request goes out untagged, and the cancel methods can never find it.
        if (searchTaskId != null) {
            requestOptionsBuilder.addHeader("X-Opaque-Id", searchTaskId.asHeaderValue());
        }

        return requestOptionsBuilder.build();
    }

    public static void cancelRunningSearchTasks(OpenSearchService openSearchService, SearchTaskId searchTaskId) {
        LOGGER.debug("cancelRunningSearchTasks openSearchService=..., searchTaskId={}", searchTaskId);
        cancelRunningSearchTasks(openSearchService.getClient(), searchTaskId);
    }

    public static void cancelRunningSearchTasks(RestHighLevelClient restHighLevelClient, SearchTaskId searchTaskId) {
        LOGGER.debug("cancelRunningSearchTasks restHighLevelClient=..., searchTaskId={}", searchTaskId);
        if (searchTaskId == null) {
            return;
        }
        // Captured before the list request is sent, so each task is compared with the moment
        // cancellation was requested, not with the time the asynchronous response arrives. For
        // example, a task tagged 1000 is cancelled by a call made at 1500, while a task tagged
        // 1500 or later is kept.
        long currentTimestamp = System.currentTimeMillis();
        try {
            // The trailing wildcard selects every action whose name starts with this search
            // prefix.
            ListTasksRequest listTasksRequest = new ListTasksRequest()
                    .setActions("indices:data/read/search*");

            // Returns at once. The catch below sees only exceptions thrown while building or
            // submitting the request; errors of the request itself arrive in onFailure.
            restHighLevelClient.tasks().listAsync(listTasksRequest, RequestOptions.DEFAULT, new ActionListener<ListTasksResponse>() {
                @Override
                public void onResponse(ListTasksResponse listTasksResponse) {
                    if (listTasksResponse.getTasks() != null) {
                        for (TaskInfo runningSearchTask : listTasksResponse.getTasks()) {
                            cancelRunningSearchTask(runningSearchTask, restHighLevelClient, searchTaskId, currentTimestamp);
                        }
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    LOGGER.warn("Failed to get the list of search requests to potentially cancel one of them.", ex);
                }
            });
        }
        catch (Exception ex) {
            LOGGER.warn("Failed to cancel the old search tasks for the search task id: {}", searchTaskId, ex);
        }
    }

    /*
     * Cancels the given search task only if it is a parent search task; child search tasks are skipped.
     */
    private static void cancelRunningSearchTask(TaskInfo runningSearchTask, RestHighLevelClient restHighLevelClient,
                                                SearchTaskId searchTaskId, long currentTimestamp) {
        LOGGER.debug("cancelRunningSearchTask runningSearchTask={}, " +
                "restHighLevelClient=..., searchTaskId={}, currentTimestamp={}",
                runningSearchTask, searchTaskId, currentTimestamp);

        // A task started without the header yields null here, and matches rejects null.
        String opaqueId = runningSearchTask.getHeaders().get("X-Opaque-Id");

        // only stop running search tasks with the same session, component and custom id
        if (!searchTaskId.matches(opaqueId)) {
            return;
        }

        // all running search tasks that have a parent id defined are children and are filtered out
        if ((runningSearchTask.getParentTaskId() != null) && (runningSearchTask.getParentTaskId() != TaskId.EMPTY_TASK_ID)) {
            return;
        }

        // Cannot throw at this point, because matches has already parsed the same header
        // successfully.
        long oldTimestamp = SearchTaskId.from(opaqueId).getTimestamp();
        // only stop search tasks that are older than the current request
        if (oldTimestamp >= currentTimestamp) {
            return;
        }

        // convert to the rest client task id object
        TaskId runningTaskId = runningSearchTask.getTaskId();

        // Only the node id and the numeric task id are needed to address the task on its node.
        var cancellableTaskId = new org.opensearch.client.tasks.TaskId(
                runningTaskId.getNodeId(), runningTaskId.getId());

        CancelTasksRequest cancelRequest = new CancelTasksRequest.Builder()
                .withTaskId(cancellableTaskId).build();

        // Cancellation is asynchronous: this method returns before it completes, and a failure is
        // only logged.
        restHighLevelClient.tasks().cancelAsync(cancelRequest, RequestOptions.DEFAULT, new ActionListener<>() {
            @Override
            public void onResponse(CancelTasksResponse cancelTasksResponse) {
                LOGGER.debug("Search task cancellation response received: {}", cancelTasksResponse.getTasks());
            }

            @Override
            public void onFailure(Exception ex) {
                LOGGER.warn("Search task cancellation failed.", ex);
            }
        });
    }
}
