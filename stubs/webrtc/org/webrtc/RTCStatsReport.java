// Stand-in for org.webrtc (JVM build): stats entries keyed by id, so entries can refer to each
// other (e.g. transport -> candidate pair). A device build takes the real
// io.getstream:stream-webrtc-android instead.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
