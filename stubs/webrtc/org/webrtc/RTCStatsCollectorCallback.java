// Stand-in for org.webrtc (JVM build): receives the report asked for with PeerConnection.getStats.
// A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
