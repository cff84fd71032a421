/*
 * Answers a remote WebRTC offer for an audio-only Android call and reports the outcome through a
 * Listener. Setup checks that no other call holds the audio mode, takes transient voice focus and
 * communication mode, and picks an output device. It then builds the audio module, factory and
 * peer connection from filtered ICE servers and adds one local microphone track. Most work is
 * funnelled through dispatch onto one shared single-thread executor, gated by the closed flag,
 * while fail reports a reason at most once. The answer is sent when a decision helper approves the
 * local description, stats snapshots are polled at most six times, and close queues dispose to
 * release native objects and restore the saved audio mode and route.
 */
package org.velvebex.resident;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Each instance handles one call: answer starts it, mute toggles the microphone track, and close
 * ends it. After close, every queued or later task becomes a no-op.
 */
final class NativeIntercomRtc {
    /**
     * answer is called at most once, guarded by sentAnswer. connected is called at most once,
     * guarded by readyReported. failed is called at most once, guarded by the compareAndSet on
     * failed.
     */
    interface Listener { void answer(String sdp); void connected(); void failed(String reason); }
    /**
     * Static and shared by every instance, so tasks from all calls run one at a time on this
     * single daemon thread. Scheduled stats ticks and the eight-second answer timer also run here.
     */
    private static final ScheduledExecutorService RTC_OWNER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VelveBex-RTC");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by the class lock in beginAnswer, so PeerConnectionFactory.initialize runs once per
     * process.
     */
    private static boolean initialized;
    private final Context context;
    private final Listener listener;
    private final ScheduledExecutorService timer = RTC_OWNER;
    private final AudioManager audio;
    /**
     * Atomic because audio error callbacks, the focus listener and WebRTC observer threads can all
     * call fail, not only the executor thread.
     */
    private final AtomicBoolean failed = new AtomicBoolean();
    private final AtomicBoolean readyReported = new AtomicBoolean();
    /**
     * Volatile because dispatch, the observers and requestStats read it from different threads to
     * stop work once close has run.
     */
    private volatile boolean closed;
    private volatile ScheduledFuture<?> statsTask;
    private volatile PeerConnection.PeerConnectionState peerState = PeerConnection.PeerConnectionState.NEW;
    private volatile PeerConnection.IceConnectionState iceState = PeerConnection.IceConnectionState.NEW;
    private boolean localAnswerApplied;
    private boolean sentAnswer;
    private boolean statsPending;
    private int statsRequests;
    private int candidateCallbacks;
    /**
     * -1 means no ICE error was seen. Codes outside 0..999 are also stored as -1, so the summary
     * prints them as unknown.
     */
    private int iceErrorCode = -1;
    private String localIceSummary = "candidateLines=unknown audioRtpCandidates=unknown";
    /**
     * Saved in beginAnswer and restored by dispose only when ownsAudioRoute is true.
     */
    private int previousMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeaker;
    /**
     * Null means no communication device was set, either because the API level is below 31 or
     * because no headset or speaker was offered. audioEnvironment prints this as unknown.
     */
    private Boolean routeApplied;
    /**
     * Set only after focus is granted and the mode is switched. If setup stops earlier, dispose
     * does not touch the mode or route.
     */
    private boolean ownsAudioRoute;
    private AudioDeviceInfo previousCommunicationDevice;
    private AudioFocusRequest focus;
    private JavaAudioDeviceModule device;
    private PeerConnectionFactory factory;
    private PeerConnection peer;
    private AudioSource source;
    private AudioTrack track;
    /**
     * Keeps the application context for stage and failure reports. The AudioManager comes from the
     * context passed in.
     */
    NativeIntercomRtc(Context callContext, Listener callListener) {
        context = callContext.getApplicationContext();
        listener = callListener;
        audio = (AudioManager) callContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns at once; beginAnswer runs later on the RTC thread. iceConfig is an array of objects
     * with urls, username and credential.
     */
    void answer(Context callContext, String offer, JSONArray iceConfig) {
        dispatch(() -> beginAnswer(callContext, offer, iceConfig));
    }

    private void beginAnswer(Context callContext, String offer, JSONArray iceConfig) {
        if (closed) return;
        try {
            NativeIntercom.callMediaSnapshot(context, "pc=new ice=new stats=pending", true);
            stage("rtc.native_library");
            synchronized (NativeIntercomRtc.class) {
                if (!initialized) {
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(
                            callContext.getApplicationContext()).setEnableInternalTracer(false).createInitializationOptions());
                    initialized = true;
                }
            }
            stage("rtc.audio_focus");
            // The mode and speaker state are read before anything changes, so dispose can put them
            // back. A mode other than MODE_NORMAL ends setup with an exception, which the catch
            // below reports as an initialization failure.
            previousMode = audio.getMode();
            previousSpeaker = audio.isSpeakerphoneOn();
            if (previousMode != AudioManager.MODE_NORMAL) {
                throw new IllegalStateException("Another call owns audio");
            }
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> {
                        // Permanent or transient focus loss ends the call, but ducking does not.
                        // It goes through fail(), so it is reported once and marks the call failed.
                        if ((change == AudioManager.AUDIOFOCUS_LOSS
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && !closed) {
                            fail("audio_focus_lost");
                        }
                    })
                    .build();
            // If focus is refused, the request is still kept in focus, so dispose abandons it.
            // ownsAudioRoute stays false, so the mode is left alone.
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new IllegalStateException("Audio focus unavailable");
            }
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            ownsAudioRoute = true;
            // On API 31 and later, the first headset-type device in the offered list wins, and
            // otherwise the last built-in speaker seen. For example, a list of earpiece, speaker
            // and wired headset selects the wired headset. Below 31, the speakerphone is turned on
            // unless a wired or SCO headset is present.
            if (Build.VERSION.SDK_INT >= 31) {
                previousCommunicationDevice = audio.getCommunicationDevice();
                AudioDeviceInfo fallback = null;
                AudioDeviceInfo selected = null;
                for (AudioDeviceInfo candidate : audio.getAvailableCommunicationDevices()) {
                    int type = candidate.getType();
                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || type == AudioDeviceInfo.TYPE_USB_HEADSET) { selected = candidate; break; }
                    if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) fallback = candidate;
                }
                if (selected == null) selected = fallback;
                if (selected != null) routeApplied = audio.setCommunicationDevice(selected);
            } else {
                audio.setSpeakerphoneOn(!audio.isWiredHeadsetOn() && !audio.isBluetoothScoOn());
            }
            stage("rtc.audio_device_48k_software");
            // Mono capture and playout at 48 kHz with hardware echo cancelling and noise
            // suppression off. Every record or playout error callback goes through audioFailure,
            // which logs a specific stage and ends the call.
            device = JavaAudioDeviceModule.builder(callContext.getApplicationContext())
                    .setSampleRate(48000).setUseStereoInput(false).setUseStereoOutput(false)
                    .setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false)
                    .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override public void onWebRtcAudioRecordInitError(String message) { audioFailure("record_init"); }
                        @Override public void onWebRtcAudioRecordStartError(
                                JavaAudioDeviceModule.AudioRecordStartErrorCode code, String message) { audioFailure("record_start"); }
                        @Override public void onWebRtcAudioRecordError(String message) { audioFailure("record_runtime"); }
                    }).setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                        @Override public void onWebRtcAudioTrackInitError(String message) { audioFailure("playout_init"); }
                        @Override public void onWebRtcAudioTrackStartError(
                                JavaAudioDeviceModule.AudioTrackStartErrorCode code, String message) { audioFailure("playout_start"); }
                        @Override public void onWebRtcAudioTrackError(String message) { audioFailure("playout_runtime"); }
                    }).createAudioDeviceModule();
            // Close or an audio error can land while the previous step runs. These checks stop
            // setup early and leave whatever was already created for dispose to release.
            if (closed || failed.get()) return;
            stage("rtc.factory");
            factory = PeerConnectionFactory.builder().setAudioDeviceModule(device).createPeerConnectionFactory();
            if (closed || failed.get()) return;
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            if (iceConfig != null) for (int index = 0; index < iceConfig.length(); index++) {
                JSONObject item = iceConfig.optJSONObject(index); if (item == null) continue;
                List<String> urls = new ArrayList<>(); JSONArray array = item.optJSONArray("urls");
                if (array != null) for (int urlIndex = 0; urlIndex < array.length(); urlIndex++)
                    urls.add(array.optString(urlIndex)); else urls.add(item.optString("urls"));
                urls.removeIf(url -> !url.matches("(?:stun|stuns|turn|turns):[^\\s\\r\\n]{1,500}"));
                if (!urls.isEmpty()) servers.add(PeerConnection.IceServer.builder(urls)
                        .setUsername(item.optString("username"))
                        .setPassword(item.optString("credential")).createIceServer());
            }
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
            // Unified Plan matches the addTrack call and the onTrack callback used below.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            stage("rtc.peer");
            // Most observer callbacks arrive on WebRTC threads and are moved onto the RTC thread
            // with dispatch. The two connection-state callbacks instead call their handlers
            // directly on the callback thread.
            peer = factory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
                // Each new local candidate counts toward the diagnostic and gives finishAnswer
                // another chance to decide.
                @Override public void onIceCandidate(IceCandidate candidate) { dispatch(() -> { candidateCallbacks++; finishAnswer(false); }); }
                // The error code is read on the callback thread, and only the normalized value is
                // stored on the RTC thread.
                @Override public void onIceCandidateError(IceCandidateErrorEvent event) { int code = event.errorCode; dispatch(() -> iceErrorCode = code < 0 || code > 999 ? -1 : code); }
                @Override public void onAddStream(MediaStream stream) { dispatch(() -> { for (AudioTrack item : stream.audioTracks) item.setEnabled(true); }); }
                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { dispatch(() -> { if (receiver.track() instanceof AudioTrack) receiver.track().setEnabled(true); }); }
                @Override public void onTrack(RtpTransceiver transceiver) { dispatch(() -> { if (transceiver.getReceiver().track() instanceof AudioTrack) transceiver.getReceiver().track().setEnabled(true); }); }
                // Gathering progress is logged as a stage such as rtc.gather_gathering. Reaching
                // COMPLETE prompts another answer decision.
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { dispatch(() -> { stage("rtc.gather_" + state.name().toLowerCase(Locale.US)); if (state == PeerConnection.IceGatheringState.COMPLETE) finishAnswer(false); }); }
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { iceStateChanged(state); }
                @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { peerStateChanged(state); }
                @Override public void onRenegotiationNeeded() {}
                @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel channel) {}
            });
            if (peer == null) throw new IllegalStateException("Peer unavailable");
            if (closed || failed.get()) return;
            stage("rtc.audio_track");
            MediaConstraints constraints = new MediaConstraints();
            constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            source = factory.createAudioSource(constraints);
            track = factory.createAudioTrack("velvebex-audio", source);
            track.setEnabled(true);
            // The local track is sent in one stream named velvebex.
            peer.addTrack(track, Collections.singletonList("velvebex"));
            stage("rtc.remote_offer");
            // Chain of steps: set the remote offer, then create an answer, then set it as the
            // local description. Each success hops back onto the RTC thread, and any create or set
            // failure calls fail with media_failed.
            peer.setRemoteDescription(observer(() -> peer.createAnswer(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription description) {
                    dispatch(() -> peer.setLocalDescription(observer(() -> {
                        stage("rtc.local_answer");
                        localAnswerApplied = true;
                        // Once the local answer is applied, stats start after one second and
                        // repeat every five seconds. An eight-second timer forces a final decision
                        // through finishAnswer(true), and an immediate check is made as well.
                        statsTask = timer.scheduleWithFixedDelay(NativeIntercomRtc.this::requestStats, 1, 5, TimeUnit.SECONDS);
                        timer.schedule(() -> dispatch(() -> finishAnswer(true)), 8, TimeUnit.SECONDS);
                        finishAnswer(false);
                    }), description));
                }
                @Override public void onCreateFailure(String error) { fail(); }
                @Override public void onSetSuccess() {}
                @Override public void onSetFailure(String error) { fail(); }
            }, new MediaConstraints())), new SessionDescription(SessionDescription.Type.OFFER, offer));
        } catch (RuntimeException | LinkageError error) {
            // Initialization errors, including missing native libraries surfacing as LinkageError,
            // are logged with their cause and then reported once as media_failed.
            NativeIntercom.callFailure(context, "rtc.initialization_failed", error);
            fail();
        }
    }

    /**
     * Used only for set operations, so onCreateSuccess has nothing to do. On success the next step
     * is queued onto the RTC thread.
     */
    private SdpObserver observer(Runnable action) {
        return new SdpObserver() { @Override public void onCreateSuccess(SessionDescription description) {}
            @Override public void onSetSuccess() { dispatch(action); }
            @Override public void onCreateFailure(String error) { fail(); }
            @Override public void onSetFailure(String error) { fail(); } };
    }

    /**
     * Synchronized with close so an answer cannot be sent while close is flipping the closed flag.
     * After sentAnswer is set, later candidate or gathering callbacks return here without sending
     * anything more.
     */
    private synchronized void finishAnswer(boolean timerExpired) {
        if (closed || sentAnswer || failed.get()) return;
        PeerConnection current = peer; if (current == null) return;
        SessionDescription local = current.getLocalDescription();
        NativeIntercomIceAnswer.Summary summary = NativeIntercomIceAnswer.inspect(
                local == null ? null : local.description);
        // Builds a string like "<summary> candidateCallbacks=3 iceErrorCode=unknown", which is
        // used for the final snapshot and every later stats snapshot.
        localIceSummary = summary.diagnostic() + " candidateCallbacks="
                + candidateCallbacks + " iceErrorCode="
                + (iceErrorCode < 0 ? "unknown" : iceErrorCode);
        // The decision combines three inputs: whether an ANSWER local description is applied,
        // whether gathering is complete, and whether the eight-second timer fired. It also uses
        // the summary of the candidates in the local SDP.
        NativeIntercomIceAnswer.Decision decision = NativeIntercomIceAnswer.decide(
                localAnswerApplied && local != null && local.type == SessionDescription.Type.ANSWER,
                this.peer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE,
                timerExpired, summary);
        // WAIT leaves no snapshot, so only the final outcome is recorded.
        if (decision == NativeIntercomIceAnswer.Decision.WAIT) return;
        NativeIntercom.callMediaSnapshot(context, localIceSummary, false);
        // FAILED ends the call as media_network instead of sending an unusable answer.
        if (decision == NativeIntercomIceAnswer.Decision.FAILED) {
            stage("rtc.ice_answer_unavailable");
            fail("media_network");
            return;
        }
        sentAnswer = true;
        stage("rtc.answer_ready");
        listener.answer(local.description);
    }

    private void stage(String value) { NativeIntercom.callStage(context, value); }

    /**
     * Runs on the WebRTC callback thread. Each state is logged, and FAILED ends the call.
     */
    void iceStateChanged(PeerConnection.IceConnectionState state) {
        if (closed) return; iceState = state;
        stage("rtc.ice_" + state.name().toLowerCase(Locale.US));
        if (state == PeerConnection.IceConnectionState.FAILED) fail("media_network");
    }

    /**
     * CONNECTED is reported only the first time and only if the call has not already failed. A
     * failed peer state ends the call as media_network.
     */
    void peerStateChanged(PeerConnection.PeerConnectionState state) {
        if (closed) return; peerState = state;
        stage("rtc.pc_" + state.name().toLowerCase(Locale.US));
        if (state == PeerConnection.PeerConnectionState.CONNECTED && !failed.get()
                && readyReported.compareAndSet(false, true)) listener.connected();
        else if (state == PeerConnection.PeerConnectionState.FAILED) fail("media_network");
    }

    /**
     * Runs on the shared executor thread, like dispatched tasks. statsPending stops overlapping
     * requests, and a skipped tick does not count. Requests numbered 0 to 5 are sent, and when the
     * counter reaches 6 the repeating task is cancelled, so at most six snapshots are taken.
     */
    private void requestStats() {
        if (closed) {
            if (statsTask != null) statsTask.cancel(false);
            return;
        }
        PeerConnection current = peer;
        if (current == null || statsPending) return;
        int requests = statsRequests;
        if (requests >= 6) {
            if (statsTask != null) statsTask.cancel(false);
            return;
        }
        statsPending = true;
        statsRequests = requests + 1;
        try {
            current.getStats(report -> dispatch(() -> {
                statsPending = false;
                // A report that arrives after dispose has cleared or replaced peer is dropped.
                if (peer != current) return;
                try {
                    String snapshot = "pc=" + peerState.name().toLowerCase(Locale.US)
                            + " ice=" + iceState.name().toLowerCase(Locale.US)
                            + " " + localIceSummary
                            + " " + audioEnvironment()
                            + " " + NativeIntercomMediaDiagnostics.summarize(report);
                    NativeIntercom.callMediaSnapshot(context, snapshot, false);
                } catch (RuntimeException | LinkageError error) {
                    NativeIntercom.callFailure(context, "rtc.stats_unavailable", error);
                }
            }));
        } catch (RuntimeException | LinkageError error) {
            statsPending = false;
            NativeIntercom.callFailure(context, "rtc.stats_unavailable", error);
        }
    }

    /**
     * Returns text such as "mode=3 routeType=... routeApplied=true micMuted=false
     * voiceVolume=4/7". Any AudioManager exception collapses the whole string to
     * androidAudio=unavailable.
     */
    private String audioEnvironment() {
        try {
            AudioDeviceInfo route = Build.VERSION.SDK_INT >= 31
                    ? audio.getCommunicationDevice() : null;
            return "mode=" + audio.getMode()
                    + " routeType=" + (route == null ? "unknown" : route.getType())
                    + " routeApplied=" + (routeApplied == null ? "unknown" : routeApplied)
                    + " micMuted=" + audio.isMicrophoneMute()
                    + " voiceVolume=" + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                    + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        } catch (RuntimeException error) {
            return "androidAudio=unavailable";
        }
    }

    /**
     * Used for SDP, audio device and dispatched-task errors that have no more specific reason.
     */
    private void fail() { fail("media_failed"); }

    /**
     * Reports only the first reason, and nothing after close. The listener is called on whichever
     * thread failed first.
     */
    private void fail(String reason) {
        if (!closed && failed.compareAndSet(false, true)) {
            stage("rtc.media_failed"); listener.failed(reason);
        }
    }

    /**
     * Logs which audio operation broke, for example rtc.audio_record_start_failed, before the
     * generic failure.
     */
    private void audioFailure(String operation) {
        stage("rtc.audio_" + operation + "_failed"); fail();
    }

    /**
     * Checks closed both when a task is queued and when it runs, because close can happen in
     * between. A runtime or linkage error inside the task ends the call instead of killing the
     * thread.
     */
    private void dispatch(Runnable action) {
        if (closed) return;
        try {
            timer.execute(() -> {
                if (closed) return;
                try {
                    action.run();
                } catch (RuntimeException | LinkageError error) {
                    fail();
                }
            });
        } catch (RejectedExecutionException closedExecutor) {
            // The executor refused the task; it is dropped.
        }
    }

    /**
     * Does nothing if the track has not been created yet.
     */
    void mute(boolean muted) { dispatch(() -> { if (track != null) track.setEnabled(!muted); }); }

    /**
     * closed is set first so every queued task becomes a no-op. The microphone is muted right away
     * on the calling thread, and dispose runs on the RTC thread after tasks already queued there.
     */
    synchronized void close() {
        if (closed) return; closed = true;
        if (statsTask != null) statsTask.cancel(false);
        if (device != null) release("mute", () -> device.setMicrophoneMute(true));
        timer.execute(this::dispose);
    }

    /**
     * Releases in order: stats, peer (closed, then disposed), track, source, factory and audio
     * device, and finally audio focus, route and mode. Each step goes through release, so one
     * failing step does not stop the rest.
     */
    private void dispose() {
        if (statsTask != null) { statsTask.cancel(false); statsTask = null; }
        stage("rtc.disposing");
        if (peer != null) { release("peer_close", peer::close); release("peer", peer::dispose); peer = null; }
        if (track != null) { release("track", () -> { track.setEnabled(false); track.dispose(); }); track = null; }
        if (source != null) { release("source", source::dispose); source = null; }
        if (factory != null) { release("factory", factory::dispose); factory = null; }
        if (device != null) { release("device", device::release); device = null; }
        if (focus != null) {
            release("audio_focus", () -> audio.abandonAudioFocusRequest(focus));
            // Only a call that switched the mode restores the saved device or speaker state and
            // previousMode.
            if (ownsAudioRoute) {
                try {
                    if (Build.VERSION.SDK_INT >= 31) {
                        audio.clearCommunicationDevice();
                        if (previousCommunicationDevice != null) {
                            audio.setCommunicationDevice(previousCommunicationDevice);
                        }
                    } else audio.setSpeakerphoneOn(previousSpeaker);
                } catch (RuntimeException error) {
                    // Restoring the saved route is best effort.
                }
                release("audio_mode", () -> audio.setMode(previousMode));
                ownsAudioRoute = false;
            }
            focus = null;
        }
        stage("rtc.disposed");
    }

    /**
     * Turns a failure into a log entry named after the step, such as rtc.release_factory, and then
     * continues.
     */
    private void release(String stage, Runnable action) {
        try { action.run(); } catch (RuntimeException | LinkageError error) {
            NativeIntercom.callFailure(context, "rtc.release_" + stage, error);
        }
    }
}
