/*
 * Drives an Open Measurement ad session for one ad view through load, impression and finish, and
 * registers views that may cover the ad as friendly obstructions. updateState takes raw status
 * codes, maps them to event types, and acts only when the previous status allows it. It stores the
 * new status once an event is applied. Obstructions are queued and sent to the session only after
 * ready is set, so adSession must exist by then.
 */
package com.tappx.ads;

import android.util.Pair;
import android.view.View;

import com.iab.omid.library.tappx.Omid;
import com.iab.omid.library.tappx.adsession.AdEvents;
import com.iab.omid.library.tappx.adsession.AdSession;
import com.iab.omid.library.tappx.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.tappx.adsession.media.Position;
import com.iab.omid.library.tappx.adsession.media.VastProperties;

import java.util.ArrayList;

public abstract class OmidTracker {
    public final ArrayList obstructions;
    public boolean impressionOccurred;
    public final OmidSessionContext ad;
    public AdSession adSession;
    public AdEvents adEvents;
    public boolean started;

    public boolean ready = false;

    public final View view;
    public int state = 1;

    public OmidTracker(OmidSessionContext ad, View view) {
        this.obstructions = new ArrayList();
        this.ad = ad;
        this.view = view;
    }

    /**
     * Before ready, obstructions only accumulate; after that, each addition flushes the queue at
     * once.
     */
    public final void addObstruction(View obstructionView, ObstructionType obstructionType) {
        this.obstructions.add(new Pair(obstructionView, obstructionType));
        if (this.ready) {
            flushObstructions();
        }
    }

    public final void flushObstructions() {
        for (Object entry : this.obstructions) {
            Pair pair = (Pair) entry;
            AdSession session = this.adSession;
            View obstructionView = (View) pair.first;
            FriendlyObstructionPurpose purpose = FriendlyObstructionPurpose.OTHER;
            // Chooses the purpose by ObstructionType position: 0 is the close button, 3 is video
            // controls, 4 is not visible, and any other position is other.
            int ordinal = ((ObstructionType) pair.second).ordinal();
            if (ordinal == 0) {
                purpose = FriendlyObstructionPurpose.CLOSE_AD;
            } else if (ordinal == 3) {
                purpose = FriendlyObstructionPurpose.VIDEO_CONTROLS;
            } else if (ordinal == 4) {
                purpose = FriendlyObstructionPurpose.NOT_VISIBLE;
            }
            session.addFriendlyObstruction(obstructionView, purpose, " ");
        }
        // Clearing keeps each obstruction from being registered twice on later flushes.
        this.obstructions.clear();
    }

    /**
     * The guarded paths return before state is set, so a load while state is not 1, or a second
     * impression, leaves state untouched. A status whose event type matches none of the four
     * branches is still stored.
     */
    public final void updateState(int status) {
        if (!Omid.isActive()) {
            return;
        }
        int eventType = EventType.fromCode(status);

        if (eventType == 1) {
            if (this.state != 1) {
                return;
            }
            this.adSession.start();
            this.adEvents.loaded();

            this.started = true;
        } else if (eventType == 2) {
            if (this.state != 1) {
                return;
            }
            this.adSession.start();
            // The video load event reports non-skippable media that plays automatically in a
            // standalone position.
            VastProperties properties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
            this.adEvents.loaded(properties);

            this.started = true;
        } else if (eventType == 3) {
            if (this.impressionOccurred) {
                return;
            }
            if (this.state != 2 && this.state != 3) {
                return;
            }
            this.adEvents.impressionOccurred();
            this.impressionOccurred = true;
        } else if (eventType == 4) {
            if (this.state == 1 || this.state == 5) {
                return;
            }
            this.adSession.finish();
            this.started = false;
        }
        this.state = status;
    }
}
