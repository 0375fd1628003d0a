/*
 * Plain data holder for one campaign as parsed from JSON; the loader reads startAt and endAt as
 * epoch seconds and rank as an integer.
 */
package com.melrolin.campaigns.models;

import com.melrolin.models.playerfm.TypeableResource;

public class Campaign extends TypeableResource {

    public TypeableResource product;
    public String id;
    public String name;
    public String platform;
    public String rank;
    public String startAt; // timestamp
    public String endAt; // timestamp

    public boolean active;
    public int weight = 100;

    public String fullProductURL;

}
