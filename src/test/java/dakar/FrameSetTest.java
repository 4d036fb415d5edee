/*
 * Checks how FrameSet unpacks 2-, 3- and 4-bit pixel indexes from an in-memory stream, bits taken
 * from the top of each byte down, so no emulator or screen is involved. A @Before step fills the
 * static RaceCanvas.paletteColors table with its own indexes, so each decoded value shows which
 * palette and entry it came from. read turns int literals into a byte stream and builds a
 * FrameSet, and decode runs decodeFrame into a new array. The tests cover skipping leading frames,
 * which rebases the size, palette and flag tables, and streams that hand out one byte per read.
 */
package dakar;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** FrameSet's packed frames, read from a stream as its constructor does; no screen is needed. */
public class FrameSetTest {

    /**
     * A format byte is PACKED or PIXELS ORed with a depth code; PACKED frames are decoded on
     * demand through decodeFrame, while the PIXELS test reads its pixels straight from frameData
     * after construction.
     */
    static final byte PACKED = 8, PIXELS = 16, TWO = 0, THREE = 1, FOUR = 2;

    @Before
    public void paletteOfIndexes() {
        // colour i of the palettes is i, so a decoded pixel reads palette * 16 + entry
        RaceCanvas.paletteColors = new short[576];
        for (int i = 0; i < 576; i++)
            RaceCanvas.paletteColors[i] = (short) i;
    }

    static FrameSet read(int[] bytes, int count, int start, byte format, short[] sizes, byte[] palettes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) bytes[i];
        return new FrameSet(new ByteArrayInputStream(data), null, (short) count, (short) start,
                palettes, GameConstants.OPAQUE, format, sizes);
    }

    static short[] decode(FrameSet set, int frame, int pixels) {
        short[] out = new short[pixels];
        set.decodeFrame(out, (byte) frame);
        return out;
    }

    @Test
    public void unpacksTwoThreeAndFourBits() {
        byte[] palette1 = {1};
        FrameSet two = read(new int[] {0xE4, 0x1B}, 1, 0, (byte) (PACKED | TWO), new short[] {4, 2}, palette1);
        // 0xE4 is 11 10 01 00, giving entries 3, 2, 1, 0, and palette 1 adds 16 to make 19, 18,
        // 17, 16; 0x1B is 00 01 10 11 and gives 16 to 19.
        assertArrayEquals(new short[] {19, 18, 17, 16, 16, 17, 18, 19}, decode(two, 0, 8));

        // 000 001 010 011 100 101 110 111: pixels 2 and 5 straddle the bytes
        FrameSet three = read(new int[] {0x05, 0x39, 0x77}, 1, 0, (byte) (PACKED | THREE), new short[] {8, 1}, palette1);
        assertArrayEquals(new short[] {16, 17, 18, 19, 20, 21, 22, 23}, decode(three, 0, 8));

        FrameSet four = read(new int[] {0x1F, 0xA0}, 1, 0, (byte) (PACKED | FOUR), new short[] {2, 2}, new byte[] {2});
        // With palette 2 the nibbles 1, F, A, 0 become 32 + 1 = 33, 47, 42 and 32.
        assertArrayEquals(new short[] {33, 47, 42, 32}, decode(four, 0, 4));

        // row by row into pixels: two rows of 8 at 3 bits
        FrameSet rows = read(new int[] {0xFF, 0xFF, 0xFF, 0x05, 0x39, 0x77}, 1, 0, (byte) (PIXELS | THREE), new short[] {8, 2}, new byte[] {0});
        // Palette 0 leaves the raw entries, so 0xFF FF FF holds eight 3-bit 7s in the first row.
        assertArrayEquals(new short[] {7, 7, 7, 7, 7, 7, 7, 7, 0, 1, 2, 3, 4, 5, 6, 7}, rows.frameData[0]);
    }

    @Test
    public void skipsFramesAndRebasesTheTables() {
        // 4 bits: frame 0 (4 x 2) is 4 bytes and is skipped; frame 1 (8 x 1) 4 bytes; frame 2 (2 x 2) 2 bytes
        FrameSet set = read(new int[] {0x11, 0x11, 0x11, 0x11, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB}, 2, 1,
                (byte) (PACKED | FOUR), new short[] {4, 2, 8, 1, 2, 2}, new byte[] {0, 1, 2});
        // A start of 1 consumes frame 0 from the stream and drops its size pair and palette entry,
        // so index 0 of the tables now describes the old frame 1.
        assertArrayEquals(new short[] {8, 1, 2, 2}, set.frameSizes);
        assertArrayEquals(new byte[] {1, 2}, set.paletteIndexes);
        assertArrayEquals(new short[] {16, 17, 18, 19, 20, 21, 22, 23}, decode(set, 0, 8));
        // Bytes 0x89 and 0xAB give nibbles 8 to 11, and palette 2 adds 32, making 40 to 43.
        assertArrayEquals(new short[] {40, 41, 42, 43}, decode(set, 1, 4));
        // Built from index 1 for one frame, frameData[0] holds what was the second retained frame.
        set.buildFrames((byte) 1, (byte) 1);
        assertArrayEquals("frames built from the second", new short[] {40, 41, 42, 43}, set.frameData[0]);

        FrameSet onePalette = read(new int[] {0, 0, 0, 0, 0x01, 0x23, 0x45, 0x67}, 1, 1,
                (byte) (PACKED | FOUR), new short[] {4, 2, 8, 1}, new byte[] {3});
        // A single palette index serves every frame, so palette 3 adds 48 to the nibbles 0 to 7.
        assertArrayEquals("one palette for all", new short[] {48, 49, 50, 51, 52, 53, 54, 55}, decode(onePalette, 0, 8));

        // one size for all, palettes and flags by frame: frame 0 (2 x 2) is 2 bytes
        FrameSet oneSize = new FrameSet(new ByteArrayInputStream(new byte[] {0, 0, 0x01, 0x23}), null, (short) 1, (short) 1,
                new byte[] {0, 1}, new boolean[] {false, true}, (byte) (PACKED | FOUR), new short[] {2, 2});
        assertArrayEquals(new short[] {16, 17, 18, 19}, decode(oneSize, 0, 4));
        // The flag array is rebased like the others, so skipping frame 0 leaves only frame 1's
        // true.
        assertArrayEquals(new boolean[] {true}, oneSize.transparentFlags);
    }

    @Test
    public void readsWholeFramesFromAStreamThatGivesAByteAtATime() {
        // This read returns at most one byte per call, so each two-byte frame arrives over several
        // calls; reading frame 1 correctly needs the constructor to keep calling until the frame
        // is full.
        ByteArrayInputStream trickle = new ByteArrayInputStream(new byte[] {0x01, 0x23, 0x45, 0x67}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        FrameSet set = new FrameSet(trickle, null, (short) 2, (short) 0, new byte[] {0}, GameConstants.OPAQUE,
                (byte) (PACKED | FOUR), new short[] {2, 2});
        assertArrayEquals(new short[] {0, 1, 2, 3}, decode(set, 0, 4));
        assertArrayEquals(new short[] {4, 5, 6, 7}, decode(set, 1, 4));
    }
}
