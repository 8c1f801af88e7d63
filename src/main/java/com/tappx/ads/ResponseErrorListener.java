/*
 * Handles a failed ad response. It classifies the error into an AdErrorType, stores the message
 * (and, for HTTP 400, the body detail) on the ad unit's stats, and records the error with its
 * duration and session. It then reports a FailureType to the failure callback. Classification
 * checks the error kind first, then the HTTP status, then a numeric code in the response body.
 */
package com.tappx.ads;

public final class ResponseErrorListener implements ErrorResponseCallback {

    public final RequestSender requestSender;
    public final long startTime;
    public final AdUnit adUnit;
    public final SessionState session;
    public final FailureCallback errorListener;

    public ResponseErrorListener(RequestSender requestSender, long startTime, AdUnit adUnit, SessionState session, FailureCallback errorListener) {
        this.requestSender = requestSender;
        this.startTime = startTime;
        this.adUnit = adUnit;
        this.session = session;
        this.errorListener = errorListener;
    }

    @Override
    public final void onErrorResponse(ErrorResponse error) {
        int kind = error.kind;
        // Duration is wall-clock milliseconds since the request start time captured when this
        // listener was created.
        long duration = System.currentTimeMillis() - startTime;
        AdUnit unit = adUnit;
        Session currentSession = session.current;

        AdErrorType errorType;
        // Kinds 4 and 6 decide the type directly, before any status code is examined.
        if (kind == 4) {
            errorType = AdErrorType.HTTP_204_NOFILL;
        } else if (kind == 6) {
            errorType = AdErrorType.CERTIFICATE_ERROR;
        } else {
            switch (error.statusCode) {
                case 400:
                    errorType = AdErrorType.HTTP_400;
                    break;
                case 408:
                    errorType = AdErrorType.HTTP_408;
                    break;
                case 500:
                    errorType = AdErrorType.HTTP_500;
                    break;
                case 502:
                    errorType = AdErrorType.HTTP_502;
                    break;
                case 503:
                    errorType = AdErrorType.HTTP_503;
                    break;
                default:
                    errorType = null;
                    break;
            }
            // Example: status 404 with a body code of "503" gives HTTP_503, while a missing or
            // non-numeric body code leaves OTHER.
            if (errorType == null) {
                // fall back to the status code carried in the response body
                errorType = AdErrorType.OTHER;
                ResponseBody body = error.body;
                if (body != null && body.code != null) {
                    try {
                        switch (Integer.parseInt(body.code)) {
                            case 400:
                                errorType = AdErrorType.HTTP_400;
                                break;
                            case 408:
                                errorType = AdErrorType.HTTP_408;
                                break;
                            case 500:
                                errorType = AdErrorType.HTTP_500;
                                break;
                            case 502:
                                errorType = AdErrorType.HTTP_502;
                                break;
                            case 503:
                                errorType = AdErrorType.HTTP_503;
                                break;
                            default:
                                break;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        RequestStatsStore store = (RequestStatsStore) requestSender.registry.get();
        AdUnitStats stats = (AdUnitStats) store.statsByAdUnit.get(unit);
        // Stats are updated only when the store already has an entry for this unit.
        if (stats != null) {
            stats.errorMessage = error.message;
        }
        if (errorType == AdErrorType.HTTP_400) {
            ResponseBody body = error.body;
            if (body != null && body.detail != null) {
                RequestStatsStore detailStore = (RequestStatsStore) requestSender.registry.get();
                String detail = error.body.detail;
                AdUnitStats detailStats = (AdUnitStats) detailStore.statsByAdUnit.get(unit);
                if (detailStats != null) {
                    detailStats.errorDetail = detail;
                }
            }
        }

        requestSender.recordError(unit, currentSession, errorType, duration);

        int reason = EventType.fromCode(error.kind);
        // Reasons 0 and 2 give SERVER_ERROR, 3 gives NO_FILL and any other value gives
        // NETWORK_ERROR.
        FailureType failure = reason != 0 && reason != 2
                ? (reason != 3 ? FailureType.NETWORK_ERROR : FailureType.NO_FILL)
                : FailureType.SERVER_ERROR;
        errorListener.onFailure(failure);
    }
}
