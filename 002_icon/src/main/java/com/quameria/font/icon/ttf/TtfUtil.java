/*
 * Static helpers for the TrueType code: big-endian reads and writes on byte arrays, four-byte
 * alignment, the table checksum, and finding a table's offset in an assembled font.
 */
package com.quameria.font.icon.ttf;

import java.nio.charset.StandardCharsets;
import java.util.List;

final class TtfUtil {

    private TtfUtil() {
    }

    static byte[] concatAligned(List<byte[]> bodies) {
        FontBuffer out = new FontBuffer();
        for (byte[] body : bodies) {
            out.bytes(body);
            out.pad4();
        }
        return out.bytes();
    }

    static int align4(int length) {
        // Adds three and clears the two low bits, which rounds up to a multiple of four: 5 gives
        // 8, and 8 stays 8.
        return (length + 3) & ~3;
    }

    /**
     * Returns the largest power of two not above value, e.g. 8 for 10; anything below 2, zero
     * included, gives 1.
     */
    static int highestPowerOfTwo(int value) {
        int result = 1;
        while ((result * 2) <= value) {
            result *= 2;
        }
        return result;
    }

    static long checksum(byte[] bytes) {
        long sum = 0;
        // Sums big-endian 32-bit words modulo 2^32 and zero-fills a short last word, so the bytes
        // 01 02 03 count as 0x01020300.
        for (int i = 0; i < align4(bytes.length); i += 4) {
            long value = 0;
            for (int j = 0; j < 4; j++) {
                int index = i + j;
                value = (value << 8) + (index < bytes.length ? (bytes[index] & 0xff) : 0);
            }
            sum = (sum + value) & 0xffffffffL;
        }
        return sum;
    }

    static int tableOffset(byte[] font, String tag) {
        // The table count sits at offset 4, and the 16-byte directory records follow the 12-byte
        // header, each holding its table offset 8 bytes in; returns -1 when no tag matches.
        int tableCount = readUInt16(font, 4);
        for (int i = 0; i < tableCount; i++) {
            int index = 12 + i * 16;
            String current = new String(font, index, 4, StandardCharsets.US_ASCII);
            if (current.equals(tag)) {
                return readUInt32(font, index + 8);
            }
        }
        return -1;
    }

    static int readUInt16(byte[] bytes, int index) {
        return ((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff);
    }

    static short readInt16(byte[] bytes, int index) {
        return (short) readUInt16(bytes, index);
    }

    /**
     * Values of 2^31 or more come back negative; readUInt32Long widens them as unsigned.
     */
    static int readUInt32(byte[] bytes, int index) {
        return ((bytes[index] & 0xff) << 24)
                | ((bytes[index + 1] & 0xff) << 16)
                | ((bytes[index + 2] & 0xff) << 8)
                | (bytes[index + 3] & 0xff);
    }

    static long readUInt32Long(byte[] bytes, int index) {
        return readUInt32(bytes, index) & 0xffffffffL;
    }

    static String readTag(byte[] bytes, int index) {
        return new String(bytes, index, 4, StandardCharsets.US_ASCII);
    }

    static void writeUInt32(byte[] bytes, int index, long value) {
        bytes[index] = (byte) (value >>> 24 & 0xff);
        bytes[index + 1] = (byte) (value >>> 16 & 0xff);
        bytes[index + 2] = (byte) (value >>> 8 & 0xff);
        bytes[index + 3] = (byte) (value & 0xff);
    }
}
