// Stand-in for the ad renderer's details of a loaded ad (a renderer, not rebuilt).
package com.pritatra.marketplace.rendering.models;

public class AdDetails {
    public final String markup;

    public AdDetails(String markup) {
        this.markup = markup;
    }
}
