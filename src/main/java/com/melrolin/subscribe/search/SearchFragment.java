/*
 * Search screen for podcasts. Typing schedules a delayed autocomplete search, while the confirm
 * button or the keyboard search action runs an immediate one behind a progress dialog, and empty
 * text shows fallback series instead. Results travel from SearchPresenter through listener
 * callbacks into a child SearchFragmentPodlist placed in search_results. mSearchRunningQuery and
 * mLastQuery are shared by the handler, the presenter callbacks and the fallback path, to drop
 * stale results and skip repeated queries. onActivityCreated has to run before the other paths,
 * since it creates mPresenter and mLanguages.
 */
package com.melrolin.subscribe.search;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrolin.R;
import com.melrolin.utils.KeyboardUtils;
import com.melrolin.utils.Misc;

import java.util.ArrayList;
import java.util.Map;

import timber.log.Timber;

public class SearchFragment extends Fragment implements TextView.OnEditorActionListener {

    /**
     * Quiet time after the last keystroke before an autocomplete search fires.
     */
    private static final int TYPING_THRESHOLD_MILLIS = 600;

    @Bind(R.id.search_edit_text)
    AppCompatEditText mSearchEditText;
    @Bind(R.id.select_language)
    View mSelectLanguage;

    private SearchPresenter mPresenter;
    private SearchFragmentPodlist mPodList;
    private SearchPresenter.SearchListener mFallbackSearchListener;
    private SearchPresenter.SearchListener mSearchListener;
    private ProgressDialog mProgressDialog;
    private Handler mSearchHandler = new Handler();
    private Map<String, String> mLanguages;
    /**
     * Empty until a language is picked; passed to the presenter as is with every search.
     */
    private String mSelectedLanguageCode = "";
    /**
     * The only query whose results are still accepted; null while fallback results are shown.
     */
    private String mSearchRunningQuery;
    /**
     * Last query sent to the presenter, so an identical query is skipped; the fallback path clears
     * it, so after clearing the text the same query is searched again.
     */
    private String mLastQuery;
    
    
    class SearchRunnable implements Runnable{

        private String query;

        SearchRunnable(String query){
            this.query = query;
        }

        @Override
        public void run() {
            // Skips empty text and the query already running, e.g. a delayed "abc" that fires
            // after a confirmed "abc" search.
            if(!query.equals(mSearchRunningQuery) && !TextUtils.isEmpty(query)){
                mSearchRunningQuery = query;
                startSearch(query, true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPresenter = new SearchPresenter(getContext());
        mLanguages = mPresenter.getLanguages();

        mSearchEditText.setOnEditorActionListener(this);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each keystroke cancels the pending run, so typing "ab" then "abc" within 600 ms
                // searches only "abc".
                mSearchHandler.removeCallbacksAndMessages(null);
                if(!TextUtils.isEmpty(charSequence)){
                    mSearchHandler.postDelayed(new SearchRunnable(charSequence.toString()), TYPING_THRESHOLD_MILLIS);
                } else {
                    // Clearing the text resets both query fields, so late results of the earlier
                    // search fail the check in startSearch's callback.
                    showFallbackSearchResults();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showFallbackSearchResults();
    }

    @Override
    public void onDestroy() {
        // With mSearchListener null, the wrapper in startSearch drops any result that arrives
        // later.
        mPresenter.destroy();
        mFallbackSearchListener = null;
        mSearchListener = null;
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        // Removes pending runnables so no autocomplete search starts after destruction.
        mSearchHandler.removeCallbacksAndMessages(null);
        mPodList = null;
        super.onDestroy();
    }

    private void loadFallbackSearch(){
        // Created once and reused; on completion it refreshes the fallback list only while no
        // search is running.
        if(mFallbackSearchListener == null){
            mFallbackSearchListener = new SearchPresenter.SearchListener() {
                @Override
                public void complete(ArrayList<SearchSeries> fallbackSearchSeries) {
                    if (TextUtils.isEmpty(mSearchRunningQuery) && fallbackSearchSeries != null) {
                        showFallbackSearchResults();
                    }
                }
            };
        }
        // Without network nothing is loaded and the list keeps the null data, which it shows as
        // empty.
        if(Misc.isNetworkingAllowed(getContext(), false)) {
            mPresenter.loadFallbackSeries(mFallbackSearchListener);
        }
    }

    private void showFallbackSearchResults(){
        mLastQuery = null;
        mSearchRunningQuery = null;
        ArrayList<SearchSeries> fallbackSeries = mPresenter != null ? mPresenter.getFallbackSeries() : null;
        // One child list is created and reused for both fallback and search results.
        if(mPodList == null){
            mPodList = new SearchFragmentPodlist();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.search_results, mPodList);
            transaction.commit();
        }
        mPodList.setData(fallbackSeries);
        if(fallbackSeries == null){
            loadFallbackSearch();
        }
    }

    @OnClick(R.id.search_confirm) void confirmSearch(){
        // Cancels a pending autocomplete so it cannot start a second search after the explicit
        // one.
        mSearchHandler.removeCallbacksAndMessages(null);
        if(!TextUtils.isEmpty(mSearchEditText.getText())){
            startSearch(mSearchEditText.getText().toString(), false);
        }
        KeyboardUtils.hideKeyboard(getActivity());
    }

    private void startSearch(final String queryToSearch, boolean autoComplete){

        // Offline, explicit searches show a toast while autocomplete fails silently.
        if(!Misc.isNetworkingAllowed(getContext(), false)){
            if(!autoComplete) {
                Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if(!autoComplete){
            mSearchHandler.removeCallbacksAndMessages(null);
        }
        
        // A repeat returns before any dialog is shown; e.g. confirming "abc" after autocomplete
        // already searched "abc" sends no second request.
        if(queryToSearch.equals(mLastQuery)){
            return;
        }

        mLastQuery = queryToSearch;
        // Set before the request so the wrapper below accepts this query's results.
        mSearchRunningQuery = queryToSearch;

        Timber.d("search: " + queryToSearch + ", autoComplete? " + autoComplete);

        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        // Shared result handler: dismisses the dialog, creates the child list if needed and passes
        // it the data.
        if(mSearchListener == null){
            mSearchListener = new SearchPresenter.SearchListener() {
                @Override
                public void complete(ArrayList<SearchSeries> searchSeries) {
                    if(mProgressDialog != null) mProgressDialog.dismiss();
                    if(mPodList == null){
                        mPodList = new SearchFragmentPodlist();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.search_results, mPodList);
                        transaction.commit();
                    }
                    mPodList.setData(searchSeries);
                }
            };
        }

        if(!autoComplete) {
            // Indeterminate and not cancelable, so it stays up until the shared listener dismisses
            // it.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.search_progress_message), true, false);
        }
        mPresenter.search(queryToSearch, mSelectedLanguageCode, new SearchPresenter.SearchListener() {
            @Override
            public void complete(ArrayList<SearchSeries> searchSeries) {
                // Results for a query that is no longer running are dropped.
                if(queryToSearch.equals(mSearchRunningQuery) && mSearchListener != null){
                    mSearchListener.complete(searchSeries);
                }
            }
        });
    }

    @OnClick(R.id.select_language) void selectLanguage(){
        KeyboardUtils.hideKeyboard(getActivity());
        // Item ids and order follow the map's iteration position; group 1 is made single-choice
        // with the current code checked.
        PopupMenu popupMenu = new PopupMenu(getActivity(), mSelectLanguage, Gravity.END);
        int position = 0;
        for(Map.Entry<String, String> entry : mLanguages.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            MenuItem item = popupMenu.getMenu().add(1, position, position, value);
            item.setChecked(key.equals(mSelectedLanguageCode));
            position++;
        }
        popupMenu.getMenu().setGroupCheckable(1, true, true);
        popupMenu.setOnMenuItemClickListener(item -> {
            // The clicked title is mapped back to its language code; this affects only the next
            // search and does not rerun the current one.
            mSelectedLanguageCode =
                    Misc.getKeyByValue(mLanguages, item.getTitle().toString());
            return true;
        });
        popupMenu.show();
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the search action is consumed; any other action returns false and is left to
        // default handling.
        if (EditorInfo.IME_ACTION_SEARCH == i) {
            confirmSearch();
            return true;
        }
        return false;
    }
}
