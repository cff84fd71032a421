/*
 * Condenses a WebRTC stats report into one line of key=value text for diagnostics. It sums audio
 * packets, bytes and energy sent and received, and keeps the peak audio level on each side. It
 * also collects codec MIME types, DTLS states and the selected candidate pair by following ids
 * from one stats entry to another within the same map. Every string taken from the report passes
 * through known, so any value outside its allowlist is printed as "unknown".
 */
package org.velvebex.resident;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

final class NativeIntercomMediaDiagnostics {
  /**
   * This cap is just below the largest long value, so the cast in integer() keeps the sum within
   * range.
   */
  private static final double LIMIT = 9_000_000_000_000_000d;

  private NativeIntercomMediaDiagnostics() {}

  static String summarize(RTCStatsReport report) {
    final Counter txPackets = new Counter(), txBytes = new Counter();
    final Counter rxPackets = new Counter(), rxBytes = new Counter();
    final Counter txEnergy = new Counter(), rxEnergy = new Counter();
    final Counter txLevel = new Counter(), rxLevel = new Counter();
    final Set<String> codecs = new LinkedHashSet<>();
    final Set<String> dtls = new LinkedHashSet<>();
    final Set<String> pairs = new LinkedHashSet<>();

    final Map<String, RTCStats> stats = report.getStatsMap();
    int entries = 0;
    for (RTCStats entry : stats.values()) {
      // At most 256 entries are examined.
      if (++entries > 256) break;
      final Map<String, Object> members = entry.getMembers();
      final String type = entry.getType();
      // An entry is audio if either "kind" or "mediaType" is "audio".
      final boolean audio = "audio".equals(members.get("kind")) || "audio".equals(members.get("mediaType"));
      if (audio && "outbound-rtp".equals(type)) {
        txPackets.add(members.get("packetsSent"));
        txBytes.add(members.get("bytesSent"));
        addCodec(stats, members, codecs);
      } else if (audio && "inbound-rtp".equals(type)) {
        rxPackets.add(members.get("packetsReceived"));
        rxBytes.add(members.get("bytesReceived"));
        rxEnergy.add(members.get("totalAudioEnergy"));
        // The level is a snapshot, so the largest value is kept instead of a sum.
        rxLevel.maximum(members.get("audioLevel"));
        addCodec(stats, members, codecs);
      } else if (audio && "media-source".equals(type)) {
        txEnergy.add(members.get("totalAudioEnergy"));
        txLevel.maximum(members.get("audioLevel"));
      } else if ("transport".equals(type)) {
        dtls.add(known(members.get("dtlsState"), "new", "connecting", "connected", "closed", "failed"));
        final Object selectedId = members.get("selectedCandidatePairId");
        // The transport only holds the id of the selected pair, so the pair is looked up in the
        // same map and must have type "candidate-pair".
        final RTCStats pair = selectedId instanceof String ? stats.get(selectedId) : null;
        if (pair != null && "candidate-pair".equals(pair.getType())) {
          final Map<String, Object> pairMembers = pair.getMembers();
          // Produces text such as "succeeded:host>relay", meaning pair state, then the local
          // candidate type, then the remote one.
          pairs.add(known(pairMembers.get("state"), "frozen", "waiting", "in-progress", "failed", "succeeded", "cancelled")
              + ":" + candidateType(stats, pairMembers.get("localCandidateId"))
              + ">" + candidateType(stats, pairMembers.get("remoteCandidateId")));
        }
      }
    }
    return "txPackets=" + txPackets.integer() + " txBytes=" + txBytes.integer()
        + " rxPackets=" + rxPackets.integer() + " rxBytes=" + rxBytes.integer()
        + " txEnergy=" + txEnergy.decimal() + " rxEnergy=" + rxEnergy.decimal()
        + " txLevel=" + txLevel.decimal() + " rxLevel=" + rxLevel.decimal()
        + " codec=" + joined(codecs) + " dtls=" + joined(dtls) + " pair=" + joined(pairs);
  }

  /**
   * The codec is reached through the media entry's codecId, and the entry found must have type
   * "codec".
   */
  private static void addCodec(Map<String, RTCStats> stats, Map<String, Object> media, Set<String> codecs) {
    final Object id = media.get("codecId");
    final RTCStats codec = id instanceof String ? stats.get(id) : null;
    if (codec == null || !"codec".equals(codec.getType())) return;
    final Object mime = codec.getMembers().get("mimeType");
    // The MIME type is lowercased first, so "audio/OPUS" is recorded as "audio/opus"; an unlisted
    // type is recorded as "unknown".
    if (mime instanceof String) codecs.add(known(((String) mime).toLowerCase(Locale.US),
        "audio/pcmu", "audio/pcma", "audio/opus", "audio/g722", "audio/cn", "audio/telephone-event"));
  }

  private static String candidateType(Map<String, RTCStats> stats, Object id) {
    final RTCStats candidate = id instanceof String ? stats.get(id) : null;
    if (candidate == null
        || (!"local-candidate".equals(candidate.getType()) && !"remote-candidate".equals(candidate.getType()))) {
      return "unknown";
    }
    return known(candidate.getMembers().get("candidateType"), "host", "srflx", "prflx", "relay");
  }

  /**
   * Matching is exact; a non-String or null value never equals an allowed item.
   */
  static String known(Object value, String... allowed) {
    for (String item : allowed) if (item.equals(value)) return item;
    return "unknown";
  }

  /**
   * Values come out in insertion order, and only the first three are shown; an empty set prints
   * "unknown".
   */
  private static String joined(Set<String> values) {
    if (values.isEmpty()) return "unknown";
    final StringBuilder out = new StringBuilder();
    int count = 0;
    for (String value : values) {
      if (++count > 3) break;
      if (out.length() > 0) out.append(',');
      out.append(value);
    }
    return out.toString();
  }

  /**
   * present separates "no data" from a real zero, so an entry that was never filled prints
   * "unknown" rather than 0.
   */
  private static final class Counter {
    double value;
    boolean present;

    private Double number(Object raw) {
      if (!(raw instanceof Number)) return null;
      final double number = ((Number) raw).doubleValue();
      // A value is rejected if it is not a Number, is NaN or infinite, is negative, or is above
      // LIMIT.
      return Double.isFinite(number) && number >= 0 && number <= LIMIT ? number : null;
    }

    void add(Object raw) {
      final Double number = number(raw);
      if (number == null) return;
      present = true;
      // The sum saturates at LIMIT; for example, packetsSent of 100 and 50 give 150.
      value = Math.min(LIMIT, value + number);
    }

    void maximum(Object raw) {
      final Double number = number(raw);
      // Levels above 1 are discarded, since an audio level runs from 0 to 1.
      if (number == null || number > 1) return;
      present = true;
      value = Math.max(value, number);
    }

    /**
     * The cast drops any fractional part.
     */
    String integer() { return present ? Long.toString((long) value) : "unknown"; }
    /**
     * Four decimal places are printed; for example, 0.5 is printed as "0.5000".
     */
    String decimal() { return present ? String.format(Locale.US, "%.4f", value) : "unknown"; }
  }
}
