// Stand-in for org.webrtc (JVM build): one ICE candidate as gathered by the stand-in
// PeerConnection. A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class IceCandidate {
    final String sdpMid;
    final int sdpMLineIndex;
    // The candidate attribute without "a=", e.g. "candidate:1 1 udp 2122260223 192.0.2.1 5000 typ host".
    final String sdp;

    IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
