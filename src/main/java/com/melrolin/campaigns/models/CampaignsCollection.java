/*
 * Top-level JSON shape of the campaigns response, holding the list.
 */
package com.melrolin.campaigns.models;

import java.util.ArrayList;

public class CampaignsCollection {
    public ArrayList<Campaign> campaigns;
}
