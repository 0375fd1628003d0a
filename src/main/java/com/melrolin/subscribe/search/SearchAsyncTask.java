/*
 * Runs one podcast search off the main thread and hands the result to a callback. The constructor
 * chosen sets the search: the first carries query text, language and type, and the second fixes
 * the type to matches over a list of subscription hashes. doInBackground sends the request to Api
 * according to the type, and onPostExecute then calls complete for a non-null list. It calls error
 * when the list is null, which also covers a thrown exception or a context that was collected.
 * Context and callback are held weakly, so a collected callback means the result is dropped
 * without any report.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.os.AsyncTask;

import com.melrolin.models.playerfm.Series;
import com.melrolin.repository.Api;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class SearchAsyncTask extends AsyncTask<Integer, Void, ArrayList<SearchSeries>> {

    /**
     * Held weakly so a running task does not keep the caller alive; once cleared, doInBackground
     * returns null before building Api.
     */
    private WeakReference<Context> mContext;
    private WeakReference<SearchCallback> mCallback;
    private String mQuery;
    private String mLanguage;
    private SearchType mSearchType;
    /**
     * Set only by the second constructor; it stays null for the other search types.
     */
    private List<String> mSubscriptionHashes;

    SearchAsyncTask(Context context, String query, String language, SearchType searchType, SearchCallback callback){
        this.mContext = new WeakReference<>(context);
        this.mCallback = new WeakReference<>(callback);
        this.mQuery = query;
        this.mLanguage = language;
        this.mSearchType = searchType;
    }

    SearchAsyncTask(Context context, List<String> subscriptionHashes, SearchCallback callback){
        this.mContext = new WeakReference<>(context);
        this.mCallback = new WeakReference<>(callback);
        this.mSearchType = SearchType.MELROLIN_MATCHES;
        this.mSubscriptionHashes = subscriptionHashes;
    }

    @Override
    protected ArrayList<SearchSeries> doInBackground(Integer... params) {
        try{
             // The page is the first execute() argument, or 0 when none is passed. Only the
             // Melrolin search uses it.
             int page = params.length > 0 ? params[0] : 0;
             // A collected context ends the task with null, which onPostExecute reports through
             // error().
             if(mContext == null || mContext.get() == null){
                 return null;
             }
             Api api = new Api(mContext.get());
             if(mSearchType == SearchType.ITUNES){
                 return api.searchItunes(mQuery);
             } else if(mSearchType == SearchType.MELROLIN_MATCHES){
                 return api.searchMatches(mSubscriptionHashes);
             } else if(mSearchType == SearchType.PLAYER_FM_POPULAR){
                 return searchPlayerFMPopular(api);
             }
             // MELROLIN_SEARCH and any type not matched above land here.
             return api.searchMelrolin(mQuery, page, mLanguage);
        } catch ( Exception e ){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SearchSeries> searchSeries) {
        // If the callback has been collected, neither complete nor error is called.
        if(mCallback != null && mCallback.get() != null){
            if(searchSeries != null){
                mCallback.get().complete(searchSeries);
            } else {
                mCallback.get().error();
            }
        }
    }

    private ArrayList<SearchSeries> searchPlayerFMPopular(Api api){
        // A null list from Api yields null and so an error; otherwise each Series is converted in
        // order into one SearchSeries.
        ArrayList<Series> playerFMPodcasts = api.playerFMPopularSeries(15, 10);
        if(playerFMPodcasts != null){
            ArrayList<SearchSeries> returnList = new ArrayList<>(playerFMPodcasts.size());
            for(Series series : playerFMPodcasts){
                returnList.add(SearchSeries.fromPlayerFMSeries(series));
            }
            return returnList;
        }
        return null;
    }

    static enum SearchType {
        ITUNES, MELROLIN_SEARCH, MELROLIN_MATCHES, PLAYER_FM_POPULAR;
    }

    /**
     * complete receives only non-null lists, which may be empty; error covers every null outcome.
     */
    public interface SearchCallback {
        void complete(ArrayList<SearchSeries> searchSeries);
        void error();
    }
}
