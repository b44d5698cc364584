/*
 * Collects bytes in memory and writes integers big-endian, as TrueType expects; the font code
 * fills one buffer per table or per font and then copies the bytes out.
 */
package com.quameria.font.icon.ttf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class FontBuffer {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void u8(int value) {
        out.write(value & 0xff);
    }

    /**
     * Masking in u16 keeps the low 16 bits, so negatives come out in two's complement: -1 becomes
     * 0xFFFF.
     */
    void i16(int value) {
        u16(value);
    }

    void u16(int value) {
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }

    void u32(long value) {
        out.write((int) (value >>> 24 & 0xff));
        out.write((int) (value >>> 16 & 0xff));
        out.write((int) (value >>> 8 & 0xff));
        out.write((int) (value & 0xff));
    }

    void u64(long value) {
        u32(value >>> 32);
        u32(value);
    }

    void tag(String tag) {
        byte[] bytes = tag.getBytes(StandardCharsets.US_ASCII);
        // Always writes exactly four bytes: longer tags are cut and shorter ones are padded with
        // spaces, so "OS2" becomes "OS2 ".
        for (int i = 0; i < 4; i++) {
            u8(i < bytes.length ? bytes[i] : ' ');
        }
    }

    void bytes(byte[] bytes) {
        out.writeBytes(bytes);
    }

    void pad4() {
        while ((out.size() % 4) != 0) {
            u8(0);
        }
    }

    int length() {
        return out.size();
    }

    byte[] bytes() {
        return out.toByteArray();
    }
}
