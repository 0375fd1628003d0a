/*
 * Plain data holder carrying a single subscription count for a series.
 */
package com.melrolin.models.playerfm;

public class SeriesStats {
    public int numberOfSubscriptions;
}
