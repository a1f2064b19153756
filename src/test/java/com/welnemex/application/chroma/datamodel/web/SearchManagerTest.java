package com.welnemex.application.chroma.datamodel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.v2.ProductSummary;
import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;
import com.welnemex.stubs.server.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Product search through SearchManager and RemoteSearchProvider against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private SearchManager mSearchManager;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        mSearchManager = SearchManager.getInstance(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ProductSearchResultEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onEvent(RemoteProductDetail event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onEvent(WebFailureEvent event) {
        mEvents.add(event);
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        Object event = mEvents.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(event), type.isInstance(event));
        return type.cast(event);
    }

    private List<ProductSummary> search(SearchBody body) throws InterruptedException {
        mSearchManager.sendSearchRequest(StubServer.ANONYMOUS_TOKEN, body, 1);
        ProductSearchResultEvent<ProductSummary> result = next(ProductSearchResultEvent.class);
        assertTrue(result.isProductSearch());
        return result.getProducts();
    }

    @Test
    public void productByUuidThenNearestByColour() throws Exception {
        mSearchManager.sendProductDetailRequest(StubServer.ANONYMOUS_TOKEN, "hp-coastal-tide-10");
        RemoteProductDetail product = next(RemoteProductDetail.class);
        assertEquals("Tide Teal", product.findAttribute("name"));

        List<ProductSummary> found = search(new SearchBody().setFilter(new Filterables()).setColorInfo(product));
        assertEquals("hp-coastal-tide-10", found.get(0).getUUID());
        assertTrue(found.size() > 1);
    }

    @Test
    public void filterNarrowsAndNextPageContinues() throws Exception {
        for (ProductSummary p : search(new SearchBody().setFilter(new Filterables().addAttribute("vendor", "Stonebrook")))) {
            assertEquals("Stonebrook", p.findAttribute("vendor"));
        }
        SearchBody body = new SearchBody().setFilter(new Filterables().addAttribute("category", "Paint"));
        Set<String> uuids = new HashSet<>();
        for (ProductSummary p : search(body)) {
            uuids.add(p.getUUID());
        }
        body.setSkip(250);
        List<ProductSummary> second = search(body);
        assertTrue(second.size() > 0);
        for (ProductSummary p : second) {
            assertTrue(uuids.add(p.getUUID()));
        }
        assertTrue(uuids.size() >= 300);
    }

    @Test
    public void unknownTokenPostsInvalidTokenFailure() throws Exception {
        mSearchManager.sendSearchRequest("not-a-session", new SearchBody().setFilter(new Filterables()), 1);
        assertTrue(next(WebFailureEvent.class).isTokenInvalid());
    }
}
