/*
 * A process-wide singleton that runs the search, filter, product and inspiration requests on one
 * background HandlerThread and reports each result as an EventBus post, or a WebFailureEvent on a
 * RetrofitError. It is also a BroadcastReceiver for connectivity changes. Offline, it swaps in a
 * LocalSearchProvider. Online, it pings a RemoteSearchProvider on the worker thread and then runs
 * setup with the stored token. setup checks category access and may replace the saved filter with
 * a default category. Because every request goes through one Handler, requests run one at a time
 * in the order they were posted.
 */
package com.welnemex.application.chroma.datamodel.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.SearchProvider;
import com.welnemex.application.chroma.datamodel.events.CategoryPermissionRequest;
import com.welnemex.application.chroma.datamodel.events.ConnectivityChangeEvent;
import com.welnemex.application.chroma.datamodel.events.FilterCriteriaEvent;
import com.welnemex.application.chroma.datamodel.events.ProductDetailCollection;
import com.welnemex.application.chroma.datamodel.events.ProductSearchStartEvent;
import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.local.LocalSearchProvider;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;

import org.greenrobot.eventbus.EventBus;

import retrofit.RetrofitError;

public class SearchManager extends BroadcastReceiver {
    /**
     * Built on the first getInstance call from the application context, so the receiver
     * registration is not tied to the caller's Activity.
     */
    private static SearchManager INSTANCE ;
    /**
     * Queues all background work on the single "ColorCloud Manager" thread.
     */
    private Handler mHandler;

    /**
     * Replaced by the connectivity checks. The offline swap happens on the calling thread, while
     * the online swap happens on the handler thread.
     */
    private SearchProvider mSearchProvider;

    @SuppressWarnings("WeakerAccess")

    public static SearchManager getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new SearchManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * The thread and handler must exist before checkConnectivityAndSetSearchProvider runs, because
     * its online branch posts to mHandler. The receiver is registered last.
     */
    private SearchManager(Context aContext){
        HandlerThread ht = new HandlerThread("ColorCloud Manager");
        ht.start();
        mHandler = new Handler(ht.getLooper());
        mSearchProvider = new RemoteSearchProvider();
        checkConnectivityAndSetSearchProvider(aContext);
        aContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    /**
     * An empty or null token does nothing. The access checks use a fresh RemoteSearchProvider
     * whatever the current mSearchProvider is.
     */
    public void setup(final String aCCAuth){
        if(!TextUtils.isEmpty(aCCAuth)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RemoteSearchProvider provider = new RemoteSearchProvider();
                    SearchBody body = GeneralAppPreferences.getInstance().getSearchCriteria();
                    // Requires saved search criteria with a non-null filter, since getFilter is
                    // used directly.
                    String firstAttributeWithEnglishKeyName = body.getFilter().findFirstAttributeWithEnglishKeyName("category");

                    // Each check stores the access flag and posts the result, one after another in
                    // this order on the worker thread.
                    checkCategoryAccess(provider, aCCAuth, "Inspirations");
                    checkCategoryAccess(provider, aCCAuth, "Paint");
                    checkCategoryAccess(provider, aCCAuth, "Reference");

                    if(!TextUtils.isEmpty(firstAttributeWithEnglishKeyName)){
                        checkCategoryAccess(provider,aCCAuth,firstAttributeWithEnglishKeyName);
                    }
                    // Runs when no access is recorded for the saved category. It fetches the
                    // unfiltered criteria, takes their first category as the default, stores it as
                    // DEFAULT_FILTER and saves the body with that filter. Any exception is only
                    // printed.
                    if(!GeneralAppPreferences.getUserAppPreferences().hasCategoryAccess(firstAttributeWithEnglishKeyName)){
                        try {
                            FilterCriteriaEvent filterCriteria = provider.fetchFilters(aCCAuth, null);
                            //noinspection ConstantConditions
                            String defaultCategory = filterCriteria.findFirstAttributeWithEnglish("category");
                            Filterables filter = new Filterables().addAttribute("category",defaultCategory);
                            GeneralAppPreferences.getInstance().getPrefs().edit().putString("DEFAULT_FILTER", JsonConverter.serialize(filter, null)).apply();
                            body.setFilter(filter).save();
                        }catch(Exception anE){
                            anE.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * On a RetrofitError it posts a denied CategoryPermissionRequest but stores no access flag for
     * the category.
     */
    private void checkCategoryAccess(RemoteSearchProvider aProvider, String aCCAuth, String aValCategory) {
        try {
            CategoryPermissionRequest event = aProvider.hasCategoryAccess(aCCAuth, aValCategory);
            GeneralAppPreferences.getUserAppPreferences().setCategoryAccess(aValCategory,event.hasAccess());
            EventBus.getDefault().post(event);
        }catch (RetrofitError e){
            EventBus.getDefault().post(new CategoryPermissionRequest(aValCategory,false,aCCAuth));
        }
    }

    /**
     * A RetrofitError becomes a WebFailureEvent. Any other exception is dropped, and no event is
     * posted.
     */
    public void sendFetchAttributeRequest(final String aCCAuth,final Filterables aFilterables){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FilterCriteriaEvent event = mSearchProvider.fetchFilters(aCCAuth,aFilterables);
                    EventBus.getDefault().post(event);
                } catch (RetrofitError ex) {
                    EventBus.getDefault().post(new WebFailureEvent(ex));
                }catch(Exception anE){}
            }
        });
    }

    /**
     * The callback is posted to the main looper only after the criteria event has been posted, so
     * it never runs after a failure.
     */
    public void sendFetchAllAttributesRequest(final String aCCAuth,final Runnable aCallback){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FilterCriteriaEvent event = mSearchProvider.fetchFilters(aCCAuth,null);
                    EventBus.getDefault().post(event);
                    if(aCallback != null){
                        new Handler(Looper.getMainLooper()).post(aCallback);
                    }
                } catch (RetrofitError ex) {
                    EventBus.getDefault().post(new WebFailureEvent(ex));
                }catch(Exception anE){}
            }
        });
    }


    /**
     * Unlike the other requests, a non-Retrofit exception here still posts a WebFailureEvent, with
     * a null error.
     */
    public void sendProductDetailRequest(final String aCCAuth,final String aProductId){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ProductDetail result = mSearchProvider.fetchProduct(aCCAuth, aProductId);
                    EventBus.getDefault().post(result);
                }catch (RetrofitError error){
                    EventBus.getDefault().post(new WebFailureEvent(error));
                }catch(Exception anE){
                    EventBus.getDefault().post(new WebFailureEvent(null));
                }
            }
        });
    }

    /**
     * Non-Retrofit exceptions are dropped without an event.
     */
    public void sendInspirationSearchRequest(final String aCCAuth, final int aColor) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ProductDetailCollection event = mSearchProvider.searchInspirations(aCCAuth, aColor);
                    EventBus.getDefault().post(event);
                }catch (RetrofitError error){
                    EventBus.getDefault().post(new WebFailureEvent(error));
                }catch(Exception anE){}
            }
        });
    }

    /**
     * The start event is posted right away on the caller's thread, before the search is queued.
     * Only RetrofitError is caught on the worker. The searchType is stamped onto the result so
     * subscribers can tell searches apart.
     */
    public void sendSearchRequest(final String aCCAuth,final SearchBody aSearchBody, final int searchType){
        EventBus.getDefault().post(new ProductSearchStartEvent(ChromaApplication.ApplicationContext.getString(R.string.searching_for_products), aSearchBody, searchType));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ProductSearchResultEvent event = mSearchProvider.search(aCCAuth,aSearchBody);
                    event.setSearchType(searchType);
                    EventBus.getDefault().post(event);
                }catch (RetrofitError error){
                    EventBus.getDefault().post(new WebFailureEvent(error));
                }
            }
        });
    }

    /**
     * Only connectivity broadcasts are acted on; any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        switch(intent.getAction()){
            case ConnectivityManager.CONNECTIVITY_ACTION:
                checkConnectivityAndSetSearchProvider(context);
                break;
        }

    }

    /**
     * The offline branch swaps the provider and posts at once. The online branch defers to the
     * handler. There, a failed ping still posts ConnectivityChangeEvent(true) and keeps the remote
     * provider, but skips setup.
     */
    public void checkConnectivityAndSetSearchProvider(Context aContext) {
        ConnectivityManager cm = (ConnectivityManager)aContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection ConstantConditions
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if(!isConnected){
            mSearchProvider = new LocalSearchProvider();
            EventBus.getDefault().post(new ConnectivityChangeEvent(false));
        }else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSearchProvider = new RemoteSearchProvider();
                        ((RemoteSearchProvider) mSearchProvider).ping();
                        EventBus.getDefault().post(new ConnectivityChangeEvent(true));
                        setup(GeneralAppPreferences.getInstance().getColorCloudToken());
                    } catch (RetrofitError retrofitError) {
                        EventBus.getDefault().post(new ConnectivityChangeEvent(true));
                    }
                }
            });
        }

    }

    /**
     * True whenever the current provider is remote, which includes the time before the ping runs
     * and after a failed ping.
     */
    public boolean isColorCloudReachable() {
        return mSearchProvider instanceof RemoteSearchProvider;
    }
}
