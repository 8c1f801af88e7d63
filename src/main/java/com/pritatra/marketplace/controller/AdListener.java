/*
 * Callbacks that AdController fires for ad events; each defaults to doing nothing, so implementers
 * override only the ones they need. Banners use onLoaded(View).
 */
package com.pritatra.marketplace.controller;

import android.view.View;

public interface AdListener {
    default void onComplete() {

    }

    default void onReward() {

    }

    default void onDisplayed() {

    }

    default void onLoaded() {

    }

    default void onLoaded(View pView) {

    }

    default void onClick() {

    }

    default void onClose() {

    }

    default void onClickClose() {

    }

    default void onFailed(String pError) {

    }
}
