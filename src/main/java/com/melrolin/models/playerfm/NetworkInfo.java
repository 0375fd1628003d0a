/*
 * Plain data holder pairing a country with a list of region strings.
 */
package com.melrolin.models.playerfm;

import java.util.ArrayList;

public class NetworkInfo {

    public String country;
    public ArrayList<String> regions;

}
