package com.welnemex.application.chroma.controllers;

import static org.junit.Assert.assertEquals;

import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.local.LocalSearchProvider;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.ProductSearchResultEvent;
import com.welnemex.application.chroma.datamodel.web.RemoteSearchProvider;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.stubs.server.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A favourite filter's products downloaded from the stub server, then searched offline. */
@RunWith(RobolectricTestRunner.class)
public class ProductDownloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void favouriteFilterDownloadsAndIsSearchedLocally() throws Exception {
        String token = StubServer.ANONYMOUS_TOKEN;
        AccountsPreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setSessionToken(token);
        Filterables paint = new Filterables().addAttribute("category", "Paint");
        new RemoteSearchProvider().fetchFilters(token, paint);
        FavoriteFilter favourite = AppDatabase.getInstance().getCache().add(paint, "Paints");
        assertEquals(FavoriteFilter.DOWNLOADABLE, favourite.getState());

        ProductDownloaderService.getInstance().queueFilter(favourite.hashCode());
        long end = System.currentTimeMillis() + 120000;
        while (favourite.getState() != FavoriteFilter.DOWNLOADED && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(FavoriteFilter.DOWNLOADED, favourite.getState());
        assertEquals(paint.getProductCount(), favourite.getOfflineProductCount());

        LocalSearchProvider local = new LocalSearchProvider();
        LocalProductDetail slate = local.fetchProduct(token, "sb-quarry-slate-05");
        ProductSearchResultEvent<LocalProductDetail> found = local.search(token, new SearchBody().setFilter(paint).setColorInfo(slate));
        assertEquals("sb-quarry-slate-05", found.getProducts().get(0).getUUID());
    }
}
