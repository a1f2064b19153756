/*
 * Keeps an ordered set of favorite filter ids waiting for offline download and works through them
 * one at a time on a background pool. queueFilter adds an id and starts a worker only when no live
 * pool exists. The worker takes the oldest id, runs download, records the outcome in the filter's
 * cached state and drops the id, looping until the set is empty. download runs a network task and
 * a database-writer task on the same pool; they share a concurrent queue and a two-count latch,
 * and download blocks until both finish. The listener is always called on the main thread.
 */
package com.welnemex.application.chroma.controllers;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.welnemex.application.chroma.datamodel.local.BatchedLabColor;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.web.RemoteSearchProvider;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductDownloaderService {

    /**
     * Created eagerly when the class loads, so every caller shares one queue and one pool.
     */
    private static final ProductDownloaderService INSTANCE = new ProductDownloaderService();

    /**
     * Replaced by a fresh pool whenever the previous one has been shut down after draining the
     * queue.
     */
    private ExecutorService mExecutorService;
    /**
     * Insertion order makes the first element the oldest queued id, and set semantics mean queuing
     * an id that is already waiting adds nothing. The set's own monitor guards every access.
     */
    private final LinkedHashSet<Integer> mFilterIdQueue = new LinkedHashSet<>();

    /**
     * Bound to the main looper so invokeListener can hand calls from worker threads over to the UI
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onChange(int favoriteFilterId);
    }

    /**
     * Only one listener is held; setListener replaces it, and null turns notifications off.
     */
    private Listener mListener;

    public static ProductDownloaderService getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Removing the id that is currently downloading does not stop that download, because the
     * worker already holds the id; the worker's own later remove then finds nothing.
     */
    public void removeFilter(int id) {
        synchronized (mFilterIdQueue) {
            Iterator<Integer> it = mFilterIdQueue.iterator();
            while (it.hasNext()) {
                // it.next() is unboxed here, so the ids are compared by value.
                if (it.next() == id) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Marks the filter as queued (state 2) and notifies the listener. A worker is started only if
     * none is running, because a running worker drains the whole queue.
     */
    public void queueFilter(int id) {
        boolean isFirst;
        // The filter must already be in the cache, since setState is called on the lookup result
        // without a null check.
        getFilterBy(id)
                .setState(FavoriteFilter.QUEUED)
                .update();
        synchronized (mFilterIdQueue) {
            // This is decided under the same lock the worker holds when it sees an empty set and
            // shuts down. So either the running worker will still pick up this id, or the pool is
            // already shut down and a new worker is started.
            isFirst = mExecutorService == null || mExecutorService.isShutdown();
            mFilterIdQueue.add(id);
        }

        invokeListener(id);

        if (isFirst)
            handleStartAction();
    }

    private FavoriteFilter getFilterBy(int id) {
        return AppDatabase.getInstance().getCache().getFavoriteFiltersById(id);
    }

    private void handleStartAction() {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            // Three threads are needed: the draining loop holds one while download's fetch and
            // write tasks each need another. With fewer, download would wait on its latch forever.
            mExecutorService = Executors.newFixedThreadPool(3);
        }

        enqueueAction(new Runnable() {
            @Override
            public void run() {
                // The token is read once per worker run and used for every filter that run drains.
                String header = GeneralAppPreferences.getInstance().getColorCloudToken();
                assert header != null;

                int id;
                while (true) {
                    // The head stays queued while it downloads. On failure its saved products are
                    // deleted, and it waits in state 1 to be queued again. The pool is shut down
                    // once the queue is empty; handleStartAction creates a new one on the next
                    // start.
                    synchronized (mFilterIdQueue) {
                        if (mFilterIdQueue.size() == 0) {
                            mExecutorService.shutdown();
                            break;
                        }
                        id = mFilterIdQueue.iterator().next();
                    }
                    // State 3 while downloading, then 4 on success or 1 on failure. A filter
                    // removed meanwhile is gone from the cache.
                    if (getFilterBy(id) != null) {
                        // The count is reset so the comparison at the end of download reflects
                        // only the products saved by this attempt.
                        getFilterBy(id).clearOfflineProductCount()
                                .setState(FavoriteFilter.DOWNLOADING)
                                .update();
                    }
                    invokeListener(id);
                    // Blocks this worker thread until both of download's tasks have finished.
                    boolean result = download(header, id);
                    if (getFilterBy(id) != null) {
                        getFilterBy(id).setState(result ? FavoriteFilter.DOWNLOADED : FavoriteFilter.DOWNLOADABLE)
                                .update();
                    }
                    invokeListener(id);
                    synchronized (mFilterIdQueue) {
                        // The id leaves the set only after the final state and notification, so a
                        // concurrent queueFilter for the same id is absorbed by the set until
                        // then.
                        mFilterIdQueue.remove(id);
                    }
                    if (!result) {
                        AppDatabase.getInstance().deleteProductsByFilterId(id);
                    }
                }
            }
        });
    }

    /**
     * Off the main thread, this posts itself to the main handler and runs again there. mListener
     * is checked a second time at delivery.
     */
    private void invokeListener(final int id) {
        if (mListener != null) {
            if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invokeListener(id);
                    }
                });
            } else mListener.onChange(id);
        }
    }

    /**
     * The pool must exist and must not be shut down; a shut-down ThreadPoolExecutor rejects new
     * tasks.
     */
    private void enqueueAction(Runnable runnable) {
        mExecutorService.submit(runnable);
    }

    private boolean download(final String header, final int filterID) {
        // The fetch task is the producer and the writer task is the only consumer.
        final Queue<LocalProductDetail> details = new ConcurrentLinkedDeque<>();
        // The fetch task counts down once when it ends, even after an exception. The writer reads
        // a count of 2 as "download still running" and counts down last, which releases the await
        // below.
        final CountDownLatch latch = new CountDownLatch(2);

        // one task downloads the details while the other saves them into the DB.
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions are only printed. The finally block still counts down, so the
                    // writer can drain what arrived and stop.
                    new RemoteSearchProvider().download(header, getFilterBy(filterID), details);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    latch.countDown();
                }
            }
        });

        enqueueAction(new Runnable() {
            @Override
            public void run() {
                // Keeps going while the fetch task is still running or items remain. It stops once
                // the fetch has finished and the queue is empty.
                while (latch.getCount() == 2 || details.size() > 0) {
                    if (details.size() == 0) {
                        // When nothing is waiting, the writer polls every 250 ms instead of
                        // spinning.
                        SystemClock.sleep(250);
                        continue;
                    }

                    // Everything queued at this moment is written in a single transaction.
                    FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
                        @Override
                        public void execute (DatabaseWrapper databaseWrapper){
                            while (details.size() > 0) {
                                // With a single consumer, size() > 0 means remove() has an element
                                // to return.
                                final LocalProductDetail detail = details.remove();
                                if (detail != null) {
                                    try {
                                        // A failed product insert is logged and skipped, but its
                                        // colors are still inserted and it is still counted below.
                                        detail.insert(databaseWrapper);
                                    } catch (SQLiteException e) {
                                        Log.w("Blue-Color", "p exists uuid" + detail.getUUID());
                                    }
                                    for (Colorable colorable : detail.getRawColors()) {
                                        // Only BatchedLabColor entries are stored; other Colorable
                                        // types are skipped.
                                        if (colorable instanceof BatchedLabColor) {
                                            try {
                                                ((BatchedLabColor) colorable).insert(databaseWrapper);
                                            } catch (SQLiteConstraintException e) {
                                                Log.w("Blue-Color", "blc ex db", e);
                                            }
                                        }
                                    }
                                }

                                final FavoriteFilter filter = getFilterBy(filterID);
                                if (filter == null) break;
                                // The listener fires on every 50th saved product: counts 50, 100
                                // and 150 notify, while 49 does not. If the filter has been
                                // removed, the break leaves any remaining items unwritten.
                                if (filter.incrementAndGetOfflineProductCount() % 50 == 0)
                                    invokeListener(filterID);
                            }
                        }

                    });

                    // if we have cancelled this filter
                    if (getFilterBy(filterID) == null) break;
                }

                SystemClock.sleep(250);
                // log the total number of saved products
                if (getFilterBy(filterID) != null) {
                    Log.d("Blue-Color", "download product_count: " + getFilterBy(filterID).getOfflineProductCount());
                }

                // This is the second countDown, so the await in download returns.
                latch.countDown();
            }
        });

        try {
            // An interrupt is swallowed, and the result is judged on whatever count has been
            // reached.
            latch.await();
        } catch (InterruptedException e) {
        }

        final FavoriteFilter filter = getFilterBy(filterID);
        // Success only if every product reported for the filter was saved: 120 of 120 passes, 119
        // of 120 fails. A removed filter fails.
        return filter != null && filter.getOfflineProductCount() == filter.getFilterables().getProductCount();
    }
}
