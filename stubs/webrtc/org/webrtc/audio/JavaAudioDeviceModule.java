// Stand-in for org.webrtc.audio (JVM build): an audio device module that records its settings and
// microphone mute state but opens no AudioRecord or AudioTrack, as a JVM has no Android audio
// stack. A device build takes the real io.getstream:stream-webrtc-android instead.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    // No constants: the stand-in never starts an AudioRecord, so it never reports a start error.
    // The type exists because AudioRecordErrorCallback names it.
    public enum AudioRecordStartErrorCode { }

    // No constants, for the same reason on the playout side.
    public enum AudioTrackStartErrorCode { }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public static class Builder {
        private final Context context;
        // 0 means "not set": the device build would then ask the hardware for its rate.
        private int sampleRate;
        private boolean useStereoInput;
        private boolean useStereoOutput;
        private boolean useHardwareAcousticEchoCanceler;
        private boolean useHardwareNoiseSuppressor;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioTrackErrorCallback audioTrackErrorCallback;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            this.audioTrackErrorCallback = audioTrackErrorCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    // The settings are kept as recorded; nothing on a JVM consumes them.
    private final Context context;
    private final int sampleRate;
    private final boolean useStereoInput;
    private final boolean useStereoOutput;
    private final boolean useHardwareAcousticEchoCanceler;
    private final boolean useHardwareNoiseSuppressor;
    // Never invoked: with no audio hardware opened, nothing can fail to start.
    private final AudioRecordErrorCallback audioRecordErrorCallback;
    private final AudioTrackErrorCallback audioTrackErrorCallback;
    private volatile boolean microphoneMute;
    private volatile boolean released;

    private JavaAudioDeviceModule(Builder builder) {
        context = builder.context;
        sampleRate = builder.sampleRate;
        useStereoInput = builder.useStereoInput;
        useStereoOutput = builder.useStereoOutput;
        useHardwareAcousticEchoCanceler = builder.useHardwareAcousticEchoCanceler;
        useHardwareNoiseSuppressor = builder.useHardwareNoiseSuppressor;
        audioRecordErrorCallback = builder.audioRecordErrorCallback;
        audioTrackErrorCallback = builder.audioTrackErrorCallback;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public void release() {
        released = true;
    }
}
