// Stand-in for org.webrtc (JVM build): pairs a media section with its receiver, which is all the
// callers read. A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
