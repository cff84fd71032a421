/*
 * Turns an SDP answer into counts of its candidate lines and decides from them whether media setup
 * can go on. inspect walks the lines in order, tracks whether the current m= section is an active
 * audio section, and classifies each candidate by transport, address kind and port. Only exact
 * audio-RTP UDP candidates with a usable literal address count toward usableAudio. decide then
 * uses that count, together with the caller's description and failure flags, to choose READY,
 * FAILED or WAIT.
 */
package org.velvebex.resident;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

final class NativeIntercomIceAnswer {
  enum Decision { WAIT, READY, FAILED }

  static final class Summary {
    int lines;
    int usableAudio;
    int udp;
    int tcp;
    int zeroPort;
    int ipv4;
    int ipv6;
    int mdns;

    String diagnostic() {
      return "candidateLines=" + lines +
          " audioRtpCandidates=" + usableAudio +
          " udp=" + udp +
          " tcp=" + tcp +
          " zeroPort=" + zeroPort +
          " ipv4=" + ipv4 +
          " ipv6=" + ipv6 +
          " mdns=" + mdns;
    }
  }

  static Decision decide(boolean localDescriptionReady, boolean remoteDescriptionReady,
      boolean connectionFailed, Summary summary) {
    // READY is tested before failure, so a reported failure does not override an answer that is
    // already usable.
    if (localDescriptionReady && remoteDescriptionReady && summary.usableAudio > 0) return Decision.READY;
    if (connectionFailed) return Decision.FAILED;
    return Decision.WAIT;
  }

  static Summary inspect(String answerSdp) {
    final Summary summary = new Summary();
    // A null answer, or one longer than 131072 characters, yields an all-zero summary, which
    // decide treats as not ready.
    if (answerSdp == null || answerSdp.length() > 131072) return summary;
    boolean audioSection = false;
    for (String line : answerSdp.split("\\r?\\n")) {
      if (line.startsWith("m=")) {
        final String[] parts = line.split(" +");
        // A section counts as audio only with at least four fields, "m=audio" first and a port
        // other than "0"; for example "m=audio 0 ..." is a rejected section.
        audioSection = parts.length >= 4 && "m=audio".equals(parts[0]) && !"0".equals(parts[1]);
        continue;
      }
      if (!line.startsWith("a=candidate:")) continue;
      // At most 128 candidate lines are counted; the rest of the answer is not read.
      if (summary.lines >= 128) break;
      summary.lines++;
      // Only counts are recorded; raw addresses are not kept.
      final String[] parts = line.substring(2).trim().split(" +");
      // Short or overlong lines still add to lines but to no other count.
      if (parts.length < 8 || line.length() > 2048) continue;
      final boolean udp = "udp".equalsIgnoreCase(parts[2]);
      if (udp) summary.udp++;
      else if ("tcp".equalsIgnoreCase(parts[2])) summary.tcp++;
      final String address = parts[4];
      // mDNS names are checked first; addresses with a colon count as IPv6, plain digits and dots
      // as IPv4, and any other hostname adds to none of these.
      if (address.toLowerCase(Locale.US).endsWith(".local")) summary.mdns++;
      else if (address.indexOf(':') >= 0) summary.ipv6++;
      else if (address.matches("[0-9.]+")) summary.ipv4++;
      final int port;
      // A non-numeric port skips the remaining checks for that line.
      try { port = Integer.parseInt(parts[5]); }
      catch (NumberFormatException ignored) { continue; }
      if (port == 0) summary.zeroPort++;
      final boolean knownType = "host".equals(parts[7]) || "srflx".equals(parts[7])
          || "prflx".equals(parts[7]) || "relay".equals(parts[7]);
      // Count only the exact audio-RTP component for a positive literal UDP
      // endpoint. Odd RTCP components and port-discard candidates cannot carry
      // usable media and must not satisfy the ICE gate.
      if (audioSection && udp && "1".equals(parts[1]) && port > 0 && port <= 65535
          && "typ".equals(parts[6]) && knownType && numericUsableAddress(address)) {
        summary.usableAudio++;
      }
    }
    return summary;
  }

  private static boolean numericUsableAddress(String address) {
    // Anything longer than 45 characters is rejected before parsing.
    if (address.length() > 45) return false;
    if (address.indexOf(':') >= 0) {
      if (!address.matches("[0-9A-Fa-f:.]+")) return false;
    } else {
      // The -1 limit keeps empty fields, so "1.2.3." splits into four parts with one empty and
      // fails the octet check.
      final String[] octets = address.split("\\.", -1);
      if (octets.length != 4) return false;
      for (String octet : octets) {
        if (!octet.matches("[0-9]{1,3}") || Integer.parseInt(octet) > 255) return false;
      }
    }
    try {
      // The checks above restrict input to literal forms, so getByName parses the text rather than
      // resolving a host name.
      final InetAddress value = InetAddress.getByName(address);
      // Wildcard, loopback, multicast and link-local addresses cannot carry media between peers,
      // so they are refused.
      return !value.isAnyLocalAddress() && !value.isLoopbackAddress()
          && !value.isMulticastAddress() && !value.isLinkLocalAddress();
    } catch (UnknownHostException ignored) {
      return false;
    }
  }
}
