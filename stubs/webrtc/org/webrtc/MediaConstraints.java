// Stand-in for org.webrtc (JVM build): optional key/value constraints, recorded as given. A device
// build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> optional = new ArrayList<>();
}
