/*
 * Call start, then addFrame for each frame, then finish. start writes only the header; the first
 * addFrame adds the screen descriptor and, when repeat is 0 or more, the loop block; finish writes
 * the trailer and drops the stream without closing it. setRepeat must therefore come before the
 * first frame, while delay and background apply from the next frame. Each frame passes through
 * quantize, which turns its pixels into palette indices, then through writeLzw, which packs the
 * indices into sub-blocks via the shared bit buffer.
 */
package com.lordavia.gifemoji.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes an animated GIF89a: the first frame fixes the logical screen size, every frame gets its
 * own 256-colour palette (median cut over its 15-bit colour histogram) and LZW-compressed pixels,
 * and the NETSCAPE2.0 block makes it loop. Translucent pixels are laid over the background colour.
 */
public class GifEncoder {
    private OutputStream out;
    private int width;
    private int height;
    private int repeat = -1;
    private int delay;
    private int backgroundColor = Color.BLACK;
    private boolean firstFrame = true;

    /** Times to play the animation after the first: 0 loops forever, -1 (default) plays once. */
    public void setRepeat(int n) {
        repeat = n;
    }

    /** Delay of every following frame, in ms (stored in 1/100 s). */
    public void setDelay(int ms) {
        // Rounds to the nearest 1/100 s: 250 ms gives 25, and 15 ms gives 2.
        delay = Math.round(ms / 10f);
    }

    public void setBackgroundColor(int argb) {
        backgroundColor = argb;
    }

    public boolean start(OutputStream os) {
        out = os;
        firstFrame = true;
        try {
            writeString("GIF89a");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean addFrame(Bitmap bitmap) {
        if (out == null || bitmap == null) {
            return false;
        }
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (firstFrame) {
                // Later frames keep their own size in their image descriptors but are shown on
                // this first frame's screen.
                width = w;
                height = h;
                writeShort(width);
                writeShort(height);
                out.write(0x70); // no global colour table, 8 bits per primary
                out.write(0);
                out.write(0);
                if (repeat >= 0) {
                    // Application extension: the NETSCAPE2.0 identifier, a 3-byte sub-block with
                    // id 1 and the little-endian loop count, then the block terminator.
                    out.write(new byte[]{0x21, (byte) 0xFF, 11});
                    writeString("NETSCAPE2.0");
                    out.write(new byte[]{3, 1});
                    writeShort(repeat);
                    out.write(0);
                }
                firstFrame = false;
            }
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            byte[] indices = new byte[pixels.length];
            byte[] palette = quantize(pixels, indices);
            // After the delay come transparent index 0, which the flags leave unused, and the
            // terminator.
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 4}); // graphic control: do not dispose
            writeShort(delay);
            out.write(0);
            out.write(0);
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            out.write(0x87); // local colour table of 256 entries
            out.write(palette);
            writeLzw(indices);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            out = null;
        }
    }

    /** Fills indices with palette positions and returns the 768-byte palette. */
    private byte[] quantize(int[] pixels, byte[] indices) {
        // Pass 1 blends every pixel over the background, writes its 15-bit bin (5 bits per
        // channel) back into pixels, and counts it, keeping exact channel sums per bin. Example:
        // white at a = 128 over black gives 128 per channel; rgb 200, 100, 50 falls in bin (25 <<
        // 10) | (12 << 5) | 6 = 25990.
        int bgR = (backgroundColor >> 16) & 0xFF, bgG = (backgroundColor >> 8) & 0xFF, bgB = backgroundColor & 0xFF;
        int[] count = new int[32768];
        final long[][] sums = new long[3][32768];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (a != 255) {
                r = (r * a + bgR * (255 - a)) / 255;
                g = (g * a + bgG * (255 - a)) / 255;
                b = (b * a + bgB * (255 - a)) / 255;
            }
            int bin = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
            pixels[i] = bin;
            count[bin]++;
            sums[0][bin] += r;
            sums[1][bin] += g;
            sums[2][bin] += b;
        }
        List<Integer> used = new ArrayList<>();
        for (int bin = 0; bin < count.length; bin++) {
            if (count[bin] > 0) {
                used.add(bin);
            }
        }
        List<Integer[]> boxes = new ArrayList<>();
        boxes.add(used.toArray(new Integer[0]));
        // Median cut: each round splits the box with the widest range in any channel, until there
        // are 256 boxes or every box holds one bin; a box of two or more distinct bins always has
        // a range of at least 1, so best stays -1 only in that case.
        while (boxes.size() < 256) {
            int best = -1, bestRange = 0, bestChannel = 0;
            for (int i = 0; i < boxes.size(); i++) {
                Integer[] box = boxes.get(i);
                for (int c = 0; c < 3 && box.length > 1; c++) {
                    int min = 31, max = 0;
                    for (int bin : box) {
                        int v = (bin >> (10 - 5 * c)) & 31;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (max - min > bestRange) {
                        best = i;
                        bestRange = max - min;
                        bestChannel = c;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            final int shift = 10 - 5 * bestChannel;
            Integer[] box = boxes.remove(best);
            Arrays.sort(box, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return ((a >> shift) & 31) - ((b >> shift) & 31);
                }
            });
            long total = 0, half = 0;
            for (int bin : box) {
                total += count[bin];
            }
            int split = 1;
            // Cuts where the running pixel count first reaches half, keeping at least one bin on
            // each side. Example: counts 5, 1, 1, 1 split after the first bin; counts 1, 1, 1, 1
            // split two and two.
            while (split < box.length - 1 && (half += count[box[split - 1]]) * 2 < total) {
                split++;
            }
            boxes.add(Arrays.copyOfRange(box, 0, split));
            boxes.add(Arrays.copyOfRange(box, split, box.length));
        }
        byte[] palette = new byte[768];
        int[] map = new int[32768];
        // Each palette entry is the pixel-weighted mean of its box's blended colours, and map
        // sends every bin to its box; entries past the last box stay black.
        for (int i = 0; i < boxes.size(); i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int bin : boxes.get(i)) {
                map[bin] = i;
                n += count[bin];
                r += sums[0][bin];
                g += sums[1][bin];
                b += sums[2][bin];
            }
            palette[i * 3] = (byte) (r / n);
            palette[i * 3 + 1] = (byte) (g / n);
            palette[i * 3 + 2] = (byte) (b / n);
        }
        for (int i = 0; i < pixels.length; i++) {
            indices[i] = (byte) map[pixels[i]];
        }
        return palette;
    }

    /**
     * Bit-packing state shared by writeLzw, writeCode and writeByte; reset at the start of each
     * frame.
     */
    private byte[] block = new byte[255];
    private int blockSize;
    private int bitBuffer;
    private int bitCount;

    /** Variable-length LZW (8-bit roots, codes up to 12 bits) in data sub-blocks. */
    private void writeLzw(byte[] indices) throws IOException {
        // Codes 0-255 are the palette indices, 256 clears the table and 257 ends the data; new
        // strings get codes from 258, at a width of 9 bits.
        int clear = 256, end = 257;
        // Open-addressing table of 5003 slots, probed linearly, mapping the key (prefix << 8) |
        // index to the code of that string.
        int[] keys = new int[5003];
        int[] codes = new int[5003];
        Arrays.fill(keys, -1);
        int next = end + 1, codeSize = 9;
        out.write(8);
        blockSize = bitBuffer = bitCount = 0;
        writeCode(clear, codeSize);
        // prefix holds the code of the longest known string ending here; it grows while prefix
        // plus the next index is still in the table.
        int prefix = indices.length > 0 ? indices[0] & 0xFF : 0;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xFF;
            int key = (prefix << 8) | c;
            int slot = key % 5003;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) % 5003;
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            writeCode(prefix, codeSize);
            // Up to code 4095, each new string gets the next code, and the width grows by one bit
            // whenever next passes the current power of two, to at most 12; once the table is
            // full, a clear code resets it to 258 and 9 bits.
            if (next < 4096) {
                keys[slot] = key;
                codes[slot] = next++;
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                writeCode(clear, codeSize);
                Arrays.fill(keys, -1);
                next = end + 1;
                codeSize = 9;
            }
            prefix = c;
        }
        writeCode(prefix, codeSize);
        writeCode(end, codeSize);
        // Flushes the last partial byte and the partial sub-block; the zero-length block then ends
        // the image data.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xFF);
        }
        if (blockSize > 0) {
            out.write(blockSize);
            out.write(block, 0, blockSize);
        }
        out.write(0);
    }

    private void writeCode(int code, int size) throws IOException {
        // Codes are packed least significant bit first: each code is laid above the pending bits
        // and whole bytes are taken off the bottom.
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == 255) {
            out.write(255);
            out.write(block, 0, 255);
            blockSize = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
