/*
 * Process-wide singleton that fetches active campaigns once and drops those outside their time
 * window or without a rank or product. It tags each promoted Episode or Series with a slim copy of
 * its campaign and indexes the remaining campaigns by integer rank. loadCampaigns rebuilds the
 * list, the sorted rank list and the rank-to-campaigns map together under mCampaignsLock, and the
 * getters read them under the same lock. The getters return the stored collections themselves.
 * Before loading they are empty; after a load whose API call returned null, getCampaigns returns
 * null while the rank list and map stay empty.
 */
package com.melrolin.campaigns.storage;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.campaigns.models.Campaign;
import com.melrolin.models.playerfm.Episode;
import com.melrolin.models.playerfm.Series;
import com.melrolin.models.playerfm.TypeableResource;
import com.melrolin.utils.Misc;
import com.melrolin.utils.NumberUtils;

import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class CampaignsLoader {

    private static final String TAG = "CampaignsLoader";
    private static CampaignsLoader sInstance;

    /**
     * Guards the three collections and mIsLoaded; it is held for the whole API call in
     * loadCampaigns, so the getters wait for a load in progress.
     */
    private final Object mCampaignsLock = new Object();

    private ArrayList<Campaign> mCampaigns = new ArrayList<>();
    /**
     * Each distinct parsed rank once, ascending, and each is a key of mRankCampaignsMap.
     */
    private ArrayList<Integer> mCampaignsRanks = new ArrayList<>(); // list of sorted ranks
    /**
     * Within one rank, campaigns keep the order the API returned them in.
     */
    private HashMap<Integer, ArrayList<Campaign>> mRankCampaignsMap = new HashMap<>();
    /**
     * Set after any completed fetch, even one that returned null, so later loadCampaigns calls
     * return early.
     */
    private boolean mIsLoaded = false;

    private CampaignsLoader() {}

    @SuppressWarnings("RedundantIfStatement")
    private void filterValidCampaigns(@NonNull ArrayList<Campaign> campaigns) {
        Logger.tag(TAG).log("filterValidCampaigns");
        // Current time in whole seconds; startAt and endAt are compared on that scale.
        final long currentTs_s = System.currentTimeMillis()/1000;
        final Iterator<Campaign> iterator = campaigns.iterator();
        while (iterator.hasNext()) {
            final Campaign campaign = iterator.next();
            boolean isValid = true;
            // Both bounds are exclusive: with start 100 and end 200 a campaign is kept only for
            // now values from 101 to 199.
            if(currentTs_s <= NumberUtils.parseLong(campaign.startAt))
                isValid = false;
            if(currentTs_s >= NumberUtils.parseLong(campaign.endAt))
                isValid = false;
            if(TextUtils.isEmpty(campaign.rank))
                isValid = false;
            if(campaign.product == null)
                isValid = false;
            if(!isValid) {
                Logger.tag(TAG).log("filterValidCampaigns: INVALID CAMPAIGN: " + campaign.id + ", name: " + campaign.name);
                // Removing through the iterator lets the loop continue; calling campaigns.remove
                // here would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * Created lazily on the first call; synchronized on the class, so concurrent first calls still
     * create only one instance.
     */
    public static synchronized CampaignsLoader getInstance() {
        if (sInstance == null) {
            sInstance = new CampaignsLoader();
        }
        return sInstance;
    }

    private void updateCampaignsProducts(@NonNull ArrayList<Campaign> campaigns) {
        Logger.tag(TAG).log("updateCampaignsProducts");
        for(Campaign campaign : campaigns) {
            if(campaign.product instanceof Episode) {
                updateEpisodeWithCampaign((Episode) campaign.product, campaign);
            } else if(campaign.product instanceof Series) {
                updateSeriesWithCampaign((Series) campaign.product, campaign);
            }
        }
    }

    private void updateEpisodeWithCampaign(@NonNull Episode episode, @NonNull Campaign campaign) {
        // A new Campaign carrying only id, name and rank, so the product does not hold the full
        // campaign, which itself refers back to the product.
        episode.campaign = new Campaign();
        episode.campaign.id = campaign.id;
        episode.campaign.name = campaign.name;
        episode.campaign.rank = campaign.rank;
        // The episode's series, when present, gets its own separate copy of the same three fields.
        if(episode.series != null) {
            episode.series.campaign = new Campaign();
            episode.series.campaign.id = campaign.id;
            episode.series.campaign.name = campaign.name;
            episode.series.campaign.rank = campaign.rank;
        }
    }

    private void updateSeriesWithCampaign(@NonNull Series series, @NonNull Campaign campaign) {
        series.campaign = new Campaign();
        series.campaign.id = campaign.id;
        series.campaign.name = campaign.name;
        series.campaign.rank = campaign.rank;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public ArrayList<Campaign> getCampaigns() {
        synchronized (mCampaignsLock) {
            return mCampaigns;
        }
    }

    @Nullable
    public ArrayList<Campaign> getCampaignsForRank(int rank) {
        synchronized (mCampaignsLock) {
            return mRankCampaignsMap.get(rank);
        }
    }

    public ArrayList<Integer> getSortedCampaignsRanks() {
        synchronized (mCampaignsLock) {
            return mCampaignsRanks;
        }
    }

    public boolean hasCampaigns() {
        synchronized (mCampaignsLock) {
            return (mCampaigns != null && !mCampaigns.isEmpty());
        }
    }

    public void loadCampaigns(@NonNull Context context) {
        synchronized (mCampaignsLock) {
            // Being offline returns without marking the loader as loaded, so a later call can
            // still fetch.
            if (mIsLoaded || !Misc.isOnline(context)) {
                return;
            }
            Logger.tag(TAG).log("loadCampaigns: load from API");

            CampaignsApi api = new CampaignsApiImpl(context.getApplicationContext());
            // May be null; the rank collections are reset below either way, so entries from an
            // earlier state never survive.
            mCampaigns = api.getActiveCampaigns();

            mCampaignsRanks = new ArrayList<>();
            mRankCampaignsMap = new HashMap<>();

            if(mCampaigns != null) {
                // Invalid campaigns are removed first, so products are tagged and ranks indexed
                // only for the campaigns that remain.
                filterValidCampaigns(mCampaigns);
                updateCampaignsProducts(mCampaigns);
                // Stable sort by parsed rank, with an empty rank counted as 0, so equal ranks keep
                // the API order.
                Collections.sort(mCampaigns, (o1, o2) -> Integer.compare((o1 != null && !TextUtils.isEmpty(o1.rank)) ? NumberUtils.parseInt(o1.rank) : 0, (o2 != null && !TextUtils.isEmpty(o2.rank)) ? NumberUtils.parseInt(o2.rank) : 0));

                // Example: API order A rank 3, B rank 1, C rank 3 gives mCampaigns B, A, C,
                // mCampaignsRanks [1, 3] and the map {1: [B], 3: [A, C]}.
                for (Campaign campaign : mCampaigns) {
                    int rank = NumberUtils.parseInt(campaign.rank);
                    if (!mCampaignsRanks.contains(rank)) {
                        mCampaignsRanks.add(rank);
                    }
                    ArrayList<Campaign> rankCampaigns = mRankCampaignsMap.get(rank);
                    if(rankCampaigns == null) {
                        rankCampaigns = new ArrayList<>();
                        mRankCampaignsMap.put(rank, rankCampaigns);
                    }
                    rankCampaigns.add(campaign);
                }

                // Puts the distinct ranks in ascending numeric order.
                Collections.sort(mCampaignsRanks, (o1, o2) -> Integer.compare(o1, o2));
            }
            mIsLoaded = true;
        }
    }

}
