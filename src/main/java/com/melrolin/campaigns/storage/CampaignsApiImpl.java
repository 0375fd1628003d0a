/*
 * Fetches the campaigns list from the campaigns URL through PlayerFmApi and parses the JSON body
 * into Campaign objects with Gson. The call returns its result directly on the calling thread, so
 * callers wait for the network round trip. A custom adapter handles the polymorphic product field.
 */
package com.melrolin.campaigns.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.melrolin.campaigns.models.Campaign;
import com.melrolin.campaigns.models.CampaignsCollection;
import com.melrolin.models.playerfm.ApiResponse;
import com.melrolin.models.playerfm.TypeableResource;
import com.melrolin.models.playerfm.TypeableResourceGsonAdapter;
import com.melrolin.repository.PlayerFmApi;
import com.melrolin.repository.PlayerFmApiUrls;

import logging.Logger;

import java.util.ArrayList;

public class CampaignsApiImpl extends ContextWrapper implements CampaignsApi {
    private static final String TAG = "CampaignsApiImpl";

    private final PlayerFmApi mApi;

    public CampaignsApiImpl(Context context) {
        // Wraps the application context, so keeping this object does not keep an Activity alive;
        // PlayerFmApi receives this wrapper as its context.
        super(context.getApplicationContext());
        mApi = new PlayerFmApi(this);
    }

    @Override
    public ArrayList<Campaign> getActiveCampaigns() {
        // The HTTP call completes before this returns, and the response may be null, which is
        // checked below.
        final ApiResponse response = mApi.doApiHttpCall(PlayerFmApiUrls.getCampaignsUrl(), null);

        CampaignsCollection campaignsCollection = null;
        if(response != null && !TextUtils.isEmpty(response.getJsonAsString())) {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Registered for TypeableResource, so fields declared with that type, such as
                // Campaign.product, are built by the adapter instead of by plain reflection.
                gsonBuilder.registerTypeAdapter(TypeableResource.class, new TypeableResourceGsonAdapter());
                Gson gson = gsonBuilder.create();
                campaignsCollection = gson.fromJson(response.getJsonAsString(), CampaignsCollection.class);
            } catch (JsonSyntaxException e) {
                Logger.tag(TAG).d(e, "getActiveCampaigns() error: ");
            }
        }
        // Null on no response, an empty body, or a JsonSyntaxException while parsing.
        return (campaignsCollection != null ? campaignsCollection.campaigns : null);
    }

}
