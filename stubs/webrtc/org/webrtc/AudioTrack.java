// Stand-in for org.webrtc (JVM build): an audio track; all of its state lives in MediaStreamTrack.
// A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
