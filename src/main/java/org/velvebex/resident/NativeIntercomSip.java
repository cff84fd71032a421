/*
 * Parses raw SIP text into messages, builds SIP responses that echo a request's dialog headers,
 * and computes Digest authorization headers for challenges. Parsing, response building and
 * authentication all pass values through clean, so no value containing CR or LF reaches an output
 * line. A Digest answers one challenge and keeps a nonce counter that grows with each
 * authorization it produces.
 */
package org.velvebex.resident;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeIntercomSip {
  private static final SecureRandom random = new SecureRandom();

  /**
   * Twelve random bytes become 24 hex characters; the result also serves as the default client
   * nonce.
   */
  static String token() {
    byte[] value = new byte[12];
    random.nextBytes(value);
    return hex(value);
  }

  /**
   * Returns the value unchanged. It rejects null, values over 8192 characters, and values
   * containing CR or LF, because any of these could start a new header line.
   */
  static String clean(String value) {
    if (value == null || value.length() > 8192 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
      throw new IllegalArgumentException("Invalid SIP header");
    return value;
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than "ffffffff".
    for (byte item : bytes) out.append(String.format(Locale.US, "%02x", item & 0xff));
    return out.toString();
  }

  static String hash(String algorithm, String value) {
    try {
      return hex(MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ignored) {
      throw new IllegalArgumentException("Unsupported digest");
    }
  }

  static String address(String value) {
    String header = clean(value), uri;
    // "Bob <sip:bob@x>;tag=1" yields sip:bob@x from inside the brackets. Without brackets,
    // "sip:bob@x;tag=1" yields the text before the first ';'.
    int begin = header.indexOf('<'), end = header.indexOf('>');
    if (begin >= 0 && end > begin) uri = header.substring(begin + 1, end);
    else uri = header.split(";", 2)[0];
    if (!uri.matches("sips?:[^ <>\\r\\n]{1,1000}"))
      throw new IllegalArgumentException("Invalid SIP address");
    return uri;
  }

  static String tagged(String header, String tag) {
    // A header that already has a tag parameter, in any case, is returned as is without cleaning.
    return header.matches("(?is).*;\\s*tag\\s*=.*") ? header : clean(header) + ";tag=" + tag;
  }

  /**
   * Via, From, To, Call-ID and CSeq are copied from the request. The To tag is added only when
   * toTag is non-null.
   */
  static String response(Message request, int code, String reason, String toTag, String body,
      String contact) {
    StringBuilder out = new StringBuilder("SIP/2.0 ").append(code).append(' ')
        .append(clean(reason)).append("\r\n");
    for (String via : request.values("via")) out.append("Via: ").append(via).append("\r\n");
    out.append("From: ").append(request.header("from")).append("\r\nTo: ")
        .append(toTag == null ? request.header("to") : tagged(request.header("to"), toTag));
    out.append("\r\nCall-ID: ").append(request.header("call-id")).append("\r\nCSeq: ")
        .append(request.header("cseq"));
    if (contact != null) out.append("\r\nContact: ").append(clean(contact));
    out.append("\r\nUser-Agent: VelveBexNative/2.0\r\nAllow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n");
    // Content-Type is written only for a non-empty body. A null body is sent as empty, with length
    // 0.
    if (body != null && !body.isEmpty()) out.append("Content-Type: application/sdp\r\n");
    if (body == null) body = "";
    // The length counts UTF-8 bytes: a body "é" is one character but gives Content-Length 2.
    out.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
        .append("\r\n\r\n").append(body);
    return out.toString();
  }

  /**
   * Header names are lowercased and compact forms are expanded. Repeated headers keep every value
   * in arrival order.
   */
  static final class Message {
    final String start, body;
    final Map<String, List<String>> headers = new LinkedHashMap<>();

    Message(String raw) {
      if (raw == null || raw.length() > 131072)
        throw new IllegalArgumentException("SIP message too large");
      int end = raw.indexOf("\r\n\r\n");
      // Headers end at the first blank line; a message without one is rejected.
      if (end < 0) throw new IllegalArgumentException("Invalid SIP message");
      String[] lines = raw.substring(0, end).split("\r\n");
      // A message needs a start line and at least one header, with at most 100 lines in total.
      if (lines.length < 2 || lines.length > 100)
        throw new IllegalArgumentException("Invalid SIP headers");
      start = clean(lines[0]);
      for (int i = 1; i < lines.length; i++) {
        int split = lines[i].indexOf(':');
        // Folded continuation lines and empty header names are rejected.
        if (split <= 0 || lines[i].startsWith(" ") || lines[i].startsWith("\t"))
          throw new IllegalArgumentException("Invalid SIP header");
        String key = lines[i].substring(0, split).trim().toLowerCase(Locale.US);
        if (!key.matches("[a-z0-9-]+"))
          throw new IllegalArgumentException("Invalid SIP header name");
        // Expand compact header forms to their full names
        key = switch (key) {
          case "i" -> "call-id";
          case "m" -> "contact";
          case "l" -> "content-length";
          case "f" -> "from";
          case "t" -> "to";
          case "v" -> "via";
          case "c" -> "content-type";
          default -> key;
        };
        headers.computeIfAbsent(key, ignored -> new ArrayList<>())
            .add(clean(lines[i].substring(split + 1).trim()));
      }
      body = raw.substring(end + 4);
      String length = header("content-length");
      // Content-Length is optional. When present, it must be one to six digits and equal the
      // body's UTF-8 byte count.
      if (!length.isEmpty() && (!length.matches("[0-9]{1,6}")
          || Integer.parseInt(length) != body.getBytes(StandardCharsets.UTF_8).length))
        throw new IllegalArgumentException("Invalid SIP body length");
    }

    String header(String name) {
      List<String> values = headers.get(name.toLowerCase(Locale.US));
      // A missing header yields "" rather than null.
      return values == null || values.isEmpty() ? "" : values.get(0);
    }

    List<String> values(String name) {
      List<String> values = headers.get(name.toLowerCase(Locale.US));
      // A present header returns the stored list itself, so changes to it alter the message. An
      // absent header returns a new empty list.
      return values == null ? new ArrayList<>() : values;
    }

    int status() {
      // "SIP/2.0 486 Busy Here" gives 486; requests and unparseable codes give 0.
      if (!start.startsWith("SIP/2.0 ")) return 0;
      try {
        return Integer.parseInt(start.split(" ")[1]);
      } catch (RuntimeException ignored) {
        return 0;
      }
    }

    String method() {
      // For a response, the method comes from CSeq: "101 INVITE" gives INVITE.
      String value = status() > 0 ? header("cseq").replaceFirst("^[0-9]+\\s+", "")
          : start.split(" ")[0];
      return value.toUpperCase(Locale.US);
    }

    String uri() {
      String[] parts = start.split(" ");
      // Only a three-part request line has a request URI; responses give "".
      return status() == 0 && parts.length == 3 ? clean(parts[1]) : "";
    }

    int cseq() {
      try {
        // A missing CSeq makes parseInt("") throw, so the result is -1.
        return Integer.parseInt(header("cseq").split(" ")[0]);
      } catch (RuntimeException ignored) {
        return -1;
      }
    }
  }

  static final class Digest {
    final boolean proxy;
    final Map<String, String> fields = new LinkedHashMap<>();
    /**
     * nonceCount grows with each authorization, so the first header carries nc=00000001.
     */
    int nonceCount;

    Digest(String header, boolean proxy) {
      this.proxy = proxy;
      if (!header.regionMatches(true, 0, "Digest ", 0, 7))
        throw new IllegalArgumentException("Unsupported SIP authentication");
      // Parameters may be quoted or bare up to a comma or whitespace. Keys are lowercased, and a
      // later duplicate overwrites an earlier one.
      Matcher matcher = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))")
          .matcher(header.substring(7));
      while (matcher.find())
        fields.put(matcher.group(1).toLowerCase(Locale.US), clean(matcher.group(2) == null
            ? matcher.group(3) : matcher.group(2)));
      if (!fields.containsKey("realm") || !fields.containsKey("nonce"))
        throw new IllegalArgumentException("Invalid SIP authentication");
    }

    String authorization(String user, String password, String method, String uri) {
      return authorization(user, password, method, uri, token());
    }

    String authorization(String user, String password, String method, String uri, String cnonce) {
      // Without an algorithm field, MD5 is used; names other than MD5 and SHA-256, such as
      // MD5-sess, are rejected.
      String algorithm = fields.getOrDefault("algorithm", "MD5").toUpperCase(Locale.US);
      if (!algorithm.equals("MD5") && !algorithm.equals("SHA-256"))
        throw new IllegalArgumentException("Unsupported SIP authentication algorithm");
      String qop = fields.get("qop"), usedQop = "";
      if (qop != null) {
        // "auth,auth-int" selects auth, while "auth-int" alone is rejected. Without qop, the
        // response omits nc and cnonce.
        for (String item : qop.split(","))
          if ("auth".equals(item.trim())) usedQop = "auth";
        if (usedQop.isEmpty())
          throw new IllegalArgumentException("Unsupported SIP quality of protection");
      }
      String nc = String.format(Locale.US, "%08x", ++nonceCount);
      // Digest response: H(H(user:realm:password):nonce[:nc:cnonce:qop]:H(method:uri))
      String first = hash(algorithm, user + ":" + fields.get("realm") + ":" + password);
      String second = hash(algorithm, method + ":" + uri);
      String response = hash(algorithm, first + ":" + fields.get("nonce") + ":"
          + (usedQop.isEmpty() ? "" : nc + ":" + cnonce + ":" + usedQop + ":") + second);
      String out = "Digest username=\"" + quote(user) + "\", realm=\"" + quote(fields.get("realm"))
          + "\", nonce=\"" + quote(fields.get("nonce")) + "\", uri=\"" + quote(uri)
          + "\", response=\"" + response + "\", algorithm=" + algorithm;
      if (!usedQop.isEmpty()) out += ", qop=" + usedQop + ", nc=" + nc + ", cnonce=\"" + cnonce + "\"";
      if (fields.containsKey("opaque")) out += ", opaque=\"" + quote(fields.get("opaque")) + "\"";
      return out;
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     */
    private static String quote(String value) {
      return clean(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
  }
}
