/*
 * Iterates over every hit of a search request, page by page, with the OpenSearch Scroll API. The
 * first call to next() runs the request with a scroll keep-alive and records the total hit count.
 * Each later call sends a scroll request carrying the scroll id of the previous response. Counters
 * of total and received hits decide when iteration ends, and close() hands the last response to
 * the service.
 */
package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.search.SearchHits;

/*
 * Search hits iterator that uses OpenSearch Scroll API for paged iterating all matching docs for the defined SearchRequest.
 */
public class SearchScrollIterator implements Iterator<SearchHits>, AutoCloseable {

    /**
     * Sent with every request, so each page renews the server-side scroll context for one minute;
     * a longer pause between next() calls may let it expire.
     */
    public static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(1);

    public final OpenSearchService oss;
    public final SearchRequest searchRequest;
    /**
     * Null until the first next(); afterwards holds the latest page, whose scroll id drives the
     * following request.
     */
    private SearchResponse lastResponse;
    private long totalHitsCount;
    /**
     * Running sum of hits received; with 250 total hits and pages of 100 it reads 100, 200, 250,
     * and at 250 hasNext turns false.
     */
    private long scrolledByHits;

    public SearchScrollIterator(final OpenSearchService oss, final SearchRequest searchRequest) {

        this.oss = oss;
        this.searchRequest = searchRequest;
    }

    @Override
    public boolean hasNext() {
        // Before any request there is always a first page to fetch, even for a search matching
        // nothing; after that, iteration stops when all counted hits arrived or the last page came
        // back empty.
        if (lastResponse == null)
            return true;
        else if (scrolledByHits >= totalHitsCount)
            return false;
        else
            return lastResponse.getHits().getHits().length > 0;
    }

    public long getTotalHitsCount() {
        return totalHitsCount;
    }

    @Override
    public SearchHits next() throws OpenSearchException {
        if (!hasNext()) throw new NoSuchElementException();
        try {
            if (lastResponse == null) {
                lastResponse = getInitialResponse();
                // The total is taken only from the initial response and reused for every later
                // page.
                totalHitsCount = extractTotalHitsCount(lastResponse);
            } else
                lastResponse = getNextResponse();
            scrolledByHits += extractHitsCount(lastResponse);
        } catch (IOException ioException) {
            // IOException from the client is wrapped in an unchecked exception because
            // Iterator.next cannot declare checked ones.
            throw new OpenSearchException(ioException);
        }
        return lastResponse.getHits();
    }

    private long extractTotalHitsCount(SearchResponse response) {
        // Returns 0 when the response or its total hits are missing; hasNext then ends iteration
        // after the first page, since scrolledByHits is already at least 0.
        return response != null && response.getHits() != null && response.getHits().getTotalHits() != null ? response.getHits().getTotalHits().value : 0L;
    }

    private long extractHitsCount(SearchResponse response) {
        return response != null && response.getHits() != null && response.getHits().getHits() != null ? response.getHits().getHits().length : 0L;
    }

    private SearchResponse getInitialResponse() throws IOException {
        // Initiate scrolling by specifying the keep alive of the scroll context
        SearchRequest initialSearchRequest = new SearchRequest(this.searchRequest).scroll(KEEP_ALIVE);

        return oss.getClient().search(initialSearchRequest, RequestOptions.DEFAULT);
    }

    private SearchResponse getNextResponse() throws IOException {
        // Continue scrolling by specifying the scrollId and keep alive of the scroll context
        SearchScrollRequest scrollRequest = new SearchScrollRequest(lastResponse.getScrollId()).scroll(KEEP_ALIVE);

        return oss.getClient().scroll(scrollRequest, RequestOptions.DEFAULT);
    }

    @Override
    public void close() {
        // Passes the last response to the service, which is still null if next() was never called.
        this.oss.releaseScrollId(this.lastResponse);
    }
}
