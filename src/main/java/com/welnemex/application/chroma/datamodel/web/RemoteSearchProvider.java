/*
 * Talks to the product-search server through a Retrofit interface that is built once per instance,
 * with every request going to the endpoint given by ServerSetting.url. Most methods send one
 * request and turn the JSON into the app's event or detail types. download loops over search pages
 * for a favourite filter, building local product and colour rows and adding them to the caller's
 * queue until there are no more pages, a page comes back empty, or the filter is gone from the
 * cache.
 */
package com.welnemex.application.chroma.datamodel.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.controllers.SearchProvider;
import com.welnemex.application.chroma.datamodel.events.CategoryPermissionRequest;
import com.welnemex.application.chroma.datamodel.events.FilterCriteriaEvent;
import com.welnemex.application.chroma.datamodel.events.ProductDetailCollection;
import com.welnemex.application.chroma.datamodel.local.BatchedLabColor;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.util.ServerSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Online SearchProvider: the product-search server does the searching, filtering and paging.
 * Every call blocks, and every failure is thrown as a RetrofitError.
 */
public class RemoteSearchProvider implements SearchProvider {

    /**
     * Every call except ping sends the caller's token in the CCTOKEN header.
     */
    private interface ColorCloudService {
        @GET("/v1/ping")
        JsonObject ping();

        @GET("/v1/categories/{category}/access")
        JsonObject categoryAccess(@Header("CCTOKEN") String token, @Path("category") String category);

        @POST("/v1/products/_filters")
        JsonObject fetchFilters(@Header("CCTOKEN") String token, @Body Object filterables);

        @POST("/v1/products/_search")
        JsonObject search(@Header("CCTOKEN") String token, @Body SearchBody body);

        @GET("/v1/products/{uuid}")
        RemoteProductDetail fetchProduct(@Header("CCTOKEN") String token, @Path("uuid") String uuid);

        @POST("/v1/inspirations/_search")
        ProductDetailCollection searchInspirations(@Header("CCTOKEN") String token, @Body JsonObject body);
    }

    private final ColorCloudService mService = new RestAdapter.Builder()
            .setEndpoint(ServerSetting.url("https://cloud.example/colorcloud"))
            .setConverter(new JsonConverter())
            .build()
            .create(ColorCloudService.class);

    public void ping() {
        mService.ping();
    }

    public CategoryPermissionRequest hasCategoryAccess(String token, String category) {
        // Reads the boolean "access" field of the response and wraps it with the category and
        // token in the request event.
        return new CategoryPermissionRequest(category, mService.categoryAccess(token, category).get("access").getAsBoolean(), token);
    }

    @Override
    public ProductSearchResultEvent search(String authorization, SearchBody body) {
        List<RemoteProductDetail> products = new ArrayList<>();
        // Each element of the "products" array becomes a RemoteProductDetail. The event's search
        // type stays at its default until the caller sets it.
        for (JsonElement product : mService.search(authorization, body).getAsJsonArray("products")) {
            products.add(new RemoteProductDetail(product.getAsJsonObject()));
        }
        return new ProductSearchResultEvent<>(products);
    }

    /**
     * The inspirations nearest to the given ARGB colour.
     */
    @Override
    public ProductDetailCollection searchInspirations(String token, int color) {
        JsonObject body = new JsonObject();
        // The mask drops the alpha byte and the format pads to six upper-case hex digits, so
        // 0xFF3366CC becomes "#3366CC".
        body.addProperty("hex", String.format(Locale.US, "#%06X", color & 0xFFFFFF));
        body.addProperty("limit", 20);
        return mService.searchInspirations(token, body);
    }

    /**
     * The attribute values, with product counts, of the products that the filter matches; with
     * no filter, of the whole catalogue. A given filter takes the count of products it matches.
     */
    @Override
    public FilterCriteriaEvent fetchFilters(String authorization, Filterables filterables) throws Exception {
        // With no filter, an empty JSON object is sent as the body instead of null.
        FilterCriteriaEvent event = new FilterCriteriaEvent(mService.fetchFilters(authorization, filterables != null ? filterables : new JsonObject()));
        if (filterables != null) {
            // Example: a filter that matches 42 products has its count set to 42, the count that
            // came back with the criteria.
            filterables.setProductCount(event.getProductCount());
        }
        return event;
    }

    @Override
    public RemoteProductDetail fetchProduct(String authorization, String uuid) throws Exception {
        return mService.fetchProduct(authorization, uuid);
    }

    /**
     * Pages through every product of the favourite filter and hands each on as a LocalProductDetail
     * with its BatchedLabColor rows: one per composition (batch "-100") and one per measured
     * colour. Stops when the filter is removed.
     */
    public void download(String token, FavoriteFilter filter, Queue<LocalProductDetail> out) {
        // The filter's hashCode is the id that tags every product and colour row, and it is later
        // used to check whether the filter still exists.
        int filterId = filter.hashCode();
        SearchBody body = new SearchBody().setFilter(filter.getFilterables());
        long total;
        int skip = 0;
        do {
            // The same body is reused, and only the skip offset changes from page to page.
            body.setSkip(skip);
            JsonObject page = mService.search(token, body);
            // The total is read again on every page, so the loop follows the server's latest
            // count.
            total = page.get("product_count").getAsLong();
            JsonArray products = page.getAsJsonArray("products");
            for (JsonElement element : products) {
                JsonObject product = element.getAsJsonObject();
                List<BatchedLabColor> colors = new ArrayList<>();
                LocalProductDetail detail = new LocalProductDetail(filterId, product, colors);
                JsonArray compositions = product.getAsJsonArray("colors");
                for (int i = 0; i < compositions.size(); i++) {
                    JsonObject composition = compositions.get(i).getAsJsonObject();
                    // The first row of each composition uses the composition as its own measured
                    // colour; the rows added below use each entry of "mcs" instead.
                    colors.add(new BatchedLabColor(filterId, detail.hashCode(), i, composition, composition, detail));
                    if (composition.has("mcs")) {
                        for (JsonElement measured : composition.getAsJsonArray("mcs")) {
                            colors.add(new BatchedLabColor(filterId, detail.hashCode(), i, composition, measured.getAsJsonObject(), detail));
                        }
                    }
                }
                // The detail is queued only after all its colour rows have been added to the list
                // passed to it.
                out.add(detail);
            }
            // Example: with a limit of 50 and a total of 120, the requests use skip 0, 50 and 100,
            // and the loop ends when skip reaches 150.
            skip += body.getLimit();
            // An empty page ends the loop even if the total says more products remain, so a
            // too-high count cannot make it run forever.
            if (products.size() == 0) {
                break;
            }
        } while (skip < total && AppDatabase.getInstance().getCache().getFavoriteFiltersById(filterId) != null);
    }
}
