/*
 * Turns a raw incoming text frame into a typed WebsocketMessage. It asks each known message class,
 * in a fixed order, whether it recognizes the text, and builds an instance through the
 * createFromMessage of the first class that does. Text that no class claims becomes a
 * PlainTextWebsocketMessage, so a non-empty unrecognized string still yields a usable object. Null
 * or empty input, and any WebsocketMessageException raised while building, produce null instead; a
 * build failure is also logged. Apart from its logger the factory holds no state, so each call
 * depends only on its argument and the message classes.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupSnapshotCreatedInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.PlainTextWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;

import org.opensearch.common.logging.Loggers;

/**
 * All members are static, so create is called on the class itself and no instance state takes part
 * in the result.
 */
public class WebsocketMessageFactory {
    /**
     * Shared by every call to create; the string array is handed to OpenSearch's Loggers as a
     * prefix for each logged line.
     */
    private static final org.apache.logging.log4j.Logger LOGGER = Loggers.getLogger(WebsocketMessageFactory.class, new String[]{"os-bpc-plugin"});

    /**
     * Returns null in exactly two cases: input that StringUtil.isNullOrEmpty flags, or a
     * WebsocketMessageException during a type check or build. Callers must therefore check for
     * null before calling getMessageToSend. Any other exception, such as a RuntimeException from a
     * check or builder, is not caught here and reaches the caller.
     */
    public static WebsocketMessage create(String msg) {
        // When this test holds, the result is null rather than a PlainTextWebsocketMessage, and
        // none of the type checks below run, so they never receive the input this test rejects.
        if (StringUtil.isNullOrEmpty(msg)) return null;

        // The whole chain sits inside the try because a checked WebsocketMessageException can come
        // from the calls in it; the compiler would reject the catch below if nothing here could
        // throw that type.
        try {
            // Order matters: the checks are tried from top to bottom and the first one that
            // returns true decides the type, so text that two checks both accept always becomes
            // the earlier type. A new type needs its own branch here, placed before any existing
            // check that could also claim its text.
            if (BackupJobDeleteWebsocketMessage.canBeCreatedFromMessage(msg)) {
                // Recognizing and building are separate calls, so a builder can still fail on text
                // its check accepted; that failure jumps to the catch below and later types are
                // not tried.
                return BackupJobDeleteWebsocketMessage.createFromMessage(msg);
            } else if (BackupJobInfosRequestWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BackupJobInfosRequestWebsocketMessage.createFromMessage(msg);
            } else if (BackupJobInfosResponseWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BackupJobInfosResponseWebsocketMessage.createFromMessage(msg);
            } else if (BackupJobScheduleWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BackupJobScheduleWebsocketMessage.createFromMessage(msg);
            } else if (BackupJobStartWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BackupJobStartWebsocketMessage.createFromMessage(msg);
            } else if (BackupSnapshotCreatedInfoWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BackupSnapshotCreatedInfoWebsocketMessage.createFromMessage(msg);
            } else if (BroadcastToAllExceptSenderWebsocketMessage.canBeCreatedFromMessage(msg)) {
                // Of the four broadcast types this one is tested first and
                // BroadcastWebsocketMessage last; swapping them changes the result for any text
                // that more than one of their checks accepts.
                return BroadcastToAllExceptSenderWebsocketMessage.createFromMessage(msg);
            } else if (BroadcastToAllWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BroadcastToAllWebsocketMessage.createFromMessage(msg);
            } else if (BroadcastToWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BroadcastToWebsocketMessage.createFromMessage(msg);
            } else if (BroadcastWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return BroadcastWebsocketMessage.createFromMessage(msg);
            } else if (ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobForcedStartWebsocketMessage.canBeCreatedFromMessage(msg)) {
                // The forced-start type is tested here, long before
                // ReplicationJobForcedStartAcknowledgementWebsocketMessage near the end, so text
                // that both checks accept becomes this type.
                return ReplicationJobForcedStartWebsocketMessage.createFromMessage(msg);
            } else if (IndexCreatedWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return IndexCreatedWebsocketMessage.createFromMessage(msg);
            } else if (IndexDeletedWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return IndexDeletedWebsocketMessage.createFromMessage(msg);
            } else if (IndexOperationWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return IndexOperationWebsocketMessage.createFromMessage(msg);
            } else if (RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.createFromMessage(msg);
            } else if (RefreshLookupJoinsOfReplicationJobWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return RefreshLookupJoinsOfReplicationJobWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobRestartWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobRestartWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobStopActionWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobStopActionWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobStartActionWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobStartActionWebsocketMessage.createFromMessage(msg);
            } else if (TailsyncManualStartWebsocketMessage.canBeCreatedFromMessage(msg)) {
                // Tested just before its acknowledgement counterpart on the next branch, so text
                // that both checks accept becomes this type.
                return TailsyncManualStartWebsocketMessage.createFromMessage(msg);
            } else if (TailsyncManualStartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return TailsyncManualStartAcknowledgementWebsocketMessage.createFromMessage(msg);
            } else if (ServerLoadedModulesWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ServerLoadedModulesWebsocketMessage.createFromMessage(msg);
            } else if (ServerStateInfoWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ServerStateInfoWebsocketMessage.createFromMessage(msg);
            } else if (SetAsMasterServerWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return SetAsMasterServerWebsocketMessage.createFromMessage(msg);
            } else if (WebsocketMessageForFrontendSession.canBeCreatedFromMessage(msg)) {
                // Sits ahead of the replication-job stats and acknowledgement types, so text that
                // this check accepts never reaches those later checks.
                return WebsocketMessageForFrontendSession.createFromMessage(msg);
            } else if (ReplicationJobStatsRequestWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobStatsRequestWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobStatsResponseWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobStatsResponseWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobForcedStartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobForcedStartAcknowledgementWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobRestartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobRestartAcknowledgementWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobStartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(msg)) {
                return ReplicationJobStartAcknowledgementWebsocketMessage.createFromMessage(msg);
            } else if (ReplicationJobStopAcknowledgementWebsocketMessage.canBeCreatedFromMessage(msg)) {
                // This is the last specific check. If it also declines, the text falls through to
                // PlainTextWebsocketMessage, so a non-empty string that no check recognizes
                // returns a plain-text object and never null.
                return ReplicationJobStopAcknowledgementWebsocketMessage.createFromMessage(msg);
            } else {
                // no specific type matched, treat the message as plain text
                return new PlainTextWebsocketMessage(msg);
            }
        } catch (WebsocketMessageException ex) {
            // The exception and its cause are logged here, but the caller only receives null and
            // cannot tell a build failure apart from empty input.
            LOGGER.error("Failed to create a WebsocketMessage instance.", ex);
            // A failed build does not fall back to plain text: text that a check accepted but
            // whose builder threw is dropped rather than passed on as a PlainTextWebsocketMessage.
            return null;
        }
    }
}
