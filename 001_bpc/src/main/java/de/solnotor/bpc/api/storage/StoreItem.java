/*
 * Immutable record of one stored value with its module context, favorite flag, read and write
 * restrictions and optional custom fields, plus JSON conversion through JsonUtil. Instances come
 * only from the nested builder: each static withX method opens a fresh builder with one field set,
 * further withX calls chain on it, and build() checks the required fields before the private
 * constructor copies them. Access checks delegate to the restriction objects, and the two JSON
 * methods report failures as StoreItemJsonException carrying the item id.
 */
package de.solnotor.bpc.api.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = false)
public class StoreItem {
	private final String id;
	private final String moduleId;
	private final String moduleInstanceId;
	private final String name;
	/**
	 * Arbitrary payload that build() rejects when null; equals and hashCode rely on its own equals
	 * and hashCode.
	 */
	private final Object value;
	private final boolean favorite;
	private final ItemRestriction readRestriction;
	private final ItemRestriction writeRestriction;
	/**
	 * Optional and may be null; the map is kept by reference, so changes made to it after build()
	 * show through this item.
	 */
	private final Map<String, Object> customFields;

	/**
	 * Only reached from build(), so id, value and both restrictions are non-null here.
	 */
	private StoreItem(StoreItemBuilder storeItemBuilder) {
		this.id               = storeItemBuilder.id;
		this.moduleId         = storeItemBuilder.moduleId;
		this.moduleInstanceId = storeItemBuilder.moduleInstanceId;
		this.name             = storeItemBuilder.name;
		this.value            = storeItemBuilder.value;
		this.favorite         = storeItemBuilder.favorite;
		this.readRestriction  = storeItemBuilder.readRestriction;
		this.writeRestriction = storeItemBuilder.writeRestriction;
		this.customFields     = storeItemBuilder.customFields;
	}

	/**
	 * Each static entry point starts a new builder, e.g.
	 * StoreItem.withId("a").withValue(v).withReadRestriction(r).withWriteRestriction(w).build();
	 * calling two static methods gives two unrelated builders.
	 */
	public static StoreItemBuilder withId(String id) {
		return StoreItem.StoreItemBuilder.newInstance().withId(id);
	}

	public static StoreItemBuilder withModuleId(String moduleId) {
		return StoreItem.StoreItemBuilder.newInstance().withModuleId(moduleId);
	}

	public static StoreItemBuilder withModuleInstanceId(String moduleInstanceId) {
		return StoreItem.StoreItemBuilder.newInstance().withModuleInstanceId(moduleInstanceId);
	}

	public static StoreItemBuilder withName(String name) {
		return StoreItem.StoreItemBuilder.newInstance().withName(name);
	}

	public static StoreItemBuilder withValue(Object value) {
		return StoreItem.StoreItemBuilder.newInstance().withValue(value);
	}

	public static StoreItemBuilder withFavorite(boolean favorite) {
		return StoreItem.StoreItemBuilder.newInstance().withFavorite(favorite);
	}

	public static StoreItemBuilder withReadRestriction(ItemRestriction readRestriction) {
		return StoreItem.StoreItemBuilder.newInstance().withReadRestriction(readRestriction);
	}

	public static StoreItemBuilder withWriteRestriction(ItemRestriction writeRestriction) {
		return StoreItem.StoreItemBuilder.newInstance().withWriteRestriction(writeRestriction);
	}

	public static StoreItemBuilder withCustomFields(Map<String, Object> customFields) {
		return StoreItem.StoreItemBuilder.newInstance().withCustomFields(customFields);
	}

	public String getId() {
		return id;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getModuleInstanceId() {
		return moduleInstanceId;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public ItemRestriction getReadRestriction() {
		return readRestriction;
	}

	public ItemRestriction getWriteRestriction() {
		return writeRestriction;
	}

	/**
	 * When customFields is null the property is left out of the serialized JSON instead of being
	 * written as null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Map<String, Object> getCustomFields() {
		return customFields;
	}

	/**
	 * Two items are equal only if all nine fields match, with value and customFields compared by
	 * their own equals; hashCode hashes the same nine fields, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StoreItem storeItem = (StoreItem) o;
		return favorite == storeItem.favorite &&
			Objects.equals(id, storeItem.id) &&
			Objects.equals(moduleId, storeItem.moduleId) &&
			Objects.equals(moduleInstanceId, storeItem.moduleInstanceId) &&
			Objects.equals(name, storeItem.name) &&
			Objects.equals(value, storeItem.value) &&
			Objects.equals(readRestriction, storeItem.readRestriction) &&
			Objects.equals(writeRestriction, storeItem.writeRestriction) &&
			Objects.equals(customFields, storeItem.customFields);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, moduleId, moduleInstanceId, name, value, favorite, readRestriction, writeRestriction, customFields);
	}

	@Override
	public String toString() {
		return "StoreItem{" +
			"id='" + id + '\'' +
			", moduleId='" + moduleId + '\'' +
			", moduleInstanceId='" + moduleInstanceId + '\'' +
			", name='" + name + '\'' +
			", value=" + value +
			", favorite=" + favorite +
			", readRestriction=" + readRestriction +
			", writeRestriction=" + writeRestriction +
			", customFields=" + customFields +
			'}';
	}

	/**
	 * Grants read access only when a restriction exists and its hasAccess answers true for the
	 * session; a null restriction denies.
	 */
	public boolean isReadableBy(UserSession userSession) {
		return this.readRestriction != null && this.readRestriction.hasAccess(userSession);
	}

	public boolean isWriteableBy(UserSession userSession) {
		return this.writeRestriction != null && this.writeRestriction.hasAccess(userSession);
	}

	/**
	 * Deletion is governed by the write restriction, so this gives the same answer as
	 * isWriteableBy for any session.
	 */
	public boolean isDeletableBy(UserSession userSession) {
		return this.writeRestriction != null && this.writeRestriction.hasAccess(userSession);
	}

	/**
	 * Serializes the whole item through the shared JsonUtil instance, leaving out customFields
	 * when null; on failure the message names the item id and the Jackson error text.
	 */
	public String asJsonString() throws StoreItemJsonException {
		try {
			return JsonUtil.getInstance().convertPojoToJsonString(this);
		} catch(JsonProcessingException ex) {
			throw new StoreItemJsonException(
				"Failed to convert the store item with the ID '${itemId}' to JSON: ${error}",
				MapUtil.mapOf("itemId", this.getId(), "error", ex.getMessage()),
				ex
			);
		}
	}

	/**
	 * Serializes to a JSON string first and then parses that string into a raw Map. Catching
	 * IOException covers both steps, since Jackson's JsonProcessingException from the first step
	 * is a subclass of it.
	 */
	public Map asJsonMap() throws StoreItemJsonException {
		try {
			return JsonUtil.getInstance().jsonStringAsMap(JsonUtil.getInstance().convertPojoToJsonString(this));
		} catch(IOException ex) {
			throw new StoreItemJsonException(
				"Failed to convert the store item with the ID '${itemId}' to JSON: ${error}",
				MapUtil.mapOf("itemId", this.getId(), "error", ex.getMessage()),
				ex
			);
		}
	}

	/**
	 * Mutable accumulator whose fields stay null, and favorite false, until set; a setter called
	 * twice keeps the last value.
	 */
	public static class StoreItemBuilder {
		private String id;
		private String moduleId;
		private String moduleInstanceId;
		private String name;
		private Object value;
		private boolean favorite;
		private ItemRestriction readRestriction;
		private ItemRestriction writeRestriction;
		private Map<String, Object> customFields;

		/**
		 * Private, so builders are created only through the static entry points on StoreItem.
		 */
		private StoreItemBuilder() {
		}

		private static StoreItemBuilder newInstance() {
			return new StoreItemBuilder();
		}

		public StoreItemBuilder withId(String id) {
			this.id = id;
			return this;
		}

		public StoreItemBuilder withModuleId(String moduleId) {
			this.moduleId = moduleId;
			return this;
		}

		public StoreItemBuilder withModuleInstanceId(String moduleInstanceId) {
			this.moduleInstanceId = moduleInstanceId;
			return this;
		}

		public StoreItemBuilder withName(String name) {
			this.name = name;
			return this;
		}

		public StoreItemBuilder withValue(Object value) {
			this.value = value;
			return this;
		}

		public StoreItemBuilder withFavorite(boolean favorite) {
			this.favorite = favorite;
			return this;
		}

		public StoreItemBuilder withReadRestriction(ItemRestriction readRestriction) {
			this.readRestriction = readRestriction;
			return this;
		}

		public StoreItemBuilder withWriteRestriction(ItemRestriction writeRestriction) {
			this.writeRestriction = writeRestriction;
			return this;
		}

		public StoreItemBuilder withCustomFields(Map<String, Object> customFields) {
			this.customFields = customFields;
			return this;
		}

		/**
		 * Checks the required fields in a fixed order and throws IllegalStateException for the
		 * first one missing, e.g. an item lacking both id and value reports only "id required".
		 * moduleId, moduleInstanceId, name and customFields may stay null.
		 */
		public StoreItem build() {
			if(this.id == null) {
				throw new IllegalStateException("id required");
			}
			if(this.value == null) {
				throw new IllegalStateException("value required");
			}
			if(this.readRestriction == null) {
				throw new IllegalStateException("readRestriction required");
			}
			if(this.writeRestriction == null) {
				throw new IllegalStateException("writeRestriction required");
			}
			// The builder is not reset, so a second build() returns another equal item sharing the
			// same customFields map.
			return new StoreItem(this);
		}
	}

}
