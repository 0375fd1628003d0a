package com.melrolin.models.playerfm;

import com.melrolin.campaigns.models.Campaign;

public class Episode extends TypeableResource {

    public String id;
    public String url;
    public Series series;
    public Campaign campaign;
    public String title;

    /**
     * Returns true if this Episode is Sponsored Content, i.e. it has a Campaign object.
     */
    public boolean isSponsoredContent() {
        // Sponsored status depends only on campaign being set; no other field is checked.
        return campaign != null;
    }

}
