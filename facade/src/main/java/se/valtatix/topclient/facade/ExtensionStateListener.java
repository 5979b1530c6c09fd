/*
 * Turns extension and channel events into calls to the tracker's updateState, and raises profile,
 * operator-note and voicemail notifications through the tracker's listener proxy. At redirect
 * events, profile and operator-note changes are detected by comparing the extension's current
 * values with those cached at the previous check, so those notifications fire only on an actual
 * change. New calls also get a channel listener, so the channel's own hangup and state events
 * refresh the tracker.
 */
package se.valtatix.topclient.facade;

import java.util.Date;

import se.valtatix.topclient.Channel;
import se.valtatix.topclient.ChannelListenerAdapter;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ExtensionListenerAdapter;
import se.valtatix.topclient.ParkedCall;
import se.valtatix.topclient.Profile;

/**
 * Updates an ExtensionTracker's state by listening to an extension's changes
 */
class ExtensionStateListener extends ExtensionListenerAdapter {
    private ExtensionTracker mExtensionTracker;

    ExtensionStateListener(ExtensionTracker extensionTracker) {
        mExtensionTracker = extensionTracker;
    }

    public final void onTransfer(String uniqueid, Extension from, Extension to) {
        updateState();
    }

    public final void onHangup(String uniqueid) {
        updateState();
    }

    public final void onLink(String uniqueid) {
        updateState();
    }

    public final void onNewCall(String uniqueid) {
        // The channel for uniqueid is used without a null check, so the extension must already
        // know it when this event arrives.
        Channel channel = mExtensionTracker.getExtension().getChannel(uniqueid);
        channel.addChannelListener(new ChannelListenerAdapter() {
            public void onHangup(String uniqueid) {
                updateState();
            }

            public void onNewState(String uniqueid) {
                updateState();
            }
        });
        updateState();
    }

    public final void onNewCallerId(String uniqueid) {
        updateState();
    }

    public final void onNewExten(String uniqueid) {
        updateState();
    }

    public final void onNewPark(ParkedCall parkedCall) {
        updateState();
    }

    /**
     * Values seen at the last checkProfile and checkOperatorNote; they are null before the first
     * redirect event, so the first check fires if the extension already has a profile or note.
     */
    private Profile mCurrentProfile;
    private Date mCurrentProfileUntil;
    private String mCurrentOperatorNote;


    @Override
    public final void onNewRedirects(Extension extension) {
        // Redirect events are where profile and operator-note changes are detected.
        updateState();
        checkProfile();
        checkOperatorNote();
    }

    void checkProfile() {
        Extension extension = mExtensionTracker.getExtension();
        // The static type Profile selects the field-by-field overload; the Date goes through the
        // generic null-tolerant one.
        if(!equals(mCurrentProfile, extension.getActiveProfile()) || !equals(mCurrentProfileUntil, extension.getActiveProfileUntil())) {
            mExtensionTracker.mListenerProxy.onProfileUpdated(mExtensionTracker);
        }
        // The cache is refreshed whether or not a notification was sent, so each change fires
        // once.
        mCurrentProfile = extension.getActiveProfile();
        mCurrentProfileUntil = extension.getActiveProfileUntil();
    }

    void checkOperatorNote() {
        Extension extension = mExtensionTracker.getExtension();
        if(!equals(mCurrentOperatorNote, extension.getOperatornote())) {
            mExtensionTracker.mListenerProxy.onOperatorNoteUpdated(mExtensionTracker);
        }
        mCurrentOperatorNote = extension.getOperatornote();
    }

    /**
     * Compares availability, durations, description, A-number, plus id and refer field by field
     * instead of relying on Profile.equals; two nulls count as equal, one null as different.
     */
    boolean equals(Profile profile1, Profile profile2) {
        if(profile1 == profile2)
            return true;
        if(profile1 == null || profile2 == null)
            return false;

        return profile1.getAvailable() == profile2.getAvailable()
                && equals(profile1.getDefaultduration(), profile2.getDefaultduration())
                && equals(profile1.getDescription(), profile2.getDescription())
                && profile1.getAnumber().equals(profile2.getAnumber())
                && profile1.getPlusid() == profile2.getPlusid()
                && equals(profile1.getRefer(), profile2.getRefer())
                && equals(profile1.getResolvedDefaultDuration(), profile2.getResolvedDefaultDuration());
    }

    /**
     * Null-tolerant equality: equals(null, null) is true, and equals(null, x) becomes
     * x.equals(null), which is false for any non-null x under the equals contract.
     */
    boolean equals(Object object1, Object object2) {
        if(object1 == null && object2 == null)
            return true;
        if(object1 != null)
            return object1.equals(object2);

        return object2.equals(object1);
    }

    public final void onNewState(String uniqueid) {
        updateState();
    }

    public final void onUnlink(String uniqueid) {
        updateState();
    }

    public final void onUnpark(ParkedCall parkedCall) {
        updateState();
    }

    @Override
    public final void onNewProfile(Extension extension, Profile profile) {
        updateState();
        // Fires unconditionally and leaves the cached profile untouched, so the next redirect
        // event can report the same profile again.
        mExtensionTracker.mListenerProxy.onProfileUpdated(mExtensionTracker);
    }

    public final void onVoicemailChanges() {
        updateState();
        // Voicemail changes are not compared against any cache; every event notifies.
        mExtensionTracker.mListenerProxy.onVoicemailChanged(mExtensionTracker);
    }

    /**
     * Every event handled here funnels into the tracker's updateState.
     */
    private void updateState() {
        mExtensionTracker.updateState();
    }
}
