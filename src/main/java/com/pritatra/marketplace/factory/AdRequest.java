/*
 * A caller's ad request: an ID, the requested size and a CPM value.
 */
package com.pritatra.marketplace.factory;

public class AdRequest {
    public String ID;
    public int width;
    public int height;
    public double CPM;
}
