/*
 * Stand-in for the phone's audio output. Robolectric's AudioTrack counts every written frame as
 * played at once, so a track "plays" as fast as it is decoded; a speaker plays frames at the
 * track's sample rate. This shadow holds the playback head to the frames that the time spent in
 * PLAYSTATE_PLAYING (on the device's clock) has played, never past the frames written, and takes
 * on each write only what the track's buffer has room for (its size in frames less the frames
 * written and not yet played), so the rest waits as it does on a phone. Registered for the tests
 * and the start command in robolectric.properties.
 */
package com.telriro.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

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

    // AudioTrack.write(ByteBuffer, ...) writes a direct buffer here and a heap one below, then
    // moves the buffer's position on by the count returned.
    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(data, position, room(size), format, blocking);
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return super.native_write_byte(data, offset, room(size), format, blocking);
    }

    /** The bytes of a write that fit in the buffer: its frames less those written and not played. */
    private int room(int size) {
        int free = track.getBufferSizeInFrames() - (super.getPlaybackHeadPosition() - getPlaybackHeadPosition());
        return Math.min(size, Math.max(0, free) * track.getFormat().getFrameSizeInBytes());
    }
}
