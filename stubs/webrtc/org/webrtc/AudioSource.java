// Stand-in for org.webrtc (JVM build): an audio source that records its constraints and whether it
// was disposed, without opening a microphone. A device build takes the real
// io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class AudioSource {
    // Recorded as given; a JVM has no audio processing to apply them to.
    final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }

    /** Lets the factory refuse to build a track on a disposed source, as the device build does. */
    boolean isDisposed() {
        return disposed;
    }
}
