package com.welnemex.application.chroma.datamodel.web;

import com.welnemex.application.chroma.datamodel.events.IEvent;
import com.welnemex.application.chroma.datamodel.events.ProductSearchStartEvent;
import com.welnemex.application.chroma.datamodel.v2.ProductSummary;

import java.util.List;

/**
 * One page of products found by a search. The search type is set by the caller that started the
 * search, with the same values as ProductSearchStartEvent.
 */
public class ProductSearchResultEvent<T extends ProductSummary> implements IEvent {
    private final List<T> products;
    private int searchType;

    public ProductSearchResultEvent(List<T> products) {
        this.products = products;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public boolean isProductSearch() {
        return searchType == ProductSearchStartEvent.NEW_PRODUCT_SEARCH;
    }

    public boolean isRefreshingProductSearch() {
        return (searchType & ProductSearchStartEvent.PRODUCT_SEARCH_REFRESH) == ProductSearchStartEvent.PRODUCT_SEARCH_REFRESH;
    }

    public List<T> getProducts() {
        return products;
    }

    public int getProductCount() {
        return products.size();
    }
}
