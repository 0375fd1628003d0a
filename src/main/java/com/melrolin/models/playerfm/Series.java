package com.melrolin.models.playerfm;

import com.melrolin.campaigns.models.Campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * Built by TypeableResourceGsonAdapter when the JSON type is "series".
 */
public class Series extends TypeableResource {

    public String currentURL;
    public String description;
    public String imageURL;
    public String title;

    public String id;
    public SeriesStats stats;
    public List<Tag> tags;
    public List<Tagging> taggings;

    /** Set on series a campaign promotes. */
    public Campaign campaign;
    /** Whether the user picked or holds this series; not part of the JSON. */
    public boolean isSubscribed;
    /** Suggestion scores used to order series. */
    public float score;
    private float scoreTmp;
    private String reason;
    private boolean local;
    private String countryCode;
    private String languageName;

    /**
     * Returns true if this Series is Sponsored Content, i.e. it has a Campaign object.
     */
    public boolean isSponsoredContent() {
        return campaign != null;
    }

    public int numberOfSubscriptions() {
        return stats != null ? stats.numberOfSubscriptions : 0;
    }

    public static List<Tagging> tagsToTaggings(List<Tag> tags) {
        List<Tagging> taggings = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                taggings.add(new Tagging(tag));
            }
        }
        return taggings;
    }

    public float getScoreTmp() {
        return scoreTmp;
    }

    public void setScoreTmp(float scoreTmp) {
        this.scoreTmp = scoreTmp;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    /**
     * The same series from different lists is equal by id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Series)) return false;
        return id != null && id.equals(((Series) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
