/*
 * Base for Kwai load listeners. It logs each load stage with an ad type label supplied by the
 * subclass and keeps the outcome in public fields for later reading.
 */
package com.kwai.network.maxadapter.feature.base.abs;

import com.kwai.network.maxadapter.feature.base.interf.ILogListener;
import com.kwai.network.sdk.constant.KwaiError;
import com.kwai.network.sdk.loader.common.interf.AdLoadListener;

public abstract class AbsAdLoadListener<T> implements AdLoadListener<T> {

    /**
     * Set only on failure and never cleared in this class, so it keeps the last error even after a
     * later success.
     */
    public KwaiError mKwaiError = null;
    public T adResult = null;
    protected final ILogListener mLogListener;

    public AbsAdLoadListener(ILogListener logListener) {
        this.mLogListener = logListener;
    }

    protected abstract String adType();

    @Override
    public void onAdLoadStart(String trackId) {
        mLogListener.logInfo(adType() + " onAdLoadStart " + "trackId = " + trackId);
    }

    @Override
    public void onAdLoadSuccess(String trackId, T ad) {
        mLogListener.logInfo(adType() + " onAdLoadSuccess " + "trackId = " + trackId);
        adResult = ad;
    }

    @Override
    public void onAdLoadFailed(String trackId, KwaiError kwaiError) {
        // The error must be non-null, because its code and message are read for the log before it
        // is stored.
        mLogListener.logInfo(adType() + " onAdLoadFailed " + "trackId = " + trackId + " code = " + kwaiError.getCode() + " msg = " + kwaiError.getMsg());
        this.mKwaiError = kwaiError;
    }
}
