// Stand-in for org.webrtc (JVM build): the receiving side of a remote track announced by the offer.
// A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
