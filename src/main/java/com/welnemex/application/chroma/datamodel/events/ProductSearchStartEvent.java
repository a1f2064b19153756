/*
 * Bus event announcing a product search, holding a progress string, the SearchBody and a
 * search-type flag value.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.web.SearchBody;

public class ProductSearchStartEvent implements IEvent {
    public static final int NEW_PRODUCT_SEARCH = 1;
    public static final int SINGLE_CLOSEST_MATCH_SEARCH = 1 << 1;
    /**
     * Refresh is bits 1 and 4 together, value 5, so it also carries the new-search bit.
     */
    public static final int PRODUCT_SEARCH_REFRESH = NEW_PRODUCT_SEARCH | (1 << 2);
    private final SearchBody mSearchBody;
    private final String progress;
    private final int searchType;

    public ProductSearchStartEvent(String progress, SearchBody searchBody, int searchType) {
        super();
        this.progress = progress;
        this.mSearchBody = searchBody;
        this.searchType = searchType;
    }

    public String getProgress() {
        return progress;
    }

    public SearchBody getSearchBody() {
        return mSearchBody;
    }

    public boolean isRefreshingProductSearch() {
        // Both bits are needed: 5 passes, while 1 or 2 alone fail.
        return (searchType & PRODUCT_SEARCH_REFRESH) == PRODUCT_SEARCH_REFRESH;
    }

    public boolean isProductSearch() {
        // Exact comparison, so a refresh (5) does not count as a new product search.
        return searchType == NEW_PRODUCT_SEARCH;
    }
}
