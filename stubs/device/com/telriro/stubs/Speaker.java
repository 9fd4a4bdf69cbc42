/*
 * Stand-in for the phone's audio output. Robolectric's AudioTrack counts every written frame as
 * played at once, so a track "plays" as fast as it is decoded; a speaker plays frames at the
 * track's sample rate. This shadow holds the playback head to the frames that the time spent in
 * PLAYSTATE_PLAYING (on the device's clock) has played, never past the frames written. Registered
 * for the tests and the start command in robolectric.properties.
 */
package com.telriro.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private double played;
    private long last = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (last >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            played += (now - last) * track.getSampleRate() / 1000.0;
        }
        last = now;
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }
}
