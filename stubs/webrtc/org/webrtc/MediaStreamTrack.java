// Stand-in for org.webrtc (JVM build): a media track that only keeps its enabled flag and whether
// it was disposed, since no audio flows on a JVM. A device build takes the real
// io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class MediaStreamTrack {
    // Kept so the stand-in's answer (a=msid) and stats (trackIdentifier) can name the track.
    final String id;
    // Recorded only: with no media engine there is nothing to silence.
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        checkUsable();
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * The device build throws once the native track is gone; the stand-in keeps that contract so
     * teardown-order mistakes show up on a JVM as well.
     */
    void checkUsable() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
