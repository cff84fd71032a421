// Stand-in for org.webrtc (JVM build): exists only because PeerConnection.Observer names it. The
// stand-in never opens data channels. A device build takes the real
// io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class DataChannel {
    // Nothing in the stand-in creates one, so no constructor is exposed.
    private DataChannel() {
    }
}
