package com.tappx.ads;

import com.iab.omid.library.tappx.adsession.AdEvents;
import com.iab.omid.library.tappx.adsession.AdSession;
import com.iab.omid.library.tappx.adsession.AdSessionConfiguration;
import com.iab.omid.library.tappx.adsession.AdSessionContext;
import com.iab.omid.library.tappx.adsession.CreativeType;
import com.iab.omid.library.tappx.adsession.ImpressionType;
import com.iab.omid.library.tappx.adsession.Owner;
import com.iab.omid.library.tappx.adsession.Partner;
import com.tappx.sdk.android.Tappx;

/*
 * Listens to state changes of the ad shown in the WebView and drives
 * the OMID session accordingly.
 */
public final class OmidSessionController extends BaseSessionListener implements WebViewEventsListener {

    public final OmidSession sessionWrapper;
    public AdWebView webView;
    /**
     * adState holds the raw eventType from the last accepted call and starts at 1.
     */
    public int adState;
    public boolean adLoadedCalled;
    public boolean contentLoadedCalled;

    /**
     * Creates a new Omid Listener for the provided WebView and session.
     *
     * @param webView WebView.
     * @param sessionWrapper Session wrapper used to interact with the OMID session.
     */
    public OmidSessionController(AdWebView webView, OmidSession sessionWrapper) {

        this.adState = 1;
        this.adLoadedCalled = false;
        this.contentLoadedCalled = false;

        this.webView = webView;
        this.webView.setWebviewEventsListener(this);

        this.sessionWrapper = sessionWrapper;
    }

    public final void onAdStateChanged(int eventType) {

        int newEvent = EventType.fromValue(eventType);
        if (newEvent == 1) {

            // Only valid from the initial state once the ad has been loaded
            if (1 != this.adState || !this.adLoadedCalled) {
                return;
            }

            OmidSession session = this.sessionWrapper;
            // The OMID session is created and started only once. Later accepted events only change
            // its state.
            if (!session.started) {
                session.started = true;
                AdSessionContext context = AdSessionContext.createHtmlAdSessionContext(Partner.createPartner("Acme",
                        Tappx.getVersion()), session.webView, "", "");
                session.adEvents = AdEvents.createAdEvents(session.adSession = AdSession.createAdSession(AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false), context));
                session.adSession.registerAdView(session.adView);
                session.startSession();
            }
            session.changeState(2);

        } else if (newEvent == 2) {

            // Ignore the signal while in state 1 or 3
            int[] ignoredStates = {1, 3};
            for (int val : ignoredStates) {

                if (val == this.adState) {
                    return;
                }
            }

            this.sessionWrapper.changeState(5);

        } else if (newEvent == 3) {

            // Event 3 is accepted only directly after state 2, and only once content has loaded.
            if (2 != this.adState) {
                return;
            }

            if (!this.contentLoadedCalled) {
                return;
            }

            this.sessionWrapper.changeState(4);
        }

        // Save the state for next time
        this.adState = eventType;
    }
}
