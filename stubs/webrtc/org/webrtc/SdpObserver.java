// Stand-in for org.webrtc (JVM build): results of the create/set description steps. A device build
// takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
