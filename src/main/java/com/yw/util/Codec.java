/*
 * Fills AbstractEncoder's hooks with Base64 sizes; encodeAtom maps one to three bytes, as length
 * says, to four characters from CHARS.
 */
package com.yw.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 encoder: 3-byte atoms of 4 characters, 57-byte lines (76 characters), "=" padding on a
 * short last atom.
 */
public class Codec extends AbstractEncoder {
    private static final char[] CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    @Override
    protected int getBytesPerAtom() {
        return 3;
    }

    @Override
    protected int getBytesPerLine() {
        return 57;
    }

    @Override
    protected void encodeAtom(OutputStream stream, byte[] buf, int offset, int length) throws IOException {
        // The 0xff masks stop a negative byte from sign-extending into the other bytes' bits. One
        // byte 0xFF gives bits 0xFF0000 and indexes 63 and 48, so the output is /w==.
        int bits = (buf[offset] & 0xff) << 16;
        if (length > 1) {
            bits |= (buf[offset + 1] & 0xff) << 8;
        }
        if (length > 2) {
            bits |= buf[offset + 2] & 0xff;
        }
        stream.write(CHARS[(bits >> 18) & 0x3f]);
        stream.write(CHARS[(bits >> 12) & 0x3f]);
        stream.write(length > 1 ? CHARS[(bits >> 6) & 0x3f] : '=');
        stream.write(length > 2 ? CHARS[bits & 0x3f] : '=');
    }
}
