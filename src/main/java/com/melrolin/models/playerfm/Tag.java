package com.melrolin.models.playerfm;

/**
 * A topic a series is tagged with, as the directory's JSON gives it.
 */
public class Tag {
    public String title;
}
