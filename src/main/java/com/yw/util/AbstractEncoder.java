/*
 * Turns bytes into text by reading input in line-sized blocks and handing each block to the
 * subclass's encodeAtom in atom-sized pieces. encodeStream sets the order: initOutput, then for
 * each block writeBlockPrefix and its atoms, a line break after every full block, and finally
 * writeFooter. Subclasses give the sizes and may override the empty hooks; encode runs it all on a
 * byte array.
 */
package com.yw.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class AbstractEncoder {
    /**
     * Set by initOutput and used by writeLineBreak, so initOutput must run before any line break.
     */
    protected PrintStream printStream;

    protected abstract int getBytesPerAtom();

    protected abstract int getBytesPerLine();

    protected void initOutput(OutputStream stream) throws IOException {
        printStream = new PrintStream(stream);
    }

    protected void writeLineBreak(OutputStream stream) throws IOException {
        printStream.println();
    }

    /**
     * Fills buf one byte at a time and returns the count; a count below buf.length happens only
     * when the stream ends.
     */
    protected int readBlock(InputStream stream, byte[] buf) throws IOException {
        for (int i = 0; i < buf.length; i++) {
            int ch = stream.read();
            if (ch == -1) {
                return i;
            }
            buf[i] = (byte) ch;
        }
        return buf.length;
    }

    public void encodeStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[getBytesPerLine()];
        initOutput(out);
        while (true) {
            int i = readBlock(in, buffer);
            if (i == 0) {
                break;
            }
            writeBlockPrefix(out, i);
            int j = 0;
            while (j < i) {
                // The last atom of a block may be short: with 3 bytes per atom and a 10-byte
                // block, atoms start at 0, 3 and 6 with length 3, then at 9 with length 1.
                if (getBytesPerAtom() + j <= i) {
                    encodeAtom(out, buffer, j, getBytesPerAtom());
                } else {
                    encodeAtom(out, buffer, j, i - j);
                }
                j += getBytesPerAtom();
            }
            // A short block means the input has ended, so no line break follows it; input that is
            // an exact multiple of the line size gets a break after its last block, then the next
            // read returns 0.
            if (i < getBytesPerLine()) {
                break;
            }
            writeLineBreak(out);
        }
        writeFooter(out);
    }

    public String encode(byte[] data) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        try {
            encodeStream(inStream, outStream);
            // ISO-8859-1 turns each output byte into exactly one character.
            return outStream.toString("8859_1");
        } catch (Exception e) {
            throw new Error("CharacterEncoder.encode internal error");
        }
    }

    protected void writeBlockPrefix(OutputStream stream, int length) throws IOException {
    }

    protected abstract void encodeAtom(OutputStream stream, byte[] buf, int offset, int length) throws IOException;

    protected void writeFooter(OutputStream stream) throws IOException {
    }

}
