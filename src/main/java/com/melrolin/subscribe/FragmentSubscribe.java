package com.melrolin.subscribe;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.melrolin.R;
import com.melrolin.databinding.FragmentSubscribeSubscribeBinding;
import com.melrolin.parser.FeedParser;
import com.melrolin.parser.ParserFactory;
import com.melrolin.parser.UnknownParser;
import com.melrolin.utils.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes to a feed by its address, with optional user name and password. A web page that is
 * not a feed is searched for feed links, which are listed to pick from.
 */
public class FragmentSubscribe extends ListFragment {

    private FragmentSubscribeSubscribeBinding mBinding;
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentSubscribeSubscribeBinding.inflate(inflater, container, false);
        Bundle args = getArguments();
        if (args != null && args.getString("url") != null) {
            mBinding.feedUrlEditText.setText(args.getString("url"));
        }
        mBinding.passwordProtectedFeedCheckBox.setOnCheckedChangeListener((button, checked) ->
                mBinding.usernamePasswordContainer.setVisibility(checked ? View.VISIBLE : View.GONE));
        mBinding.button1.setOnClickListener(v -> subscribe(mBinding.feedUrlEditText.getText().toString().trim()));
        return mBinding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A feed link found on the page: it becomes the address and is subscribed to.
        String link = mAdapter.getItem(position);
        mBinding.feedUrlEditText.setText(link);
        subscribe(link);
    }

    private void subscribe(String link) {
        if (TextUtils.isEmpty(link)) {
            mBinding.feedUrlEditText.setError(getString(R.string.subscribe_enter_feed_url));
            return;
        }
        String user = null;
        String password = null;
        if (mBinding.passwordProtectedFeedCheckBox.isChecked()) {
            user = mBinding.usernameEditText.getText().toString();
            password = mBinding.passwordEditText.getText().toString();
        }
        new Subscribe(getActivity().getApplicationContext(), user, password).execute(link);
    }

    /**
     * Fetches the address. A feed is parsed, which stores the channel and its episodes; a page
     * gives the list of feed links on it. The result is null for a stored feed, the links for a
     * page, or the exception that stopped it.
     */
    private class Subscribe extends AsyncTask<String, Void, Object> {
        private final Context mContext;
        private final String mUser;
        private final String mPassword;

        Subscribe(Context context, String user, String password) {
            mContext = context;
            mUser = user;
            mPassword = password;
        }

        @Override
        protected Object doInBackground(String... links) {
            try {
                // Credentials are stored under the address the parser looks them up by.
                String url = ParserFactory.validateLink(links[0]).toString();
                if (mUser != null) {
                    Misc.savePodcastCredentials(mContext, url, mUser, mPassword);
                }
                FeedParser parser = ParserFactory.getParser(mContext, url, true);
                parser.parse();
                if (parser instanceof UnknownParser) {
                    List<String> found = ((UnknownParser) parser).getList();
                    return found != null ? found : new ArrayList<String>();
                }
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                Toast.makeText(mContext, R.string.subscribe_feed_added, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else if (result instanceof IllegalArgumentException) {
                mBinding.feedUrlEditText.setError(getString(R.string.subscribe_no_valid_feed));
            } else if (result instanceof Exception) {
                Toast.makeText(mContext, getString(R.string.subscribe_feed_error) + " "
                        + ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
            } else {
                @SuppressWarnings("unchecked")
                List<String> links = (List<String>) result;
                mAdapter.clear();
                mAdapter.addAll(links);
                if (links.isEmpty()) {
                    mBinding.feedUrlEditText.setError(getString(R.string.subscribe_no_feed_found));
                }
            }
        }
    }
}
