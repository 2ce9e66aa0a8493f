/*
 * Ordered, growable page of StoreItem results for one store, holding the start offset and limit it
 * was created with alongside the items. Items are appended with add and read back by index, by
 * iteration or through the live list.
 */
package de.solnotor.bpc.api.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class StoreItems implements Iterable<StoreItem> {
	private final String storeId;
	/**
	 * Boxed and possibly null; start and limit are stored as given and never checked against the
	 * number of items held.
	 */
	private final Integer start;
	private final Integer limit;
	private final List<StoreItem> items;

	public StoreItems(String storeId, Integer start, Integer limit) {
		this.storeId = storeId;
		this.start = start;
		this.limit = limit;
		this.items = new ArrayList<StoreItem>();
	}

	public String getStoreId() {
		return storeId;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getLimit() {
		return limit;
	}

	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	/**
	 * Widens the list's int size to long.
	 */
	public long size() {
		return this.items.size();
	}

	/**
	 * Returns the internal list itself, so additions or removals made by the caller change this
	 * object.
	 */
	public List<StoreItem> getItems() {
		return items;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside zero to size minus one.
	 */
	public StoreItem get(int index) {
		return this.items.get(index);
	}

	public void add(StoreItem storeItem) {
		this.items.add(storeItem);
	}

	@NotNull
	@Override
	public Iterator<StoreItem> iterator() {
		return this.items.iterator();
	}

	/**
	 * Equality includes item order, since List.equals compares element by element.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StoreItems that = (StoreItems) o;
		return Objects.equals(storeId, that.storeId) &&
			Objects.equals(start, that.start) &&
			Objects.equals(limit, that.limit) &&
			Objects.equals(items, that.items);
	}

	@Override
	public int hashCode() {
		return Objects.hash(storeId, start, limit, items);
	}

	@Override
	public String toString() {
		return "StoreItems{" +
			"storeId='" + storeId + '\'' +
			", start=" + start +
			", limit=" + limit +
			", items=" + items +
			'}';
	}

}
