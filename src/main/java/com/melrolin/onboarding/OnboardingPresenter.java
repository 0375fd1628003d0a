/*
 * Runs an onboarding flow in which the user picks topic channels and is then offered podcast
 * series to subscribe to. loadInitialData starts a background task that builds and orders the
 * top-level channels from a topics config and the user's country. On the main thread it publishes
 * them, then starts one subchannel load and one series-suggestion load per channel, plus a general
 * fallback catalogue load, on AppExecutors pools. Each load hands its result back through
 * runOnMainThread into shared maps and lists. updateSeriesSuggestions then merges the selected
 * channels' suggestions with the fallback list, shuffles them, places sponsored series and
 * notifies every registered IOnboardingView. Selection calls change the UserOnboard, and
 * finishOnboarding subscribes the user to the chosen series.
 */
package com.melrolin.onboarding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.R;
import com.melrolin.campaigns.CampaignsAnalytics;
import com.melrolin.campaigns.OnboardingCampaignsEngine;
import com.melrolin.models.playerfm.Channel;
import com.melrolin.models.playerfm.Filter;
import com.melrolin.models.playerfm.NetworkInfo;
import com.melrolin.models.playerfm.Series;
import com.melrolin.onboarding.models.ChannelOnboard;
import com.melrolin.onboarding.models.OnboardingTopic;
import com.melrolin.onboarding.models.OnboardingTopicsConfig;
import com.melrolin.onboarding.models.UserOnboard;
import com.melrolin.onboarding.utils.OnboardingTopicsHelper;
import com.melrolin.onboarding.utils.SeriesSuggestionsHelper;
import com.melrolin.repository.PlayerFmApi;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscribe.SubscribeUtils;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Countries;
import com.melrolin.utils.DateTimeUtils;
import com.melrolin.utils.Languages;
import com.melrolin.utils.LanguagesHelper;
import com.melrolin.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Background loads apply their results inside runOnMainThread callbacks, so views are always
 * notified on the main looper. channelSeriesSuggestions is read from worker threads, so it is also
 * locked on itself wherever it is read or written off the main thread.
 */
public class OnboardingPresenter {
    private static final String TAG = "OnboardingPresenter";

    private Context context;
    private String language;

    /**
     * Collects the language, top-level channel ids, chosen channels and chosen series.
     * initOnboardUser replaces it with a fresh instance that keeps only the language and the
     * top-level ids.
     */
    private UserOnboard userOnboard;

    // UI
    private ArrayList<IOnboardingView> onboardingViews = new ArrayList<>();
    /**
     * Created lazily on the first post and always bound to the main looper, whichever thread makes
     * the call.
     */
    private Handler mainThread;

    // countries
    private String countrySlug = null;
    /**
     * Written by the background channel task and read by every later suggestion load. It is true
     * only when a country was found, either in preferences or from network info. countrySlug is
     * non-null in exactly the same cases.
     */
    private boolean loadCountrySpecificSuggestions = false;

    // loading
    private Future<?> loadChannelsTask;
    /**
     * Set by loadInitialData and exposed through isInitialDataLoadStarted. No method shown here
     * resets it.
     */
    private boolean initialDataLoadStarted = false;
    /**
     * A value of -1 means no position has been reported yet. While it is -1,
     * updateSeriesSuggestions leaves the remaining sponsored series wherever the shuffle put them.
     */
    private int seriesSuggestionsFirstInvisiblePosition = -1;

    // state
    private ArrayList<ChannelOnboard> channelsSelectedChannels = new ArrayList<>();
    /**
     * The id list, the title list and the channel list are three parallel lists. channelSelected
     * and channelUnselected keep them in step, and updateSeriesSuggestions iterates the ids in the
     * order they were selected.
     */
    private ArrayList<String> channelsSelectedChannelsIDs = new ArrayList<>();
    private ArrayList<String> channelsSelectedChannelsTitles = new ArrayList<>();
    /**
     * Rebuilt from scratch by each updateSeriesSuggestions call. This same list instance is handed
     * to views, so they see later rebuilds in place.
     */
    private ArrayList<Series> userSeriesSuggestions = new ArrayList<>();

    // Channels and series data
    private HashMap<String, ArrayList<OnboardingTopic>> topicSubTopics = new HashMap<>();
    private ArrayList<ChannelOnboard> channelOnboards = new ArrayList<>();
    /**
     * Maps a parent channel id to its subchannels. loadSubchannels adds an entry only when a
     * parent has at least one sub-topic.
     */
    private HashMap<String, ArrayList<Channel>> channelsSubchannels = new HashMap<>();
    /**
     * Holds the ids of all subchannels across every parent, deduplicated. An id equal to its own
     * parent's id is left out.
     */
    private ArrayList<String> channelsSubchannelsIds = new ArrayList<>();
    /**
     * Maps a channel id to its suggested series. For each key, only the first result that arrives
     * is stored. This map is also the lock object used by the worker threads.
     */
    private HashMap<String, ArrayList<Series>> channelSeriesSuggestions = new HashMap<>();
    /**
     * Holds general catalogue suggestions that are appended after the channel suggestions.
     * loadSeriesSuggestionsMore replaces the whole contents on the main thread.
     */
    private ArrayList<Series> seriesSuggestionsFallback = new ArrayList<>();

    // series source
    public static final int SERIES_SUGGESTIONS_SOURCE_ANDROIDSAVVY = 1;
    public static final int SERIES_SUGGESTIONS_SOURCE_CATALOGUE = 2;
    public static final int SERIES_SUGGESTIONS_SOURCE_SEARCH = 3;

    // series loading
    private static final int SERIES_PER_TOPIC_COUNT = 5;
    /**
     * Used once in the constructor to compute a cutoff timestamp. Every suggestion request made
     * during this presenter's lifetime sends the same cutoff.
     */
    private static final int SERIES_SUGGESTIONS_LATEST_UPDATE_DAY_AGO = 30;
    private long seriesSuggestionsLatestUpdateTimeStamp;

    /**
     * Loaded on a network thread by loadInitialData. It is queried for sponsored slots on each
     * suggestion rebuild.
     */
    private OnboardingCampaignsEngine onboardingCampaignsEngine;

    /**
     * Only sets up state and computes the update cutoff. Nothing is fetched until loadInitialData
     * is called.
     */
    public OnboardingPresenter(Context context, String language) {
        this.context = context;
        this.language = language;

        userOnboard = new UserOnboard();
        userOnboard.setLanguage(language);

        seriesSuggestionsLatestUpdateTimeStamp = DateTimeUtils.timestampSecondsDaysAgoRoundedNearest(SERIES_SUGGESTIONS_LATEST_UPDATE_DAY_AGO);

        onboardingCampaignsEngine = new OnboardingCampaignsEngine(context);
    }

    /**
     * Returns a new list, so callers never change the cached map entry. Duplicates are dropped by
     * equals, so a stored [A, B, A] comes back as [A, B]. The result is empty when the topic has
     * not loaded yet.
     */
    private ArrayList<Series> getTopicSuggestions(String topicId) {
        ArrayList<Series> series = new ArrayList<>();
        if (channelSeriesSuggestions.containsKey(topicId)) {
            ArrayList<Series> topics = channelSeriesSuggestions.get(topicId);
            if (topics != null && !topics.isEmpty()) {
                for (Series list :
                        topics) {
                    if (!series.contains(list)) {
                        series.add(list);
                    }
                }
            }
        }
        return series;
    }

    /**
     * Returns false only when channelId is a selected container whose loaded subchannels include
     * at least one selected id. For example, if a container and one of its subtopics are both
     * selected, the container adds no suggestions of its own. Unselected ids, non-containers and
     * containers whose subchannels have not loaded all return true.
     */
    private boolean isLoadSuggestionsForContainer(String channelId) {
        for (ChannelOnboard channelOnboard :
                channelsSelectedChannels) {
            if (channelOnboard.id.equals(channelId)) {
                if (channelOnboard.container) {
                    //check if selected channel has subchannel selected
                    ArrayList<Channel> subchannels = channelsSubchannels.get(channelId);
                    if (subchannels != null) {
                        for (Channel subchannel :
                                subchannels) {
                            if (channelsSelectedChannelsIDs.contains(subchannel.id)) {
                                //skip load series suggestions for main container
                                debugLog("do not suggest series for container: " + channelOnboard.title + ", SUBTOPIC SELECTED: " + subchannel.title);
                                return false;
                            }
                        }
                    }
                    // Stops after the first matching container entry, so later duplicates of the
                    // same selected channel are not checked.
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs on a later loop
     * turn and never inline.
     */
    private void runOnMainThread(@NonNull Runnable runnable) {
        if (mainThread == null) mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(runnable);
    }

    /**
     * The delay is in milliseconds, as with Handler.postDelayed.
     */
    private void runOnMainThread(@NonNull Runnable runnable, long delay) {
        if (mainThread == null) mainThread = new Handler(Looper.getMainLooper());
        mainThread.postDelayed(runnable, delay);
    }

    private void debugLog(@NonNull String message) {
    }

    /**
     * On first use, starts the network load. When channels are already cached, it replays cached
     * data to the views and reloads only the pieces that are still empty: subchannels, per-channel
     * suggestions or fallback suggestions.
     */
    private void loadChannels() {
        if (channelOnboards.isEmpty()) {
            loadChannels(context, language);
        } else {
            // -- CHANNELS

            debugLog("loadChannels: channels loaded");

            for (IOnboardingView view :
                    onboardingViews) {
                // Views get onChannelsRestored here rather than onChannelsLoaded, so they can tell
                // replayed data from a fresh load.
                view.onChannelsRestored();
            }

            // -- SUBCHANNELS

            if (channelsSubchannels.isEmpty()) {
                debugLog("loadChannels: subchannels load now");

                for (ChannelOnboard channel :
                        channelOnboards) {
                    // Starts one background load per channel. Each load ends with an
                    // onSubchannelsLoaded call, whether or not it finds any subchannels.
                    loadSubchannels(channel.id);
                }
            } else {
                debugLog("loadChannels: subchannels loaded");

                for (IOnboardingView view :
                        onboardingViews) {
                    view.onSubchannelsLoaded();
                }
            }

            // -- SERIES SUGGESTIONS

            if (userSeriesSuggestions.isEmpty()) {

                if (channelSeriesSuggestions.isEmpty()) {
                    debugLog("loadChannels: channelSeriesSuggestions load now");

                    // load series for all topics
                    for (ChannelOnboard channel :
                            channelOnboards) {

                        // Uses the overload with no UI update, so these loads only fill the cache.
                        // The rebuild comes from the fallback load or from a later call.
                        loadSeriesSuggestionsForChannel(context, language, channel.id, channel.slug, channel.title, channel.evergreen);
                    }
                } else {
                    debugLog("loadChannels: channelSeriesSuggestions loaded");

                    // When the channel suggestions and the fallback list are both cached,
                    // updateSeriesSuggestions runs twice. Each run rebuilds from scratch, so the
                    // result does not change, but views are notified twice.
                    updateSeriesSuggestions();
                }

                if (seriesSuggestionsFallback.isEmpty()) {
                    debugLog("loadChannels: seriesFallbackSuggestions load now");

                    // fallback series
                    loadSeriesSuggestionsMore(context, language);

                } else {
                    debugLog("loadChannels: seriesFallbackSuggestions loaded");

                    updateSeriesSuggestions();
                }
            } else {
                debugLog("loadChannels: user series suggestions are loaded");

                for (IOnboardingView view :
                        onboardingViews) {
                    // Hands back the existing list as it is, with no reshuffle, so the user sees
                    // the same order as before.
                    view.onSeriesSuggestionsRestored(userSeriesSuggestions);
                }
            }
        }
    }

    /**
     * Does not check for duplicates. A view added twice is notified twice. onDestroy drops every
     * observer.
     */
    public void addObserver(IOnboardingView onboardingView) {
        onboardingViews.add(onboardingView);
    }

    /**
     * Does not check for duplicates. Selecting the same channel twice adds it twice to all three
     * lists, and channelUnselected removes one occurrence from each.
     */
    public void channelSelected(ChannelOnboard channel) {
        channelsSelectedChannelsIDs.add(channel.id);
        channelsSelectedChannelsTitles.add(channel.shortTitle());
        channelsSelectedChannels.add(channel);
    }

    /**
     * Stores in the user only the selected channels that still add suggestions, leaving out
     * containers with a selected subchannel. It then discards any series picked so far, since
     * those picks were based on the old channel set. It does not rebuild the suggestion list
     * itself.
     */
    public void channelSelectionChanged() {
        ArrayList<ChannelOnboard> channels = new ArrayList<>();

        if (channelsSelectedChannels != null) {
            for (ChannelOnboard channel :
                    channelsSelectedChannels) {

                if (isLoadSuggestionsForContainer(channel.id)) {
                    channels.add(channel);
                }
            }
        }

        // set channels to user, track
        userOnboard.setChannels(channels);

        // clear all previous series selection
        clearSeriesSelection();
    }

    public void channelUnselected(ChannelOnboard channel) {
        channelsSelectedChannelsIDs.remove(channel.id);
        // Removes the title by value, so this drops the first entry equal to the channel's short
        // title.
        channelsSelectedChannelsTitles.remove(channel.shortTitle());
        channelsSelectedChannels.remove(channel);
    }

    /**
     * The map is cleared under its lock because worker threads read it. After this, the public
     * loadSeriesSuggestionsForChannel finds no key and fetches again.
     */
    public void clearLoadedSeriesData() {
        synchronized (channelSeriesSuggestions) {
            channelSeriesSuggestions.clear();
        }
        seriesSuggestionsFallback.clear();
    }

    /**
     * Clears the user's list in place rather than replacing it, so anyone holding that list sees
     * it empty.
     */
    public void clearSeriesSelection() {
        // clear all previous series selection
        if (userOnboard.getSeries() != null) {
            userOnboard.getSeries().clear();
        }
    }

    /**
     * Returns without effect when there is no context. Otherwise it first marks onboarding as
     * passed, then subscribes on the disk IO thread. With a selection, the completion runs on the
     * main thread about ten seconds after subscribing. With no selection, it runs at once on the
     * caller's thread.
     */
    void finishOnboarding(@Nullable FinishOnboardingCompletionCallback completion) {
        if (context == null) return;

        // passed user onboarding
        PrefUtils.setPassedOnboarding(context, true);

        // subscribe for series
        if (userOnboard != null && userOnboard.getSeries() != null && !userOnboard.getSeries().isEmpty()) {
            // Copies the selection before handing off, so later main-thread changes cannot affect
            // the background loop.
            List<Series> series = new ArrayList<>(userOnboard.getSeries());
            // The background job keeps only the application context, not the presenter's own
            // context.
            Context context = this.context.getApplicationContext();

            AppExecutors.getINSTANCE().getDiskIO().execute(() -> {
                List<String> urls = new ArrayList<>(series.size());
                for (Series item : series) {
                    // Series with no current URL are skipped entirely, including their
                    // sponsored-subscribe analytics event.
                    if(!TextUtils.isEmpty(item.currentURL)) {
                        urls.add(item.currentURL);

                        if (item.isSponsoredContent()) {
                            CampaignsAnalytics.onboardingSponsoredContentSubscribe(item);
                        }
                    }
                }

                // Does one synchronous subscribe call for the whole batch, and skips it when no
                // URLs were collected.
                if (!urls.isEmpty()) {
                    SubscribeUtils.subscribeSync(context, urls);
                }

                // The 10000 ms delay is counted from the end of subscribeSync, because the post
                // happens on the worker thread after that call returns.
                if (completion != null) {
                    // delay completion
                    runOnMainThread(() -> {
                        // finish onboarding
                        completion.onCompleted();
                    },  10000);
                }
            });
        } else if (completion != null) {
            completion.onCompleted();
        }
    }

    /**
     * These getters return the live internal collections. Callers that change them change the
     * presenter's state directly.
     */
    public ArrayList<ChannelOnboard> getChannelOnboards() {
        return channelOnboards;
    }

    public ArrayList<ChannelOnboard> getChannelsSelectedChannels() {
        return channelsSelectedChannels;
    }

    public ArrayList<String> getChannelsSelectedChannelsIDs() {
        return channelsSelectedChannelsIDs;
    }

    public ArrayList<String> getChannelsSelectedChannelsTitles() {
        return channelsSelectedChannelsTitles;
    }

    public HashMap<String, ArrayList<Channel>> getChannelsSubchannels() {
        return channelsSubchannels;
    }

    public String getLanguage() {
        return language;
    }

    public UserOnboard getOnboardUser() {
        return userOnboard;
    }

    /**
     * Starts a fresh user record that reuses the old language and the same top-level id list
     * object. It then clears every selection flag and rebuilds the suggestions.
     */
    public void initOnboardUser() {
        UserOnboard oldOnboardUser = userOnboard;
        userOnboard = new UserOnboard();
        userOnboard.setLanguage(oldOnboardUser.getLanguage());
        userOnboard.setTopLevelChannelsIds(oldOnboardUser.getTopLevelChannelsIds());

        resetChannelsSelectionAndSuggestions();
    }

    public boolean isInitialDataLoadStarted() {
        return initialDataLoadStarted;
    }

    /**
     * Cancels any channel task in flight before loading. With channels already cached,
     * loadChannels only replays them. Campaign data loads in parallel on the network pool.
     */
    public void loadInitialData() {
        initialDataLoadStarted = true;

        // CHANNELS
        if (loadChannelsTask != null) {
            loadChannelsTask.cancel(true);
        }
        loadChannels();

        // CAMPAIGNS
        AppExecutors.getINSTANCE().getNetworkIO().execute(() -> {
            onboardingCampaignsEngine.load();
        });
    }

    /**
     * An uncached channel is fetched with updateUi set to true. A cached one triggers an immediate
     * rebuild. Either way the views end up with an updated list.
     */
    public void loadSeriesSuggestionsForChannel(String channelId, String channelSlug, String channelTitle, boolean evergreen) {
        if (!channelSeriesSuggestions.containsKey(channelId)) {
            loadSeriesSuggestionsForChannel(context, language, channelId, channelSlug, channelTitle, evergreen, true);
        } else {
            updateSeriesSuggestions();
        }
    }

    /**
     * Only the channel task is cancelled, and suggestion and subchannel loads keep running.
     * Callbacks that were already posted read the onboardingViews field when they run, so they
     * iterate the new empty list and notify nobody.
     */
    public void onDestroy() {
        if (loadChannelsTask != null) {
            loadChannelsTask.cancel(true);
        }

        onboardingViews = new ArrayList<>();
    }

    /**
     * Only warms the cache: updateUi is false, so no rebuild is triggered. A channel that is
     * already cached is re-stored under its existing key, which is ignored.
     */
    public void preloadSeriesSuggestionsForSubchannels(ArrayList<ChannelOnboard> subchannels) {
        for (ChannelOnboard channel :
                subchannels) {
            loadSeriesSuggestionsForChannel(context, language, channel.id, channel.slug, channel.title, channel.evergreen, false);
        }
    }

    /**
     * Changes the cached Series objects themselves. userSeriesSuggestions holds these same
     * objects, so views see the flag change on their next redraw.
     */
    public void resetAllSeriesSubscribedStatus() {
        // mark all channel series as subscribed
        for (ArrayList<Series> channels :
                channelSeriesSuggestions.values()) {

            for (Series channel :
                    channels) {
                channel.isSubscribed = true;
            }
        }

        // mark all fallback series as subscribed
        for (Series series :
                seriesSuggestionsFallback) {
            series.isSubscribed = true;
        }
    }

    /**
     * Creates the list on first use. Adding ignores series already present, by equals. Removing
     * drops one matching entry.
     */
    public void seriesSelected(@NonNull Series series, boolean selected) {
        // init selection list
        if (userOnboard.getSeries() == null) {
            userOnboard.setSeries(new ArrayList<>());
        }

        if (selected) {
            if (!userOnboard.getSeries().contains(series)) {
                userOnboard.getSeries().add(series);
            }
        } else {
            userOnboard.getSeries().remove(series);
        }
    }

    /**
     * Applies the single-series rule to each item in order.
     */
    public void seriesSelected(@NonNull List<Series> series, boolean selected) {
        for (Series item :
                series) {
            seriesSelected(item, selected);
        }
    }

    /**
     * Takes effect on the next updateSeriesSuggestions call. Pass -1 to turn off positioned
     * insertion of sponsored series.
     */
    public void setSeriesSuggestionsFirstInvisiblePosition(int seriesSuggestionsFirstInvisiblePosition) {
        this.seriesSuggestionsFirstInvisiblePosition = seriesSuggestionsFirstInvisiblePosition;
    }

    /**
     * The order is built in steps. First come the suggestions of each selected channel, in
     * selection order and without duplicates. Then the fallback series are appended. The list is
     * then weighted-shuffled. Sponsored slot 1 goes to index 0 and slot 2 right after it, and the
     * remaining sponsored series are spread from the first invisible position onward.
     */
    public void updateSeriesSuggestions() {
        userSeriesSuggestions.clear();

        // add topic series suggestions
        if (!channelsSelectedChannelsIDs.isEmpty()) {
            for (String channelId : channelsSelectedChannelsIDs) {

                // A container with a selected subchannel is skipped here. The subchannel adds its
                // own suggestions as a separate selected id.
                if (isLoadSuggestionsForContainer(channelId)) {

                    // add series for current topic by order
                    for (Series series :
                            getTopicSuggestions(channelId)) {

                        if (!userSeriesSuggestions.contains(series)) {
                            userSeriesSuggestions.add(series);
                        }
                    }
                }
            }
        }

        // add fallback series suggestions
        for (Series series :
                seriesSuggestionsFallback) {

            if (!userSeriesSuggestions.contains(series)) {
                userSeriesSuggestions.add(series);
            }
        }

        // weighted shuffle
        SeriesSuggestionsHelper.seriesWeightedShuffle(userSeriesSuggestions);

        // sponsored campaigns series
        OnboardingCampaignsEngine.SponsoredSeriesResult sponsoredSeries = onboardingCampaignsEngine.getSponsoredSeries();

        // add series in predefined position
        final Series series1 = sponsoredSeries.getSeriesSlot1();
        // Removing first moves the sponsored series rather than duplicating it, if the shuffle had
        // already included it.
        if (series1 != null) {
            userSeriesSuggestions.remove(series1);
            userSeriesSuggestions.add(0, series1);
        }

        final Series series2 = sponsoredSeries.getSeriesSlot2();
        if (series2 != null) {
            userSeriesSuggestions.remove(series2);
            // Slot 2 goes to index 1 when slot 1 is present and to index 0 otherwise, so the
            // sponsored series always lead the list.
            userSeriesSuggestions.add(series1 != null ? 1 : 0, series2);
        }

        // add series in predefined position
        final List<Series> remainingSeries = sponsoredSeries.getRemainingSeries();
        // Runs only when a position was reported, some sponsored series remain and the list
        // reaches past that position. Example: position 4, a list of 10 and remaining [R1, R2,
        // R3]. R1 goes to index 4, R2 to 6 and R3 to 8, each with one regular series between.
        if (seriesSuggestionsFirstInvisiblePosition != -1 && remainingSeries != null && !remainingSeries.isEmpty() && userSeriesSuggestions.size() > seriesSuggestionsFirstInvisiblePosition) {

            // remove previous series from the list
            for (Series series :
                    remainingSeries) {
                // Removes any copies the shuffle placed elsewhere, so each one appears only at its
                // assigned index.
                userSeriesSuggestions.remove(series);
            }

            // insert items in certain position
            int position = seriesSuggestionsFirstInvisiblePosition;
            // Checks again because the removals above may have shrunk the list to the position or
            // below it.
            if (userSeriesSuggestions.size() > position) {

                for (Series series :
                        remainingSeries) {
                    if (userSeriesSuggestions.size() > position) {
                        // insert in a certain position series
                        userSeriesSuggestions.add(position, series);
                        // Steps by two so that one regular series stays between consecutive
                        // sponsored ones.
                        position += 2;

                    } else if (userSeriesSuggestions.size() == position) {
                        // insert in the last position series
                        userSeriesSuggestions.add(series);
                        // When the list has grown to exactly the position, the series is appended
                        // at the end and the rest are dropped.
                        break;

                    } else {
                        break;
                    }
                }
            }
        }

        // latest update - notify observers
        runOnMainThread(() -> {
            // Posted rather than called directly, so views always get the notification on the main
            // thread, after this rebuild has finished.
            for (IOnboardingView view :
                    onboardingViews) {
                view.onSeriesSuggestionsUpdated(userSeriesSuggestions);
            }
        });
    }

    /**
     * Builds the channel list on a single-thread executor. Any earlier task is cancelled first, so
     * only the newest load publishes results.
     */
    private void loadChannels(Context context, String language) {
        if (loadChannelsTask != null) {
            loadChannelsTask.cancel(true);
        }

        // A one-element array lets the lambda refer to its own FutureTask, which does not exist
        // yet while the lambda is being built. The body uses it to check isCancelled before
        // publishing.
        final FutureTask<?>[] loadTask = new FutureTask<?>[1];
        loadTask[0] = new FutureTask<Void>(() -> {
            final ArrayList<ChannelOnboard> channels = new ArrayList<>();

            final PlayerFmApi api = new PlayerFmApi(context);

            // load user country (API)
            countrySlug = null;
            // Clears any country state left from an earlier run, so a failed lookup leaves
            // country-specific loading off.
            loadCountrySpecificSuggestions = false;
            String userCountry = PrefUtils.getUserCountry(context);

            // A country stored in preferences is used directly. Otherwise the network info call
            // supplies one, and it is saved lowercased for next time.
            if (TextUtils.isEmpty(userCountry)) {
                NetworkInfo networkInfo = api.getNetworkInfo();
                if (networkInfo != null && networkInfo.country != null) {
                    userCountry = networkInfo.country.toLowerCase();
                    PrefUtils.setUserCountry(context, userCountry);

                    // The slug is the country name lowercased with spaces replaced by hyphens, so
                    // a name like "New Zealand" becomes "new-zealand". If network info gives no
                    // country, both country fields keep their cleared values.
                    countrySlug = Countries.getCountryName(userCountry).toLowerCase().replaceAll(" ", "-");
                    loadCountrySpecificSuggestions = true;
                }
            } else {
                countrySlug = Countries.getCountryName(userCountry).toLowerCase().replaceAll(" ", "-");
                loadCountrySpecificSuggestions = true;
            }

            // load topics
            final OnboardingTopicsConfig onboardingTopicsConfig = OnboardingTopicsHelper.loadOnboardingTopicsConfig(context, language);
            // Reads the country back from preferences, which now holds the value saved just above
            // whenever a lookup succeeded.
            onboardingTopicsConfig.invalidateForCountry(PrefUtils.getUserCountry(context));

            // channels

            final ArrayList<String> channelsToRemove = new ArrayList<>();
            // Topics whose slug is in this list are skipped and never become channels.
            channelsToRemove.add("binge-worthy-fiction");

            // add all based on onboard topics
            for (OnboardingTopic onboardingTopic :
                    onboardingTopicsConfig.getTopics()) {

                if (channelsToRemove.contains(onboardingTopic.getSlug())) {
                    continue;
                }

                final ChannelOnboard channelOnboard = new ChannelOnboard(onboardingTopic.getId(),
                        onboardingTopic.getTitle(),
                        onboardingTopic.getShortTitle(),
                        onboardingTopic.getSlug(),
                        false,
                        onboardingTopic.getEvergreen(),
                        onboardingTopic.getIconRes());

                channelOnboard.container = onboardingTopic.getContainer();

                channels.add(channelOnboard);

                // populate subtopic data map
                if (onboardingTopic.getSubTopics() != null) {
                    // Sub-topics are cached by parent id here so that loadSubchannels can build
                    // subchannels without another config load.
                    topicSubTopics.put(channelOnboard.id, onboardingTopic.getSubTopics());
                }
            }

            // Shuffles first, so channels that are not promoted end up in random order. The loop
            // below then gathers the four promoted slugs and remembers comedy.
            Collections.shuffle(channels);

            final ArrayList<ChannelOnboard> topSuggestionsChannels = new ArrayList<>();

            ChannelOnboard comedy = null;

            for (ChannelOnboard channel : channels) {
                if ("self-improvement".equals(channel.slug)) {
                    topSuggestionsChannels.add(channel);

                } else if ("news".equals(channel.slug)) {
                    topSuggestionsChannels.add(channel);

                } else if ("sports".equals(channel.slug)) {
                    topSuggestionsChannels.add(channel);

                } else if ("storytelling".equals(channel.slug)) {
                    topSuggestionsChannels.add(channel);

                } else if ("comedy".equals(channel.slug)) {
                    comedy = channel;
                }
            }

            // The resulting order is the four promoted channels in random order, then comedy, then
            // everything else in its shuffled order.
            Collections.shuffle(topSuggestionsChannels);

            // order channels
            final ArrayList<ChannelOnboard> orderedChannels = new ArrayList<>(channels.size());
            orderedChannels.addAll(topSuggestionsChannels);

            if (comedy != null) {
                orderedChannels.add(comedy);
            }

            // add all ordered
            for (ChannelOnboard channel :
                    channels) {
                // The contains check stops promoted channels from being added a second time.
                if (!orderedChannels.contains(channel)) {
                    orderedChannels.add(channel);
                }
            }

            // override with ordered channels
            channels.clear();
            channels.addAll(orderedChannels);

            // This is the size, not the last index, so the targets below are size-3, size-2 and
            // size-1. With 20 channels, the three swaps move their channels to indexes 17, 18 and
            // 19, and each displaced channel takes the old slot.
            final int lastChannelIndex = channels.size();

            // move specific channels to the end
            final ChannelOnboard gaming = new ChannelOnboard("827");
            // indexOf compares against a ChannelOnboard built from only an id. It finds a match
            // only if ChannelOnboard equality compares ids.
            final int gamingIndex = channels.indexOf(gaming);
            if (gamingIndex > 0) {
                Collections.swap(channels, gamingIndex, lastChannelIndex - 3);
            }

            final ChannelOnboard celebrities = new ChannelOnboard("820");
            final int celebritiesIndex = channels.indexOf(celebrities);
            if (celebritiesIndex > 0) {
                Collections.swap(channels, celebritiesIndex, lastChannelIndex - 2);
            }

            final ChannelOnboard weirdOdd = new ChannelOnboard("818");
            final int weirdOddIndex = channels.indexOf(weirdOdd);
            if (weirdOddIndex > 0) {
                Collections.swap(channels, weirdOddIndex, lastChannelIndex - 1);
            }

            // A cancelled task publishes nothing. Otherwise the results are posted to the main
            // thread after 300 ms.
            if (!loadTask[0].isCancelled()) {
                runOnMainThread(() -> {
                    // reset channels
                    channelOnboards.clear();

                    // update channels
                    channelOnboards.addAll(channels);

                    // The user's top-level ids are replaced with the published order, reusing the
                    // existing list when there is one.
                    if (userOnboard.getTopLevelChannelsIds() == null) {
                        userOnboard.setTopLevelChannelsIds(new ArrayList<>(channels.size()));
                    }
                    userOnboard.getTopLevelChannelsIds().clear();
                    for (ChannelOnboard channel :
                            channels) {
                        userOnboard.getTopLevelChannelsIds().add(channel.id);
                    }

                    // notify channel loaded
                    for (IOnboardingView view :
                            onboardingViews) {
                        // After notifying, the same runnable starts one subchannel load and one
                        // suggestion load for each channel, then the fallback load. The fallback
                        // load always ends in a rebuild.
                        view.onChannelsLoaded();
                    }

                    // load subchannels and suggestions
                    for (ChannelOnboard channel :
                            channels) {

                        // subchannels
                        loadSubchannels(channel.id);
                    }

                    // load series for all topics
                    for (ChannelOnboard channel :
                            channels) {

                        // suggestions
                        loadSeriesSuggestionsForChannel(context, language, channel.id, channel.slug, channel.title, channel.evergreen);
                    }

                    // load fallback series
                    loadSeriesSuggestionsMore(context, language);
                }, 300);
            }
        }, null);
        // Stored so that loadInitialData, the next loadChannels call or onDestroy can cancel it.
        loadChannelsTask = loadTask[0];
        AppExecutors.getINSTANCE().getThreads(1).execute(loadTask[0]);
    }

    /**
     * Used for bulk preloads, which only fill the cache and leave the UI update to the caller.
     */
    private void loadSeriesSuggestionsForChannel(Context context, String language, String channelId, String channelSlug, String channelTitle, boolean evergreen) {
        loadSeriesSuggestionsForChannel(context, language, channelId, channelSlug, channelTitle, evergreen, false);
    }

    /**
     * Runs on the network pool. A cached channel is returned without any network calls. Otherwise
     * up to four sources are merged into at most roughly five series per topic: country
     * suggestions, a translated catalogue, the androidsavvy list and a plain catalogue top-up.
     */
    private void loadSeriesSuggestionsForChannel(Context context, String language, String channelId, String channelSlug, String channelTitle, boolean evergreen, boolean updateUi) {
        AppExecutors.getINSTANCE().getNetworkIO().execute(() -> {
            final ArrayList<Series> cachedSeries;
            synchronized (channelSeriesSuggestions) {
                cachedSeries = channelSeriesSuggestions.get(channelId);
            }
            // The cached path still goes through the completion method, so any UI update is posted
            // on the main thread.
            if (cachedSeries != null) {

                // loaded
                loadSeriesSuggestionsForChannelCompleted(channelId, cachedSeries, updateUi);

            } else {
                final PlayerFmApi api = new PlayerFmApi(context);

                // series for all topics
                final ArrayList<Series> seriesSuggestions = new ArrayList<>();

                // country series suggestions
                final String channelSeriesCountryCode = PrefUtils.getUserCountry(context);
                // Country-specific suggestions are kept separate so that they lead the merged
                // list.
                final ArrayList<Series> seriesListCountry = new ArrayList<>();

                // Both values come from the channel task. Suggestion loads started before it sets
                // them see country loading as off.
                if (loadCountrySpecificSuggestions && countrySlug != null) {
                    final ArrayList<String> channelSeriesCountryCodesExclusions = SeriesSuggestionsHelper.getCountrySuggestionExclusion();
                    ArrayList<Series> onboardingCountrySeriesSuggestions = api.getOnboardingCountrySeriesSuggestions(language, countrySlug, channelSlug, SERIES_PER_TOPIC_COUNT, seriesSuggestionsLatestUpdateTimeStamp, evergreen);

                    if (onboardingCountrySeriesSuggestions != null) {
                        for (Series series :
                                onboardingCountrySeriesSuggestions) {

                            // Every fetched series starts with isSubscribed set to true and
                            // carries the channel title as its reason, in this block and in each
                            // source below.
                            series.isSubscribed = true;
                            series.setReason(channelTitle);

                            // country
                            if (!TextUtils.isEmpty(channelSeriesCountryCode) && !channelSeriesCountryCodesExclusions.contains(channelSeriesCountryCode)) {
                                // Marked local only when a country code is stored and that code is
                                // not on the exclusion list.
                                series.setLocal(true);
                                series.setCountryCode(channelSeriesCountryCode);
                            }
                        }

                        // score
                        SeriesSuggestionsHelper.scoreSeriesBasedOnTopicLocality(context, onboardingCountrySeriesSuggestions, channelSlug, 0.9f);

                        debugLog("COUNTRY series: " + onboardingCountrySeriesSuggestions.size() + ", country: " + countrySlug + ", channel: " + channelSlug);
                        seriesListCountry.addAll(onboardingCountrySeriesSuggestions);
                    }
                }

                // topic series suggestions
                final ArrayList<Series> seriesList = new ArrayList<>();

                // country translation suggestions
                if (loadCountrySpecificSuggestions && !TextUtils.isEmpty(channelSeriesCountryCode)) {
                    // Fetches the catalogue in the country's language unless the system language
                    // is that same language and is supported. Example: a system language of "en"
                    // and a country language of "de" fetch the "de" catalogue, and each series is
                    // tagged with that language's name.
                    final String systemLocale = LocaleHelper.getLanguage();
                    final String countryLanguage = Countries.getCountryLanguageCode(channelSeriesCountryCode);

                    // if system language is the same, don't add anyway
                    if (!(systemLocale.equals(countryLanguage) && LanguagesHelper.isLanguageSupported(systemLocale))) {

                        ArrayList<Series> onboardingTopicSeriesSuggestionsCatalogue = api.getOnboardingTopicSeriesSuggestionsCatalogue(countryLanguage, channelSlug, SERIES_PER_TOPIC_COUNT, seriesSuggestionsLatestUpdateTimeStamp, evergreen);

                        if (onboardingTopicSeriesSuggestionsCatalogue != null && !onboardingTopicSeriesSuggestionsCatalogue.isEmpty()) {

                            // update series
                            final String languageName = Languages.getLanguageName(countryLanguage);

                            for (Series series :
                                    onboardingTopicSeriesSuggestionsCatalogue) {

                                series.isSubscribed = true;
                                series.setReason(channelTitle);
                                series.setLanguageName(languageName);
                            }

                            // score
                            SeriesSuggestionsHelper.scoreSeries(onboardingTopicSeriesSuggestionsCatalogue, 0.5f, 0.9f);

                            // add for shuffle
                            seriesList.addAll(onboardingTopicSeriesSuggestionsCatalogue);
                        }
                    }
                }

                // androidsavvy series suggestions
                ArrayList<Series> onboardingTopicSeriesSuggestionsAndroidSavvy = api.getOnboardingTopicSeriesSuggestionsAndroidSavvy(language, channelSlug, SERIES_PER_TOPIC_COUNT, seriesSuggestionsLatestUpdateTimeStamp, evergreen);

                // The androidsavvy results are added after any translated results, skipping series
                // already in the list.
                if (onboardingTopicSeriesSuggestionsAndroidSavvy != null) {
                    for (Series series :
                            onboardingTopicSeriesSuggestionsAndroidSavvy) {

                        series.isSubscribed = true;
                        series.setReason(channelTitle);

                        if (!seriesList.contains(series)) {
                            seriesList.add(series);
                        }
                    }

                    debugLog("androidsavvy: series: " + onboardingTopicSeriesSuggestionsAndroidSavvy.size());

                } else {

                    debugLog("androidsavvy: NULL series");
                }

                SeriesSuggestionsHelper.scoreSeries(seriesList, 1f, 0.9f);


                // catalogue series suggestions
                if (seriesList.size() < SERIES_PER_TOPIC_COUNT) {
                    // When some series were found, the request asks for twice the shortfall to
                    // allow for duplicates. Example: 2 found leaves a shortfall of 3, so the limit
                    // is 6. When none were found, the limit is 5.
                    final int limit = seriesList.size() > 0 ? (SERIES_PER_TOPIC_COUNT - seriesList.size()) * 2 : SERIES_PER_TOPIC_COUNT;
                    ArrayList<Series> onboardingTopicSeriesSuggestionsCatalogue = api.getOnboardingTopicSeriesSuggestionsCatalogue(language, channelSlug, limit, seriesSuggestionsLatestUpdateTimeStamp, evergreen);

                    if (onboardingTopicSeriesSuggestionsCatalogue != null) {
                        final ArrayList<Series> series2 = new ArrayList<>();

                        debugLog("catalogue: series: " + onboardingTopicSeriesSuggestionsCatalogue.size());

                        // Stops adding as soon as the combined count reaches
                        // SERIES_PER_TOPIC_COUNT. Entries already in seriesList are passed over
                        // but still count toward nothing.
                        for (Series s :
                                onboardingTopicSeriesSuggestionsCatalogue) {

                            // check for completion
                            if (seriesList.size() + series2.size() >= SERIES_PER_TOPIC_COUNT) {
                                break;
                            }

                            s.isSubscribed = true;
                            s.setReason(channelTitle);

                            // only unique
                            if (!seriesList.contains(s)) {
                                series2.add(s);
                            }
                        }

                        // add for shuffle
                        if (series2.size() > 0) {
                            SeriesSuggestionsHelper.scoreSeries(series2, 0.5f, 0.9f);

                            seriesList.addAll(series2);
                        }
                    }
                }

                // merge all channel series suggestions
                seriesSuggestions.addAll(seriesListCountry);

                // Country series come first and the others follow without duplicates. The sort
                // below then orders the whole list by ascending getScoreTmp before the final
                // scoring.
                for (Series s :
                        seriesList) {

                    if (!seriesSuggestions.contains(s)) {
                        seriesSuggestions.add(s);
                    }
                }

                // order series
                Collections.sort(seriesSuggestions, new Comparator<Series>() {
                    @Override
                    public int compare(Series series, Series t1) {
                        return Float.compare(series.getScoreTmp(), t1.getScoreTmp());
                    }
                });

                // score all
                SeriesSuggestionsHelper.scoreSeries(seriesSuggestions, 1f, 0.9f);

                // Null responses from any source simply add nothing, so an empty list can be
                // stored for a channel.
                loadSeriesSuggestionsForChannelCompleted(channelId, seriesSuggestions, updateUi);
            }
        });
    }

    /**
     * Runs on the main thread. The first non-null result for a key is kept, and later ones are
     * ignored. The write is locked because worker threads read the map.
     */
    private void loadSeriesSuggestionsForChannelCompleted(String key, ArrayList<Series> value, boolean updateUi) {
        runOnMainThread(() -> {
            if (!channelSeriesSuggestions.containsKey(key) && value != null) {
                synchronized (channelSeriesSuggestions) {
                    channelSeriesSuggestions.put(key, value);
                }
            }

            if (updateUi) {
                // Only loads that asked for a UI update trigger a rebuild, and the rebuild covers
                // all selected channels, not just this key.
                updateSeriesSuggestions();
            }
        });
    }

    /**
     * Fetches general catalogue suggestions in three stages. The second stage runs only if the
     * first returned at least one series, and the third only if the second returned a non-null
     * list. The result replaces the fallback list even when it is empty.
     */
    private void loadSeriesSuggestionsMore(Context context, String language) {
        AppExecutors.getINSTANCE().getNetworkIO().execute(() -> {
            final PlayerFmApi api = new PlayerFmApi(context);

            // series suggestions
            final ArrayList<Series> seriesSuggestions = new ArrayList<>();

            ArrayList<Series> onboardingSeriesSuggestions = api.getOnboardingSeriesSuggestionsCatalogue(language, 5, 0, seriesSuggestionsLatestUpdateTimeStamp);

            // Every fallback series gets the same default tag text from resources as its reason.
            final String seriesReason = context.getResources().getString(R.string.onboarding_series_tag_default);

            if (onboardingSeriesSuggestions != null) {
                for (Series series :
                        onboardingSeriesSuggestions) {

                    series.isSubscribed = true;
                    series.setReason(seriesReason);
                }

                // The first batch is scored with 0.6 and 0.9, and the later batches with 0.01 and
                // 1.0.
                SeriesSuggestionsHelper.scoreSeries(onboardingSeriesSuggestions, 0.6f, 0.9f);
                seriesSuggestions.addAll(onboardingSeriesSuggestions);
            }

            // CATALOGUE
            // CATALOGUE - 50
            boolean success = false;
            if (seriesSuggestions.size() > 0) {
                onboardingSeriesSuggestions = api.getOnboardingSeriesSuggestionsCatalogue(language, 50, 5, seriesSuggestionsLatestUpdateTimeStamp);

                if (onboardingSeriesSuggestions != null) {
                    for (Series series :
                            onboardingSeriesSuggestions) {

                        series.isSubscribed = true;
                        series.setReason(seriesReason);
                    }

                    SeriesSuggestionsHelper.scoreSeries(onboardingSeriesSuggestions, 0.01f, 1.0f);

                    // only unique
                    for (Series item :
                            onboardingSeriesSuggestions) {

                        if (!seriesSuggestions.contains(item)) {
                            seriesSuggestions.add(item);
                        }
                    }

                    // Set whenever the second response is non-null, even when it is empty, which
                    // allows the third request.
                    success = true;
                }
            }

            // CATALOGUE - 100
            if (success) {
                onboardingSeriesSuggestions = api.getOnboardingSeriesSuggestionsCatalogue(language, 50, 50, seriesSuggestionsLatestUpdateTimeStamp);

                if (onboardingSeriesSuggestions != null) {
                    for (Series series :
                            onboardingSeriesSuggestions) {

                        series.isSubscribed = true;
                        series.setReason(seriesReason);
                    }

                    SeriesSuggestionsHelper.scoreSeries(onboardingSeriesSuggestions, 0.01f, 1.0f);

                    // only unique
                    for (Series series :
                            onboardingSeriesSuggestions) {

                        if (!seriesSuggestions.contains(series)) {
                            seriesSuggestions.add(series);
                        }
                    }
                }
            }

            // The list is swapped and rebuilt on the main thread, so the rebuild always sees the
            // complete fallback list.
            runOnMainThread(() -> {
                seriesSuggestionsFallback.clear();
                seriesSuggestionsFallback.addAll(seriesSuggestions);

                updateSeriesSuggestions();
            });
        });
    }

    /**
     * Builds the subchannels from the sub-topics cached by the channel task, on a network thread.
     * It attaches them to the matching parent and then stores and announces them on the main
     * thread.
     */
    private void loadSubchannels(String channelId) {
        AppExecutors.getINSTANCE().getNetworkIO().execute(() -> {
            debugLog("doInBackground: load subchannels for id: " + channelId);

            ArrayList<Channel> subchannels = new ArrayList<>();

            ChannelOnboard channel = null;

            if (channelOnboards != null) {
                for (ChannelOnboard c :
                        channelOnboards) {
                    if (channelId.equals(c.id)) {
                        channel = c;
                        break;
                    }
                }
            }

            // This local list shadows the field of the same name. It holds the ChannelOnboard form
            // of each sub-topic.
            ArrayList<ChannelOnboard> channelOnboards = new ArrayList<>();

            final ArrayList<OnboardingTopic> subTopics = topicSubTopics.get(channelId);

            if (subTopics != null && !subTopics.isEmpty()) {

                // add all based on onboard topics
                for (OnboardingTopic onboardingTopic :
                        subTopics) {

                    // Each sub-topic becomes a Channel with a Filter carrying the same title and
                    // short title, for the subchannel map.
                    final Channel subchannel = new Channel(onboardingTopic.getId(),
                            onboardingTopic.getSlug(),
                            onboardingTopic.getTitle());
                    subchannel.shortTitle = onboardingTopic.getShortTitle();

                    subchannel.filter = new Filter();
                    subchannel.filter.title = onboardingTopic.getTitle();
                    subchannel.filter.shortTitle = onboardingTopic.getShortTitle();

                    subchannels.add(subchannel);

                    // A matching ChannelOnboard is built with no icon argument and attached to the
                    // parent, so that selection resets can reach it.
                    final ChannelOnboard channelOnboard = new ChannelOnboard(onboardingTopic.getId(),
                            onboardingTopic.getTitle(),
                            onboardingTopic.getShortTitle(),
                            onboardingTopic.getSlug(),
                            false,
                            onboardingTopic.getEvergreen());

                    channelOnboard.container = onboardingTopic.getContainer();

                    channelOnboards.add(channelOnboard);
                }
            }

            // Assigned on the worker thread, even when empty, which replaces any earlier
            // subchannel list on the parent.
            if (channel != null) {
                channel.subChannels = channelOnboards;
            }

            runOnMainThread(() -> {
                // Stored only when at least one subchannel exists. Views are notified either way,
                // so each load produces exactly one onSubchannelsLoaded.
                if (subchannels != null && subchannels.size() > 0) {
                    debugLog("onPostExecute: subchannels for id: " + channelId + " count: " + subchannels.size());
                    channelsSubchannels.put(channelId, subchannels);

                    for (Channel subchannel :
                            subchannels) {
                        // A subchannel whose id equals its parent's id is not counted as a
                        // subchannel id.
                        if (!channelId.equals(subchannel.id) && !channelsSubchannelsIds.contains(subchannel.id)) {
                            channelsSubchannelsIds.add(subchannel.id);
                        }
                    }
                } else {
                    debugLog("onPostExecute: no subchannels for id: " + channelId);
                }

                for (IOnboardingView view :
                        onboardingViews) {
                    view.onSubchannelsLoaded();
                }
            });
        });
    }

    /**
     * Clears all three selection lists and the selected and expanded flags on every channel and
     * attached subchannel. It then rebuilds, which leaves only the fallback suggestions because no
     * channel ids remain selected.
     */
    private void resetChannelsSelectionAndSuggestions() {
        channelsSelectedChannels.clear();
        channelsSelectedChannelsIDs.clear();
        channelsSelectedChannelsTitles.clear();

        if (channelOnboards != null) {
            for (ChannelOnboard onboardChannel :
                    channelOnboards) {

                onboardChannel.isSelected = false;
                onboardChannel.isExpanded = false;

                if (onboardChannel.subChannels != null) {

                    for (ChannelOnboard subchnl :
                            onboardChannel.subChannels) {
                        subchnl.isSelected = false;
                        subchnl.isExpanded = false;
                    }
                }
            }
        }

        updateSeriesSuggestions();
    }

    /**
     * Passed to finishOnboarding and called once subscribing is done, or immediately when nothing
     * was selected.
     */
    interface FinishOnboardingCompletionCallback {
        void onCompleted();
    }
}
