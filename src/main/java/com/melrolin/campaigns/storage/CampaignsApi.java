/*
 * Source of the currently active campaigns; the implementation fetches them over HTTP.
 */
package com.melrolin.campaigns.storage;

import com.melrolin.campaigns.models.Campaign;

import java.util.ArrayList;

public interface CampaignsApi {
    ArrayList<Campaign> getActiveCampaigns();
}
