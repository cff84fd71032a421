// Stand-in for org.webrtc (JVM build): exists only because PeerConnection.Observer names it. The
// stand-in gathers just its own host candidate and never contacts STUN or TURN servers, so it
// never reports a gathering error. A device build takes the real
// io.getstream:stream-webrtc-android instead.
package org.webrtc;

public final class IceCandidateErrorEvent {
    public final int errorCode;

    private IceCandidateErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
