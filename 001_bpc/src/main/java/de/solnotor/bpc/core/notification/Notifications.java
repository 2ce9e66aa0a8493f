/*
 * Holds one page of notification search results: the requested start and limit, the total hit
 * count reported by the search, the converted entries and the ids of hits that could not be
 * converted. The persistence handler fills it by setting the source total and then adding each hit
 * either as data or as an error id.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.core.notification.dtos.NotificationGetDto;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Notifications {

    private final long start;
    private final long limit;
    private long totalCountFromSource;
    private final List<NotificationGetDto> data;

    private final List<String> idsWithErrors;

    /**
     * start and limit are unboxed into longs, so neither may be null.
     */
    public Notifications(Integer start, Integer limit) {
        this.start = start;
        this.limit = limit;
        this.totalCountFromSource = 0;
        this.data = new ArrayList<>();
        this.idsWithErrors = new ArrayList<>();
    }

    public long getStart() {
        return start;
    }

    public long getLimit() {
        return limit;
    }

    public long getTotalCountFromSource() {
        return totalCountFromSource;
    }

    public void setTotalCountFromSource(long totalCountFromSource) {
        this.totalCountFromSource = totalCountFromSource;
    }

    public void addData(NotificationGetDto notification) {
        // Null entries are ignored, so data never contains null.
        if (notification != null) {
            this.data.add(notification);
        }
    }

    public long getTotalCount() {
        // Counts only the entries on this page, not the search total held in totalCountFromSource.
        return this.data.size();
    }

    public List<NotificationGetDto> getData() {
        return data;
    }

    public void addAsIdWithError(String idWithError) {
        if (!StringUtil.isNullOrEmpty(idWithError)) {
            this.idsWithErrors.add(idWithError);
        }
    }

    public long getTotalCountWithErrors() {
        return this.idsWithErrors.size();
    }

    public List<String> getIdsWithErrors() {
        return idsWithErrors;
    }

}
