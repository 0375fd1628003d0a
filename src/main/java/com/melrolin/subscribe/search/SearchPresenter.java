/*
 * Runs two separate pairs of background searches and merges each pair into one list that is
 * delivered to a listener on the main thread. A keyword search starts an iTunes task and a
 * Melrolin task. Each task's callback stores its result, sets its loaded flag and calls
 * partialSearchResultLoaded, which acts only once both flags are set; it then removes duplicates
 * on a worker thread and posts the merged list back. The fallback load follows the same pattern
 * with a subscription-matches task and a Player FM popular task, but it also drops series without
 * an image, shuffles the list and keeps the result. destroy cancels every task and clears the
 * context and both listeners.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melrolin.R;
import com.melrolin.repository.QueryHelper;
import com.melrolin.utils.AppExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class SearchPresenter {

    private static final String TAG = "SearchPresenter";

    /**
     * Receives a merged list; the presenter always calls it through the main-thread executor.
     */
    public interface SearchListener {
        void complete(ArrayList<SearchSeries> result);
    }

    /**
     * A null result with its loaded flag set means that source failed; the merge treats it as an
     * empty list.
     */
    private ArrayList<SearchSeries> mMelrolinSearchResult;
    private ArrayList<SearchSeries> mItunesSearchResult;
    private boolean mMelrolinSearchLoaded;
    private boolean mItunesSearchLoaded;

    /**
     * Each source keeps its running task so a new request can cancel the previous one for that
     * source.
     */
    private SearchAsyncTask mItunesSearchTask;
    private SearchAsyncTask mMelrolinSearchTask;
    private SearchAsyncTask.SearchCallback mItunesSearchTaskCallback;
    private SearchAsyncTask.SearchCallback mMelrolinSearchTaskCallback;
    /**
     * Hash of the feed-hash list used by the last successful matches search; -1 means none yet, so
     * the first fallback load always runs the matches task.
     */
    private int mSubscriptionsFeedsHash = -1;

    private Context mContext;

    private SearchListener mSearchListener;
    private SearchListener mFallbackSearchListener;

    private ArrayList<SearchSeries> mPlayerFMPopularSearchResult;
    ArrayList<SearchSeries> mMelrolinMatchesSearchResult;
    private boolean mPlayerFMPopularSearchLoaded;
    boolean mMelrolinMatchesSearchLoaded;

    private SearchAsyncTask mMelrolinMatchesSearchTask;
    private SearchAsyncTask mPlayerFMPopularSearchTask;
    private SearchAsyncTask.SearchCallback mMelrolinMatchesSearchTaskCallback;
    private SearchAsyncTask.SearchCallback mPlayerFMPopularSearchTaskCallback;

    /**
     * Language code mapped to display name; insertion order puts the "" entry first, followed by
     * the codes in list order.
     */
    private LinkedHashMap<String, String> mLanguages;
    /**
     * Last merged fallback list, written only on the main thread.
     */
    private ArrayList<SearchSeries> mFallbackSeries;

    /**
     * Stores the application context rather than the given one, so the presenter does not keep the
     * caller's context alive; languages are built up front.
     */
    SearchPresenter(Context context) {
        mContext = context.getApplicationContext();

        loadLanguages();
    }

    /**
     * Each code is turned into its display name in the device's default locale, so "de" shows as
     * "German" on an English-language device.
     */
    private void loadLanguages() {
        mLanguages = new LinkedHashMap<>();

        List<String> all = new LinkedList<>();
        all.add("en");all.add("de");all.add("es");all.add("fr");all.add("ja");
        all.add("it");all.add("pt");all.add("zh");all.add("ru");all.add("sv");
        all.add("ar");all.add("ko");all.add("da");all.add("nl");all.add("no");
        all.add("pl");all.add("ca");all.add("tr");all.add("cs");all.add("he");
        all.add("fi");all.add("ur");all.add("el");all.add("th");all.add("sl");
        all.add("hu");all.add("fa");all.add("lt");all.add("lb");all.add("ro");
        all.add("ch");all.add("id");all.add("sr");all.add("hr");all.add("et");
        all.add("sk");all.add("gd");all.add("se");all.add("bg");all.add("hi");
        all.add("vi");all.add("af");all.add("sw");all.add("ps");all.add("iw");
        all.add("lv");all.add("in");all.add("bs");all.add("cu");
        // Put before the loop so the "all languages" entry comes first when the map is iterated.
        mLanguages.put("", mContext.getString(R.string.all_langs));
        for (String s : all) {
            mLanguages.put(s, new Locale(s).getDisplayLanguage());
        }
    }

    /**
     * Gate reached by both fallback callbacks and by the unchanged-subscriptions path; it does
     * nothing until both flags are true. Copies are taken here so that later writes to the fields
     * cannot change a merge that is already running.
     */
    final void partialFallbackSearchResultLoaded() {
        Timber.tag(TAG).d("partialFallbackSearchResultLoaded: mMelrolinMatchesSearchLoaded? " + mMelrolinMatchesSearchLoaded + ", mPlayerFMPopularSearchLoaded? " + mPlayerFMPopularSearchLoaded);

        if (mMelrolinMatchesSearchLoaded && mPlayerFMPopularSearchLoaded) {
            // A failed source contributes an empty list, so the other source's results are still
            // delivered.
            final ArrayList<SearchSeries> melrolinSeries = mMelrolinMatchesSearchResult != null ? new ArrayList<>(mMelrolinMatchesSearchResult) : new ArrayList<>();
            final ArrayList<SearchSeries> playerFMSeries = mPlayerFMPopularSearchResult != null ? new ArrayList<>(mPlayerFMPopularSearchResult) : new ArrayList<>();

            Timber.tag(TAG).d("fallback all loaded: matchesSeries: " + melrolinSeries.size() + ", playerFMSeries: " + playerFMSeries.size());

            // The merge runs off the main thread because each contains() scans the growing list.
            AppExecutors.getINSTANCE().getThreads(1).execute(() -> {
                // merge and shuffle
                final ArrayList<SearchSeries> finalSeries = new ArrayList<>();
                // Player FM goes first, so on a duplicate (same url or title by
                // SearchSeries.equals) its entry is kept. For example, a Melrolin series with the
                // same url as a Player FM series is dropped. Entries with no image url are
                // skipped.
                for (SearchSeries searchSeries : playerFMSeries) {
                    if (!finalSeries.contains(searchSeries)) {
                        if (!TextUtils.isEmpty(searchSeries.imageUrl)) {
                            finalSeries.add(searchSeries);
                        }
                    }
                }
                for (SearchSeries searchSeries : melrolinSeries) {
                    if (!finalSeries.contains(searchSeries)) {
                        if (!TextUtils.isEmpty(searchSeries.imageUrl)) {
                            finalSeries.add(searchSeries);
                        }
                    }
                }
                // Shuffled so the fallback order differs on each load.
                Collections.shuffle(finalSeries);
                Timber.tag(TAG).d("fallback all loaded: finalSeries: %s", finalSeries.size());

                AppExecutors.getINSTANCE().getMainThread().execute(() -> {
                    mFallbackSeries = new ArrayList<>(finalSeries);

                    // notify listener
                    if (mFallbackSearchListener != null) {
                        mFallbackSearchListener.complete(mFallbackSeries);
                    }
                });
            });
        }
    }

    /**
     * Gate for the keyword-search pair. The listener is captured now, so the list goes to
     * whichever listener was set when both results had arrived.
     */
    private void partialSearchResultLoaded() {
        Timber.tag(TAG).d("partialSearchResultLoaded: mItunesSearchLoaded? " + mItunesSearchLoaded + ", mMelrolinSearchLoaded? " + mMelrolinSearchLoaded);

        if (mItunesSearchLoaded && mMelrolinSearchLoaded) {
            final SearchListener listener = mSearchListener;
            final ArrayList<SearchSeries> iTunesSeries = mItunesSearchResult != null ? new ArrayList<>(mItunesSearchResult) : new ArrayList<>();
            final ArrayList<SearchSeries> melrolinSeries = mMelrolinSearchResult != null ? new ArrayList<>(mMelrolinSearchResult) : new ArrayList<>();

            Timber.tag(TAG).d("all loaded: iTunesSeries: " + iTunesSeries.size() + ", melrolinSeries: " + melrolinSeries.size());

            AppExecutors.getINSTANCE().getThreads(1).execute(() -> {
                // merge without duplicates
                final ArrayList<SearchSeries> finalSeries = new ArrayList<>();
                // iTunes entries go first, and Melrolin duplicates are dropped; unlike the
                // fallback merge, series without images are kept and the order is not shuffled.
                for (SearchSeries searchSeries : iTunesSeries) {
                    if (!finalSeries.contains(searchSeries)) {
                        finalSeries.add(searchSeries);
                    }
                }
                for (SearchSeries searchSeries : melrolinSeries) {
                    if (!finalSeries.contains(searchSeries)) {
                        finalSeries.add(searchSeries);
                    }
                }
                Timber.tag(TAG).d("all loaded: finalSeries: %s", finalSeries.size());

                AppExecutors.getINSTANCE().getMainThread().execute(() -> {
                    // notify listener
                    if (listener != null) {
                        listener.complete(finalSeries);
                    }
                });
            });
        }
    }

    /**
     * Clears the old result and flag before starting the new task, so the gate waits for this
     * search's result instead of a stale one.
     */
    private void searchItunes(String keywords, String language) {
        if (mItunesSearchTask != null) {
            mItunesSearchTask.cancel(true);
        }

        mItunesSearchResult = null;
        mItunesSearchLoaded = false;

        // Both the success path and the error path mark the source as loaded, so one failing
        // source cannot stop the merged result from being delivered.
        mItunesSearchTaskCallback = new SearchAsyncTask.SearchCallback() {
            @Override
            public void complete(ArrayList<SearchSeries> result) {
                mItunesSearchResult = result;
                mItunesSearchLoaded = true;
                partialSearchResultLoaded();
            }
            @Override
            public void error() {
                mItunesSearchResult = null;
                mItunesSearchLoaded = true;
                partialSearchResultLoaded();
            }
        };

        mItunesSearchTask = new SearchAsyncTask(
                mContext,
                keywords, language, SearchAsyncTask.SearchType.ITUNES,
                mItunesSearchTaskCallback);
        mItunesSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the subscription feed hashes on the disk-IO thread, then on the main thread either
     * reuses the previous matches or starts a new matches task. Unlike the other sources, the old
     * result is not cleared first, because the unchanged case reuses it.
     */
    private void searchMatches() {
        mMelrolinMatchesSearchLoaded = false;
        final Context context = mContext;
        AppExecutors.getINSTANCE().getDiskIO().execute(() -> {
            final List<String> keywords = QueryHelper.getFeedsHashes(context);

            // List.hashCode depends on both element values and order, so the same hashes in the
            // same order count as unchanged.
            final boolean hasNotChanged = mSubscriptionsFeedsHash != -1 && mSubscriptionsFeedsHash == keywords.hashCode();

            AppExecutors.getINSTANCE().getMainThread().execute(() -> {
                // destroy sets mContext to null; returning here means no task starts after
                // destroy, and the fallback listener is never called.
                if (mContext == null) {
                    return;
                }
                // check if it's not necessary to load anything new:
                // content was already loaded, cash user subscriptions feed hash and if they didn't change, skip.
                if (hasNotChanged) {
                    Timber.tag(TAG).d("searchMatches: no changes in subscriptions deliver same maches");

                    // mMelrolinMatchesSearchResult is left as it was, so the earlier matches are
                    // merged again.
                    mMelrolinMatchesSearchLoaded = true;
                    partialFallbackSearchResultLoaded();
                }
                else {
                    if (mMelrolinMatchesSearchTask != null) {
                        mMelrolinMatchesSearchTask.cancel(true);
                    }

                    mMelrolinMatchesSearchTaskCallback = new SearchAsyncTask.SearchCallback() {
                        @Override
                        public void complete(ArrayList<SearchSeries> result) {
                            mMelrolinMatchesSearchResult = result;
                            // The hash is recorded only on success, so after an error the next
                            // fallback load searches again.
                            mSubscriptionsFeedsHash = keywords.hashCode();
                            mMelrolinMatchesSearchLoaded = true;
                            partialFallbackSearchResultLoaded();
                        }
                        @Override
                        public void error() {
                            mMelrolinMatchesSearchResult = null;
                            mMelrolinMatchesSearchLoaded = true;
                            partialFallbackSearchResultLoaded();
                        }
                    };

                    mMelrolinMatchesSearchTask = new SearchAsyncTask(mContext, keywords, mMelrolinMatchesSearchTaskCallback);
                    mMelrolinMatchesSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        });
    }

    /**
     * Same cancel, reset, callback and start pattern as the keyword sources; this task takes no
     * keywords and no language.
     */
    private void searchPlayerFMPopular() {
        if (mPlayerFMPopularSearchTask != null) {
            mPlayerFMPopularSearchTask.cancel(true);
        }

        mPlayerFMPopularSearchResult = null;
        mPlayerFMPopularSearchLoaded = false;

        mPlayerFMPopularSearchTaskCallback = new SearchAsyncTask.SearchCallback() {
            @Override
            public void complete(ArrayList<SearchSeries> result) {
                mPlayerFMPopularSearchResult = result;
                mPlayerFMPopularSearchLoaded = true;
                partialFallbackSearchResultLoaded();
            }
            @Override
            public void error() {
                mPlayerFMPopularSearchResult = null;
                mPlayerFMPopularSearchLoaded = true;
                partialFallbackSearchResultLoaded();
            }
        };

        mPlayerFMPopularSearchTask = new SearchAsyncTask(mContext, null, null, SearchAsyncTask.SearchType.PLAYER_FM_POPULAR, mPlayerFMPopularSearchTaskCallback);
        mPlayerFMPopularSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Mirrors searchItunes, with the Melrolin search type and callbacks that feed the same gate.
     */
    private void searchMelrolin(String keywords, String language) {
        if (mMelrolinSearchTask != null) {
            mMelrolinSearchTask.cancel(true);
        }

        mMelrolinSearchResult = null;
        mMelrolinSearchLoaded = false;

        mMelrolinSearchTaskCallback = new SearchAsyncTask.SearchCallback() {
            @Override
            public void complete(ArrayList<SearchSeries> result) {
                mMelrolinSearchResult = result;
                mMelrolinSearchLoaded = true;
                partialSearchResultLoaded();
            }
            @Override
            public void error() {
                mMelrolinSearchResult = null;
                mMelrolinSearchLoaded = true;
                partialSearchResultLoaded();
            }
        };

        mMelrolinSearchTask = new SearchAsyncTask(
                mContext,
                keywords, language, SearchAsyncTask.SearchType.MELROLIN_SEARCH,
                mMelrolinSearchTaskCallback);
        mMelrolinSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the context first so that a pending searchMatches main-thread step returns early. It
     * then cancels each task and drops the tasks, callbacks and listeners; cached results and
     * mFallbackSeries are left in place.
     */
    public void destroy() {
        mContext = null;

        if (mItunesSearchTask != null) {
            mItunesSearchTask.cancel(true);
        }
        mItunesSearchTask = null;
        mItunesSearchTaskCallback = null;

        if (mMelrolinSearchTask != null) {
            mMelrolinSearchTask.cancel(true);
        }
        mMelrolinSearchTask = null;
        mMelrolinSearchTaskCallback = null;

        if (mMelrolinMatchesSearchTask != null) {
            mMelrolinMatchesSearchTask.cancel(true);
        }
        mMelrolinMatchesSearchTask = null;
        mMelrolinMatchesSearchTaskCallback = null;

        if (mPlayerFMPopularSearchTask != null) {
            mPlayerFMPopularSearchTask.cancel(true);
        }
        mPlayerFMPopularSearchTask = null;
        mPlayerFMPopularSearchTaskCallback = null;

        mSearchListener = null;
        mFallbackSearchListener = null;
    }

    /**
     * Null until the first fallback merge completes; returns the same list object that was passed
     * to the fallback listener.
     */
    public ArrayList<SearchSeries> getFallbackSeries() {
        return mFallbackSeries;
    }

    public LinkedHashMap<String, String> getLanguages() {
        return mLanguages;
    }

    /**
     * The order of the two calls does not matter, because the gate waits for both flags whichever
     * task finishes first.
     */
    public void loadFallbackSeries(SearchListener searchListener) {
        mFallbackSearchListener = searchListener;
        searchMatches();
        searchPlayerFMPopular();
    }

    /**
     * A new call replaces the listener and cancels both running tasks, so only the latest search
     * is delivered.
     */
    public void search(String keywords, String language, SearchListener searchListener) {
        Timber.tag(TAG).d("search: " + keywords + ", lang: " + language);

        mSearchListener = searchListener;

        searchItunes(keywords, language);
        searchMelrolin(keywords, language);
    }
}
