// Stand-in for org.webrtc (JVM build): an SDP text with its role. A device build takes the real
// io.getstream:stream-webrtc-android instead.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
