/*
 * Turns the snapshots reported by a BackupManager into plain maps for the shell commands and
 * completers. getBackups is the single source of these maps: it builds one map per snapshot with
 * the keys name, startTime, startTimeInMillis, state and indices, and sorts them oldest first.
 * getSnapshotNames reduces that list to a set of names, and getGroupedBackups buckets it by a key
 * derived from the index names. Every call asks the manager afresh and keeps no state between
 * calls.
 */
package de.solnotor.bpc.karaf.commands;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackupCommandUtil {

	/**
	 * Duplicate names collapse into one set element, so the set can be smaller than the backup
	 * list.
	 */
	public static Set<String> getSnapshotNames(BackupManager pBackupManager) throws OpenSearchRelatedException, BackupRepositoryNotFoundException, ServiceNotFoundException {

		Set<String> result = new HashSet<>();

		List<Map> entries = getBackups(pBackupManager);

		for (Map entry : entries) {
			result.add((String) entry.get("name"));
		}

		return result;
	}


	public static List<Map> getBackups(BackupManager pBackupManager) throws OpenSearchRelatedException, BackupRepositoryNotFoundException, ServiceNotFoundException {

		List<BackupSnapshotInfo> snapshotInfos = pBackupManager.getAllBackups();

		List<Map> entries = new ArrayList<>();

		for (BackupSnapshotInfo snapshotInfo : snapshotInfos) {
			entries.add(MapUtil.mapOf("name", snapshotInfo.getSnapshotName().asString(), "startTime", snapshotInfo.getStartTime(), "startTimeInMillis", snapshotInfo.getStartTimeInMillis(), "state", snapshotInfo.getState(), "indices", snapshotInfo.getIndices()));
		}

		// sort ascending by start time
		entries.sort (new Comparator<Map>() {
			@Override
			public int compare(Map o1, Map o2) {
				// The values are compared as primitive longs, so equal start times yield 0 and
				// keep their relative order, because List.sort is stable.
				long o1StartTime = (Long) o1.get("startTimeInMillis");
				long o2StartTime = (Long) o2.get("startTimeInMillis");
				return o1StartTime == o2StartTime ? 0 : (o1StartTime < o2StartTime ? -1 : 1);
			}
		});

		return entries;
	}


	public static Map<String, List<Map>> getGroupedBackups(BackupManager pBackupManager) throws OpenSearchRelatedException, BackupRepositoryNotFoundException, ServiceNotFoundException {

		List<Map> entries = getBackups(pBackupManager);

		Map<String, List<Map>> groupedEntries = new HashMap<>();

		for (Map entry : entries) {

			// Backups whose index list is null or empty all share the empty-string key.
			String key = shrinkedIndexNames((List<String>) entry.get("indices"));

			List<Map> groupEntries = groupedEntries.get(key);

			if (groupEntries == null) {
				groupEntries = new ArrayList<>();
				groupedEntries.put(key, groupEntries);
			}

			// Entries arrive in ascending start-time order, so each group list is also oldest
			// first.
			groupEntries.add(entry);
		}

		return groupedEntries;
	}


	private static String shrinkedIndexNames(List<String> pIndexNames) {

		if (pIndexNames == null || pIndexNames.isEmpty())
			return "";

		List<String> shrinkedIndexNames = new ArrayList<>();

		for (String indexName : pIndexNames) {
			// Strips a trailing underscore plus any digits, e.g. "orders_17" becomes "orders"
			// while "orders_v2" stays the same. Because \d* may match nothing, a bare trailing
			// underscore is stripped too.
			String shrinkedIndexName = indexName.replaceAll("_\\d*$", "");
			shrinkedIndexNames.add(shrinkedIndexName);
		}

		// Order and duplicates are kept, e.g. ["a_1","a_2","b_3"] gives "a,a,b".
		return StringUtil.implode(",", shrinkedIndexNames);
	}
}
