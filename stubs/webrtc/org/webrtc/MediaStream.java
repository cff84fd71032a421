// Stand-in for org.webrtc (JVM build): a remote stream as announced by the offer's a=msid, holding
// its audio tracks. A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();

    MediaStream() {
    }
}
