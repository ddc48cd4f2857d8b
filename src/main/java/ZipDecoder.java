/**
 * Extracts the first entry of a zip archive held in a byte array, either copying stored bytes or
 * inflating deflate data. decode reads the local file header, falls back to the central directory
 * when the size is zero or flag bit 3 is set, and bounds-checks offsets against length. It then
 * runs a one-use decoder whose input cursor, bit buffer, output cursor and Huffman tables are
 * shared by inflate, bits, stored, dynamicCodes, decodeSymbol and codes. Failed checks and
 * exceptions, including running out of input bits, make decode return null.
 */
public final class ZipDecoder {
    // Base lengths and extra bits for length codes 257..285
    private static final short[] LEN_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    /**
     * Indexed by length code minus 257: code 265 is index 8, base 11 plus one extra bit, so a
     * length of 11 or 12; code 285 means exactly 258.
     */
    private static final byte[] LEN_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    // Base distances and extra bits for distance codes 0..29
    private static final short[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    // Order in which code length code lengths are stored
    private static final byte[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private byte[] in;
    private int inPos;
    private int inEnd;
    /**
     * Holds bitCount pending input bits, lowest first; bits can hold up to 23 at once.
     */
    private int bitBuf;
    private int bitCount;

    private byte[] out;
    private int outPos;
    private int outEnd;

    // Canonical Huffman codes: number of codes per length, symbols in code order
    private int[] lenCount = new int[16];
    private int[] lenSymbol = new int[288];
    private int[] distCount = new int[16];
    private int[] distSymbol = new int[32];

    private ZipDecoder() {
    }

    // Returns the first entry of the zip archive in data[0..length), or null
    public static final byte[] decode(byte[] data, int length, byte[] out) {
        try {
            if (data == null || length < 30 || length > data.length || readInt(data, 0) != 0x04034b50) {
                return null;
            }
            // Little-endian header fields: flags at 6, method at 8, sizes at 18 and 22, name and
            // extra lengths at 26 and 28; a 10-byte name with no extra field puts the data at 40.
            int flags = readShort(data, 6);
            int method = readShort(data, 8);
            int compSize = readInt(data, 18);
            int size = readInt(data, 22);
            int start = 30 + readShort(data, 26) + readShort(data, 28);

            // Flag bit 3 means the sizes follow the data, so the header may hold zeros.
            if (size == 0 || (flags & 8) != 0) {
                // Sizes are in the central directory entry of the first file
                int end = length - 22;
                while (end >= 0 && readInt(data, end) != 0x06054b50) {
                    end--;
                }
                if (end < 0) {
                    return null;
                }
                int central = readInt(data, end + 16);
                if (central < 0 || central > length - 46 || readInt(data, central) != 0x02014b50) {
                    return null;
                }
                method = readShort(data, central + 10);
                compSize = readInt(data, central + 20);
                size = readInt(data, central + 24);
            }
            // Sizes are read as signed ints, so any above 2^31 - 1 arrive negative and are
            // refused; comparing with length - start avoids overflow in start + compSize.
            if (compSize < 0 || size < 0 || start > length || compSize > length - start) {
                return null;
            }
            // A caller's buffer is reused if it holds at least size bytes; only the first size
            // bytes are written and that same array is returned.
            if (out == null) {
                out = new byte[size];
            } else if (out.length < size) {
                return null;
            }

            if (method == 0) {
                if (compSize != size) {
                    return null;
                }
                System.arraycopy(data, start, out, 0, size);
                return out;
            } else if (method == 8) {
                ZipDecoder z = new ZipDecoder();
                z.in = data;
                z.inPos = start;
                z.inEnd = start + compSize;
                z.out = out;
                z.outPos = 0;
                z.outEnd = size;
                if (z.inflate() && z.outPos == size) {
                    return out;
                }
            }
        } catch (Exception e) {
        }
        // Reached on unknown methods, short output and any exception, such as an index beyond a
        // truncated header or the RuntimeException from bits.
        return null;
    }

    private static int readShort(byte[] b, int pos) {
        return (b[pos] & 255) | ((b[pos + 1] & 255) << 8);
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 255) | ((b[pos + 1] & 255) << 8) | ((b[pos + 2] & 255) << 16) | ((b[pos + 3] & 255) << 24);
    }

    // Raw deflate stream: blocks until the one marked last
    private boolean inflate() {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                if (!stored()) {
                    return false;
                }
                // In a do-while, continue jumps to the condition, so a stored last block still
                // ends the loop.
                continue;
            } else if (type == 1) {
                fixedCodes();
            } else if (type == 2) {
                if (!dynamicCodes()) {
                    return false;
                }
            } else {
                return false;
            }
            if (!codes()) {
                return false;
            }
        } while (last == 0);
        return true;
    }

    // Next n bits of input, least significant first (n <= 16)
    private int bits(int n) {
        while (bitCount < n) {
            if (inPos >= inEnd) {
                throw new RuntimeException();
            }
            // Example: with 3 bits pending and n = 5, one byte goes in above them, 11 bits are
            // held, 5 are returned and 6 remain; bits(0) reads nothing and returns 0.
            bitBuf |= (in[inPos++] & 255) << bitCount;
            bitCount += 8;
        }
        int value = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return value;
    }

    private boolean stored() {
        // Drop the rest of the current byte
        bitBuf = 0;
        // After any bits call at most 7 bits remain, all from the byte just before inPos, so
        // clearing the count realigns reading to inPos, where the length fields start.
        bitCount = 0;
        if (inPos + 4 > inEnd) {
            return false;
        }
        int len = readShort(in, inPos);
        // The second 16-bit field must be the one's complement of the length.
        if ((readShort(in, inPos + 2) ^ 0xffff) != len) {
            return false;
        }
        inPos += 4;
        if (len > inEnd - inPos || len > outEnd - outPos) {
            return false;
        }
        System.arraycopy(in, inPos, out, outPos, len);
        inPos += len;
        outPos += len;
        return true;
    }

    // Fills count and symbol from code lengths[off..off + n); false if over-subscribed
    private static boolean build(int[] count, int[] symbol, int[] lengths, int off, int n) {
        for (int len = 0; len < 16; len++) {
            count[len] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        // left counts unused codes at the current length: it doubles per length and loses the
        // codes used there, and below zero means too many codes. Example: lengths 1, 1, 2 give
        // left 0 at length 1, then -1; incomplete sets pass.
        int left = 1;
        for (int len = 1; len < 16; len++) {
            left = (left << 1) - count[len];
            if (left < 0) {
                return false;
            }
        }
        int[] next = new int[16];
        // next[len] is where symbols of that length start in symbol; with one code of length 1 and
        // two of length 2, next[1..3] holds 0, 1 and 3.
        for (int len = 1; len < 15; len++) {
            next[len + 1] = next[len] + count[len];
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbol[next[lengths[off + i]]++] = i;
            }
        }
        return true;
    }

    // Reads one symbol with the given code, or -1 if no code matches
    private int decodeSymbol(int[] count, int[] symbols) {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            // Codes are read most significant bit first; first is the first code of length len and
            // index the position where that length's symbols start. Example with codes A=0, B=10,
            // C=11 and input 1, 1: length 1 misses since 1 - 0 is not below 1, then code 3 with
            // first 2 picks symbols[1 + 1], C.
            code |= bits(1);
            int c = count[len];
            if (code - first < c) {
                return symbols[index + code - first];
            }
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        return -1;
    }

    private void fixedCodes() {
        int[] lengths = new int[288 + 30];
        for (int i = 0; i < 288; i++) {
            lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
        }
        for (int i = 0; i < 30; i++) {
            lengths[288 + i] = 5;
        }
        // The fixed literal/length lengths fill the code exactly and the 30 distance lengths of 5
        // underfill it, so neither build can fail.
        build(lenCount, lenSymbol, lengths, 0, 288);
        build(distCount, distSymbol, lengths, 288, 30);
    }

    private boolean dynamicCodes() {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            return false;
        }
        int[] lengths = new int[286 + 30];
        for (int i = 0; i < ncode; i++) {
            lengths[CLEN_ORDER[i]] = bits(3);
        }
        // The code length code goes into the literal/length tables for now
        if (!build(lenCount, lenSymbol, lengths, 0, 19)) {
            return false;
        }
        // One array holds nlen literal/length lengths followed by ndist distance lengths, so a
        // repeat may run across the boundary.
        int i = 0;
        while (i < nlen + ndist) {
            int sym = decodeSymbol(lenCount, lenSymbol);
            if (sym < 0) {
                return false;
            }
            if (sym < 16) {
                lengths[i++] = sym;
                continue;
            }
            int len = 0;
            int repeat;
            // 16 repeats the previous length 3..6 times; 17 writes 3..10 zeros and 18 writes
            // 11..138 zeros, with len left at 0.
            if (sym == 16) {
                if (i == 0) {
                    return false;
                }
                len = lengths[i - 1];
                repeat = 3 + bits(2);
            } else if (sym == 17) {
                repeat = 3 + bits(3);
            } else {
                repeat = 11 + bits(7);
            }
            if (i + repeat > nlen + ndist) {
                return false;
            }
            while (repeat-- > 0) {
                lengths[i++] = len;
            }
        }
        // A block needs an end-of-block code
        if (lengths[256] == 0) {
            return false;
        }
        return build(lenCount, lenSymbol, lengths, 0, nlen) && build(distCount, distSymbol, lengths, nlen, ndist);
    }

    // Decodes literals and length/distance pairs up to the end-of-block code
    private boolean codes() {
        while (true) {
            int sym = decodeSymbol(lenCount, lenSymbol);
            if (sym < 0) {
                return false;
            }
            if (sym < 256) {
                if (outPos >= outEnd) {
                    return false;
                }
                out[outPos++] = (byte) sym;
            } else if (sym == 256) {
                return true;
            } else {
                sym -= 257;
                // Symbols 286 and 287 exist only in the fixed code and carry no length.
                if (sym >= 29) {
                    return false;
                }
                int len = LEN_BASE[sym] + bits(LEN_EXTRA[sym]);
                int dsym = decodeSymbol(distCount, distSymbol);
                if (dsym < 0 || dsym >= 30) {
                    return false;
                }
                int dist = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
                if (dist > outPos || len > outEnd - outPos) {
                    return false;
                }
                // Copying one byte at a time lets an overlapping copy repeat recent output: after
                // "a", distance 1 and length 4 write "aaaa".
                while (len-- > 0) {
                    out[outPos] = out[outPos - dist];
                    outPos++;
                }
            }
        }
    }
}
