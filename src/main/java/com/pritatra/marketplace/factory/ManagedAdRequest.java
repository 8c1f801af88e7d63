/*
 * Package-private request that copies the four fields of an AdRequest and adds a format and a
 * creative kind, which default to BANNER and HTML.
 */
package com.pritatra.marketplace.factory;

class ManagedAdRequest extends AdRequest {
    AdType adType = AdType.BANNER;
    CreativeType creativeType = CreativeType.HTML;

    public ManagedAdRequest(AdRequest pRequest) {
        this.ID = pRequest.ID;
        this.width = pRequest.width;
        this.height = pRequest.height;
        this.CPM = pRequest.CPM;
    }
}
