/*
 * Receives either the fetched ad response or a failure message.
 */
package com.pritatra.marketplace.factory;

public interface AdRequestListener {
    void onAdFetchSuccess(AdResponse pResponse);
    void onAdFetchFail(String pError);
}
