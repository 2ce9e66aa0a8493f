/*
 * One page of file store items plus its paging data: the requested start and limit, and the total
 * count of matches. Items are appended with add and read by index, by iteration or through the
 * JSON "items" list.
 */
package de.solnotor.bpc.api.filestorage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class FileStoreItems implements Iterable<FileStoreItem> {

    private final Integer start;
    private final Integer limit;
    /**
     * Boxed, but total() unboxes it, so callers must construct with a non-null total.
     */
    private final Long total;

    private final List<FileStoreItem> items;

    public FileStoreItems(Integer start, Integer limit, Long total) {
        this.start = start;
        this.limit = limit;
        this.total = total;
        // Always starts empty; the page is filled through add.
        this.items = new ArrayList<>();
    }

    @JsonProperty("start")
    public Integer getStart() {
        return start;
    }

    @JsonProperty("limit")
    public Integer getLimit() {
        return limit;
    }

    /**
     * Excluded from JSON, which already carries size.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @JsonProperty("size")
    public long size() {
        return items.size();
    }

    @JsonProperty("total")
    public long total() {
        return total;
    }

    @JsonProperty("items")
    public List<FileStoreItem> getItems(){
        return items;
    }

    public FileStoreItem get(int index) {
        return items.get(index);
    }

    public void add(FileStoreItem storeItem) {
        this.items.add(storeItem);
    }

    public @NotNull Iterator<FileStoreItem> iterator() {
        return items.iterator();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileStoreItems that = (FileStoreItems) o;
        // List equality compares item order as well as content.
        return Objects.equals(start, that.start) && Objects.equals(limit, that.limit) && Objects.equals(total, that.total) && Objects.equals(items, that.items);
    }

    public int hashCode() {
        return Objects.hash(start, limit, total, items);
    }

    @Override
    public String toString() {
        return "FileStoreItems{" +
                "start=" + start +
                ", limit=" + limit +
                ", total=" + total +
                ", items=" + items +
                '}';
    }
}
