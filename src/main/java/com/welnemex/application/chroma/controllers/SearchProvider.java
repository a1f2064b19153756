/*
 * Contract for the remote search back end. Each method takes an authorization token and returns a
 * page of search results, inspiration details for a color, the available filter criteria, or one
 * product looked up by uuid.
 */
package com.welnemex.application.chroma.controllers;

import com.welnemex.application.chroma.datamodel.events.FilterCriteriaEvent;
import com.welnemex.application.chroma.datamodel.events.ProductDetailCollection;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.ProductSearchResultEvent;
import com.welnemex.application.chroma.datamodel.web.SearchBody;

public interface SearchProvider {

    ProductSearchResultEvent search(String authorization, SearchBody body);

    ProductDetailCollection searchInspirations(String token, int color);

    /**
     * Only fetchFilters and fetchProduct declare checked exceptions; the other two report failures
     * through their return values or unchecked exceptions.
     */
    FilterCriteriaEvent fetchFilters(String authorization, Filterables filterables) throws Exception;

    <T extends ProductDetail> T fetchProduct(String authorization, String uuid) throws Exception;
}
