/*
 * Applies a changes-filter addition relayed by another node through POST /_bpc/changesfilter/add.
 * prepareRequest requires a fromNode query parameter, which it only logs. It parses the JSON body
 * into a map and passes three of its fields to Manager.processAddChangesFilter. It then returns a
 * consumer that answers 200 "OK". A missing parameter or body yields a 400 that carries the
 * exception message.
 */
package de.solnotor.bpc.elasticsearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.elasticsearch.plugin.Manager;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestBodyMissingException;
import de.solnotor.bpc.elasticsearch.plugin.utils.RequestParamMissingException;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Action to handle a request for adding a changes filter
 */
public class RestChangesFilterAddAction extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger
            (RestChangesFilterAddAction.class, "es-bpc-plugin");

    /**
     * Constructor which initializes this object.
     *
     * @param controller the controller object to which the REST action object has to be registered to
     */
    public RestChangesFilterAddAction(RestController controller) {
        controller.registerHandler(RestRequest.Method.POST, "/_bpc/changesfilter/add", this);
    }

    /**
     * Returns the name of this action.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return "changes_filter_add_action";
    }

    /**
     * The Manager call runs during preparation and the returned lambda only writes the response,
     * so the filter is already added when the caller receives OK.
     */
    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient)
            throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);
        try {
            // fromNode is read only for logging, but it is mandatory: if it is absent, the request
            // fails with 400 before the body is parsed.
            final String fromNode = de.solnotor.bpc.elasticsearch.plugin.utils.RequestUtil
                    .getMandatoryQueryParamAsString(request, "fromNode");
            LOG.debug("fromNode=" + fromNode);
            final Map<String, Object> msgBodyMap = de.solnotor.bpc.elasticsearch.plugin.utils
                    .RequestUtil.getMandatoryJsonBodyAsMap(request);
            // Map values are cast directly, so serverUUID and index must be JSON strings and
            // sendIndexEventsOnlyForModifiedSources a JSON boolean; an absent key is passed on as
            // null.
            Manager.getInstance().processAddChangesFilter((String)msgBodyMap.get("serverUUID"),
                    (String)msgBodyMap.get("index"), (Boolean)msgBodyMap.get
                            ("sendIndexEventsOnlyForModifiedSources"));
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
        } catch ( RequestParamMissingException | RequestBodyMissingException ex) {
            return channel -> channel.sendResponse(new BytesRestResponse(RestStatus
                    .BAD_REQUEST, ex.getMessage()));
        }
    }
}
