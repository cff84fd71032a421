// Part of the replacement server (see ReplacementServer): a small MP4 writer for the camera media
// it serves, written as it is read. Live streams are fragmented MP4 (a moov with mvex, then one
// moof + mdat per frame), archive segments and clips are plain MP4 with the moov in front. The
// one video track is H.264 with a valid sample description (SPS, PPS); frames carry no picture.
package org.velvebex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Mp4 {
    static final int WIDTH = 320, HEIGHT = 240, FPS = 5, TIMESCALE = 90_000, FRAME = TIMESCALE / FPS;

    private Mp4() {}

    /** The start of a live stream: ftyp and a moov whose mvex announces fragments, no duration. */
    static byte[] liveHeader() {
        return join(ftyp(), moov(0, null, null, 0, true));
    }

    /** One fragment of a live stream: the frame with this number (a key frame every second). */
    static byte[] fragment(long number) {
        byte[] sample = sample(number);
        boolean key = number % FPS == 0;
        byte[] moof = moof(number, sample.length, key, 0);
        return join(moof(number, sample.length, key, moof.length + 8), box("mdat", sample));
    }

    /** A plain MP4 of frames first … first + count - 1, its first frame a key frame. */
    static byte[] file(long first, int count) {
        byte[][] samples = new byte[count][];
        int total = 0;
        for (int index = 0; index < count; index++) total += (samples[index] = sample(first + index)).length;
        ByteArrayOutputStream keys = new ByteArrayOutputStream(), sizes = new ByteArrayOutputStream();
        int keyCount = 0;
        for (int index = 0; index < count; index++) {
            if (index == 0 || (first + index) % FPS == 0) { write(keys, i32(index + 1)); keyCount++; }
            write(sizes, i32(samples[index].length));
        }
        byte[] ftyp = ftyp();
        byte[] sized = moov(count, join(i32(keyCount), keys.toByteArray()), sizes.toByteArray(), 0, false);
        byte[] moov = moov(count, join(i32(keyCount), keys.toByteArray()), sizes.toByteArray(), ftyp.length + sized.length + 8, false);
        ByteArrayOutputStream mdat = new ByteArrayOutputStream(total);
        for (byte[] sample : samples) write(mdat, sample);
        return join(ftyp, moov, box("mdat", mdat.toByteArray()));
    }

    /** A length-prefixed slice NAL unit: IDR on key frames; its payload is only the frame number. */
    private static byte[] sample(long number) {
        return join(i32(9), new byte[] {(byte) (number % FPS == 0 ? 0x65 : 0x41)}, ByteBuffer.allocate(8).putLong(number).array());
    }

    private static byte[] ftyp() {
        return box("ftyp", ascii("isom"), i32(0x200), ascii("isom"), ascii("iso6"), ascii("avc1"), ascii("mp41"));
    }

    /** A moov; live ones have empty sample tables, no durations and an mvex. */
    private static byte[] moov(int count, byte[] keys, byte[] sizes, int chunkOffset, boolean live) {
        long frames = (long) count * FRAME;
        byte[] matrix = join(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0), i32(0x40000000));
        byte[] mvhd = full("mvhd", 0, i32(0), i32(0), i32(TIMESCALE), i32((int) frames), i32(0x10000), i16(0x100),
                new byte[10], matrix, new byte[24], i32(2));
        byte[] tkhd = full("tkhd", 3, i32(0), i32(0), i32(1), i32(0), i32((int) frames), new byte[8], i16(0), i16(0),
                i16(0), i16(0), matrix, i32(WIDTH << 16), i32(HEIGHT << 16));
        byte[] mdhd = full("mdhd", 0, i32(0), i32(0), i32(TIMESCALE), i32((int) frames), i16(0x55c4), i16(0));
        byte[] hdlr = full("hdlr", 0, i32(0), ascii("vide"), new byte[12], ascii("Video\0"));
        byte[] avcC = box("avcC", new byte[] {1, 66, (byte) 0xc0, 30, (byte) 0xff, (byte) 0xe1}, i16(SPS.length), SPS,
                new byte[] {1}, i16(PPS.length), PPS);
        byte[] avc1 = box("avc1", new byte[6], i16(1), new byte[16], i16(WIDTH), i16(HEIGHT), i32(0x480000), i32(0x480000),
                i32(0), i16(1), new byte[32], i16(0x18), i16(0xffff), avcC);
        byte[] stbl = box("stbl", full("stsd", 0, i32(1), avc1),
                live ? full("stts", 0, i32(0)) : full("stts", 0, i32(1), i32(count), i32(FRAME)),
                live ? new byte[0] : full("stss", 0, keys),
                live ? full("stsc", 0, i32(0)) : full("stsc", 0, i32(1), i32(1), i32(count), i32(1)),
                full("stsz", 0, i32(0), i32(count), live ? new byte[0] : sizes),
                live ? full("stco", 0, i32(0)) : full("stco", 0, i32(1), i32(chunkOffset)));
        byte[] minf = box("minf", full("vmhd", 1, new byte[8]), box("dinf", full("dref", 0, i32(1), full("url ", 1))), stbl);
        byte[] trak = box("trak", tkhd, box("mdia", mdhd, hdlr, minf));
        return box("moov", mvhd, trak, live ? box("mvex", full("trex", 0, i32(1), i32(1), i32(0), i32(0), i32(0))) : new byte[0]);
    }

    private static byte[] moof(long number, int size, boolean key, int dataOffset) {
        // tfhd: default-base-is-moof; trun: data offset, and each sample's duration, size and flags.
        byte[] traf = box("traf", full("tfhd", 0x20000, i32(1)),
                full("tfdt", 0x1000000, ByteBuffer.allocate(8).putLong(number * FRAME).array()),
                full("trun", 0x701, i32(1), i32(dataOffset), i32(FRAME), i32(size), i32(key ? 0x02000000 : 0x01010000)));
        return box("moof", full("mfhd", 0, i32((int) number + 1)), traf);
    }

    /** Baseline profile, level 3.0, WIDTH x HEIGHT, frame only, no VUI. */
    private static final byte[] SPS = nal(0x67, "01000010" + "11000000" + "00011110" + ue(0) + ue(0) + ue(2) + ue(1) + "0"
            + ue(WIDTH / 16 - 1) + ue(HEIGHT / 16 - 1) + "1" + "1" + "0" + "0");
    private static final byte[] PPS = nal(0x68, ue(0) + ue(0) + "0" + "0" + ue(0) + ue(0) + ue(0) + "0" + "00" + ue(0) + ue(0)
            + ue(0) + "1" + "0" + "0");

    /** Exp-Golomb code of value, as bits. */
    private static String ue(int value) {
        String bits = Integer.toBinaryString(value + 1);
        return "0".repeat(bits.length() - 1) + bits;
    }

    /** A NAL unit: its header byte, then the bits with the RBSP stop bit, padded to a byte. */
    private static byte[] nal(int header, String bits) {
        bits += "1";
        bits += "0".repeat((8 - bits.length() % 8) % 8);
        byte[] out = new byte[bits.length() / 8 + 1];
        out[0] = (byte) header;
        for (int index = 0; index < bits.length(); index++) if (bits.charAt(index) == '1') out[1 + index / 8] |= 0x80 >> (index % 8);
        return out;
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = join(parts);
        return join(i32(body.length + 8), ascii(type), body);
    }

    /** A full box: versionAndFlags holds the version in its top byte, the flags below. */
    private static byte[] full(String type, int versionAndFlags, byte[]... parts) {
        return box(type, i32(versionAndFlags), join(parts));
    }

    private static byte[] i32(int value) { return ByteBuffer.allocate(4).putInt(value).array(); }

    private static byte[] i16(int value) { return ByteBuffer.allocate(2).putShort((short) value).array(); }

    private static byte[] ascii(String text) { return text.getBytes(StandardCharsets.ISO_8859_1); }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) write(out, part);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) { out.write(bytes, 0, bytes.length); }
}
