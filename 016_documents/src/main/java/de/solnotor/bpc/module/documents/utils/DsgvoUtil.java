/*
 * Moves ownership of a user's records in one documents module instance from one creator name to
 * another and reports record counts before and after the change. getCreatorData asks an Os adapter
 * for the ids a user owns in a given index. changeCreatorName calls it for the data, tags and
 * history indices, rewrites the creator of each document and each tag one at a time, and then
 * queries again under the new name. A failure on a single item is logged and turns the success
 * flag off, but the loop carries on with the remaining items.
 */
package de.solnotor.bpc.module.documents.utils;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.module.documents.data.Document;
import de.solnotor.bpc.module.documents.data.Tag;
import de.solnotor.bpc.module.documents.search.adapter.Os;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DsgvoUtil {

    private static final Logger LOG = Logger.getLogger(DsgvoUtil.class.getName());

    /**
     * Builds a fresh Os adapter on every call; note that the adapter takes index before creator,
     * the reverse of this method's parameter order.
     */
    public static ArrayList<String> getCreatorData(String instanceId, String creator, String index) throws ServiceNotFoundException, IOException, OpenSearchRelatedException {
        Os os = new Os();
        return os.getAllIdsForUser(instanceId, index, creator);
    }

    public static Map<String, Object> changeCreatorName(String moduleId, String sourceName, String targetName, UserSession session) throws ServiceNotFoundException, IOException, OpenSearchRelatedException {

        // Ids are collected up front as a snapshot, so items created under sourceName while the
        // loops below run are not touched.
        ArrayList<String> documents = getCreatorData(moduleId, sourceName, "documents-data");
        ArrayList<String> tags = getCreatorData(moduleId, sourceName, "documents-tags");
        ArrayList<String> historyEntries = getCreatorData(moduleId, sourceName, "documents-history");

        Map<String, Object> before = new HashMap<>();
        before.put("documents", documents.size());
        before.put("tags", tags.size());
        before.put("historyEntries", historyEntries.size());

        boolean tagsSuccess = true;
        boolean documentsSuccess = true;

        Map<String, Object> map = new HashMap<>();

        map.put("before", before);
        map.put("after", before);
        map.put("beforeCreatorName", sourceName);
        map.put("afterCreatorName", targetName);

        // History entries are only counted; just documents and tags are rewritten here.
        for (String documentId : documents) {
            try {
                Document.changeCreator(documentId, session, targetName, sourceName);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "ERROR CHANGING DOCUMENT CREATOR", e);
                documentsSuccess = false;
            }
        }
        for (String tagId : tags) {
            try {
                Tag.changeCreator(tagId, session, targetName);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "ERROR CHANGING TAG CREATOR", e);
                tagsSuccess = false;
            }
        }

        // Counts are taken by targetName, so they also include records that already carried that
        // name: 3 moved documents plus 2 existing ones report 5.
        ArrayList<String> documentsAfter = getCreatorData(moduleId, targetName, "documents-data");
        ArrayList<String> tagsAfter = getCreatorData(moduleId, targetName, "documents-tags");
        ArrayList<String> historyEntriesAfter = getCreatorData(moduleId, targetName, "documents-history");
        Map<String, Object> afterMap = new HashMap<>();
        afterMap.put("documents", documentsAfter.size());
        afterMap.put("tags", tagsAfter.size());
        afterMap.put("historyEntries", historyEntriesAfter.size());
        map.put("after", afterMap);

        // True only when no single document or tag change threw.
        map.put("success", (tagsSuccess && documentsSuccess));

        return map;
    }

}
