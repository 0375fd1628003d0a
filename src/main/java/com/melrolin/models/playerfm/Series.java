package com.melrolin.models.playerfm;

/**
 * Built by TypeableResourceGsonAdapter when the JSON type is "series".
 */
public class Series extends TypeableResource {

    public String currentURL;
    public String description;
    public String imageURL;
    public String title;

}
