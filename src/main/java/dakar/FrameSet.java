/*
 * Loads a run of palette-indexed sprite frames from a packed resource stream and turns them into
 * 4444 ARGB pixels or images. The constructor skips the frames before startFrame, then picks a
 * reader by the format's 0x1C bits: value 8 keeps the packed bytes, 16 decodes them into short
 * pixel arrays, and anything else draws them row by row into mutable images. The size, palette and
 * transparency tables each hold one shared entry or one entry per frame, and are rebased after
 * loading so that index 0 is the first frame loaded. Packed frames are expanded later by
 * buildFrames, and drawFrames turns frameData into images or paints it on a given image. Every
 * colour comes from RaceCanvas.paletteColors, which must be filled before any decoding.
 */
package dakar;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Conjunto de frames/sprites
 */
public class FrameSet implements GameConstants {
    
    /**
     * Width and height pairs: two values give one size for every frame, and longer arrays give one
     * pair per frame at index frame × 2.
     */
    public short[] frameSizes;
    /**
     * Bits 0-1 pick the depth (0 is 2 bits per pixel, 1 is 3 bits, 2 or 3 is 4 bits), and the bits
     * under mask 0x1C pick the reader. Format 6 gives the image reader at 4 bits, and format 8
     * gives the packed reader at 2 bits.
     */
    public byte formatFlags;
    /**
     * Each palette spans 16 entries of RaceCanvas.paletteColors, so the colour base is the palette
     * number × 16.
     */
    public byte[] paletteIndexes;
    /**
     * Passed to drawPixels as its transparency flag; a one-entry array covers every frame.
     */
    public boolean[] transparentFlags;
    
    /**
     * Decoded 4444 ARGB pixels in row order, width × height per frame, filled by the format 16
     * reader or by buildFrames.
     */
    public short[][] frameData;
    /**
     * Packed bytes per frame, exactly as the format 8 reader read them, left for decodeFrame to
     * expand.
     */
    public byte[][] compressedRows;
    public Image[] frameImages;
    
    /**
     * When is is null, the stream is opened from filename. The stream is closed only when filename
     * is non-null, even when it was passed in. Exceptions are swallowed, leaving a partly loaded
     * set; a stream opened from filename is closed then too.
     */
    public FrameSet(InputStream is, String filename, short frameCount, short startFrame,
                   byte[] palettes, boolean[] transparency, byte format, short[] sizes) {
        // The tables are stored as passed first, still indexed from frame 0 of the resource,
        // because skipFrames and the readers look frames up by their absolute number.
        frameSizes = sizes;
        formatFlags = format;
        paletteIndexes = palettes;
        transparentFlags = transparency;
        
        try {
            if (is == null) {
                is = getClass().getResourceAsStream(filename);
            }
            
            // Frames lie back to back, so the stream must sit at the start of frame startFrame
            // before any reader runs.
            skipFrames(is, startFrame);
            
            // Format 6 gives 6 & 0x1C = 4, so it falls through to the image reader; format 8 gives
            // 8 and keeps the packed bytes.
            if ((formatFlags & 0x1C) == 8) {
                readCompressed(is, frameCount, startFrame);
            } else if ((formatFlags & 0x1C) == 16) {
                readPixelFrames(is, frameCount, startFrame);
            } else {
                readImageFrames(is, frameCount, startFrame);
            }
            
            // Ajustar tamaños y paletas si es necesario
            if (startFrame != 0) {
                // Rebases each per-frame table (sizes, palettes, flags) so that index 0 means
                // frame startFrame. A shared table stays as it is.
                if (sizes.length > 2) frameSizes = new short[frameCount * 2];
                if (palettes.length > 1) paletteIndexes = new byte[frameCount];
                if (transparency.length > 1) transparentFlags = new boolean[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    if (sizes.length > 2) {
                        // With startFrame 2, frame 0 here takes sizes[4] and sizes[5], the pair
                        // that belonged to frame 2.
                        frameSizes[i * 2] = sizes[(i + startFrame) * 2];
                        frameSizes[i * 2 + 1] = sizes[(i + startFrame) * 2 + 1];
                    }
                    if (palettes.length > 1) paletteIndexes[i] = palettes[i + startFrame];
                    if (transparency.length > 1) transparentFlags[i] = transparency[i + startFrame];
                }
            }
            
            // With filename null, the passed stream stays open and sits just past the last frame
            // read, so a caller can go on reading from it.
            if (filename != null) {
                is.close();
                is = null;
            }
        } catch (Exception e) {
            try { if (filename != null) is.close(); } catch (Exception closing) {}
        }
    }
    
    /**
     * frameIdx indexes the rebased tables and compressedRows, which only format 8 fills. output
     * needs width × height entries. Colours come from RaceCanvas.paletteColors, starting at palette ×
     * 16.
     */
    public void decodeFrame(short[] output, byte frameIdx) {
        // A shared size gives one count for all frames; per-frame sizes are read at frameIdx × 2
        // of the rebased table.
        int pixelCount = frameSizes[0] * frameSizes[1];
        if (frameSizes.length > 2) {
            pixelCount = frameSizes[frameIdx * 2] * frameSizes[frameIdx * 2 + 1];
        }
        
        int palOffset = paletteIndexes[0] * 16;
        if (paletteIndexes.length > 1) {
            palOffset = paletteIndexes[frameIdx] * 16;
        }
        
        // Each branch writes whole pixel groups (4 per byte, 8 per 3 bytes, 2 per byte), so the
        // frame's pixel count has to be a multiple of its group to end exactly.
        if ((formatFlags & 3) == 0) {
            // 2 bits por pixel
            int rIdx = 0;
            // The first pixel takes the two highest bits: byte 0xE4 (11 10 01 00) gives palette
            // entries 3, 2, 1, 0 for pixels i to i + 3.
            for (int i = 0; i < pixelCount; i += 4, rIdx++) {
                int px = compressedRows[frameIdx][rIdx];
                output[i + 3] = RaceCanvas.paletteColors[palOffset + (px & 3)];
                px >>= 2;
                output[i + 2] = RaceCanvas.paletteColors[palOffset + (px & 3)];
                px >>= 2;
                output[i + 1] = RaceCanvas.paletteColors[palOffset + (px & 3)];
                px >>= 2;
                output[i] = RaceCanvas.paletteColors[palOffset + (px & 3)];
            }
        } else if ((formatFlags & 3) == 1) {
            // 3 bits por pixel
            int rIdx = 0;
            // Bytes a, b and c form one 24-bit big-endian word that holds eight 3-bit values, with
            // the first pixel in the highest bits.
            for (int i = 0; i < pixelCount; i += 8, rIdx += 3) {
                int a = compressedRows[frameIdx][rIdx];
                int b = compressedRows[frameIdx][rIdx + 1];
                int c = compressedRows[frameIdx][rIdx + 2];
                
                output[i + 7] = RaceCanvas.paletteColors[palOffset + (c & 7)];
                int val = c >> 3;
                output[i + 6] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                // Pixel 5 spans two bytes: the low bit of b becomes bit 2, and the top two bits of
                // c (val >> 3 is c >> 6) give bits 1-0.
                output[i + 5] = RaceCanvas.paletteColors[palOffset + ((b << 2) & 4 | val >> 3 & 3)];
                val = b >> 1;
                output[i + 4] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                val >>= 3;
                output[i + 3] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                // Pixel 2 also spans two bytes: the low two bits of a become bits 2-1, and bit 7
                // of b (val is now b >> 4) becomes bit 0. With a = 0x01 and b = 0x80 this gives 2
                // | 1 = 3.
                output[i + 2] = RaceCanvas.paletteColors[palOffset + ((a << 1) & 6 | val >> 3 & 1)];
                val = a >> 2;
                output[i + 1] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                // The mask with 7 keeps only bits 5-7 of a, dropping the sign bits that a negative
                // byte carries through the shifts.
                output[i] = RaceCanvas.paletteColors[palOffset + (val >> 3 & 7)];
            }
        } else {
            // 4 bits por pixel
            int rIdx = 0;
            for (int i = 0; i < pixelCount; i += 2, rIdx++) {
                // The 0xFF mask keeps px >> 4 in 0..15 for bytes above 0x7F. The high nibble is
                // the left pixel, so 0x3A gives entries 3 and then 10.
                int px = compressedRows[frameIdx][rIdx] & 0xFF;
                output[i] = RaceCanvas.paletteColors[palOffset + (px >> 4)];
                output[i + 1] = RaceCanvas.paletteColors[palOffset + (px & 0x0F)];
            }
        }
    }
    
    /**
     * Uses the same bit layouts as decodeFrame, but on any byte array. dataOffset is a pixel
     * position that each branch turns into a byte position. The readers pass 0, so each row is
     * decoded from data[0] into output at outOffset.
     */
    public void decodeBytes(byte[] data, short[] output, int palIdx, int pixelCount,
                          int dataOffset, int outOffset) {
        int palOffset = palIdx * 16;
        int i, byteIdx, bufIdx;
        
        if ((formatFlags & 3) == 0) {
            // At 4 pixels per byte, pixel 8 starts at byte 2.
            byteIdx = dataOffset >> 2;
            bufIdx = 0;
            // The loop stops on the output count, not on the data length, and writes a whole group
            // on each pass.
            for (i = 0; bufIdx < pixelCount; i++) {
                int v = data[byteIdx + i] & 0xFF;
                output[outOffset + bufIdx + 3] = RaceCanvas.paletteColors[palOffset + (v & 3)];
                v >>= 2;
                output[outOffset + bufIdx + 2] = RaceCanvas.paletteColors[palOffset + (v & 3)];
                v >>= 2;
                output[outOffset + bufIdx + 1] = RaceCanvas.paletteColors[palOffset + (v & 3)];
                v >>= 2;
                output[outOffset + bufIdx] = RaceCanvas.paletteColors[palOffset + (v & 3)];
                bufIdx += 4;
            }
        } else if ((formatFlags & 3) == 1) {
            // Eight pixels take three bytes, so pixel 16 starts at byte (16 >> 3) × 3 = 6. An
            // offset that is not a multiple of 8 rounds down to the start of its group.
            byteIdx = (dataOffset >> 3) * 3;
            bufIdx = 0;
            for (i = 0; bufIdx < pixelCount; i += 3) {
                int a = data[byteIdx + i] & 0xFF;
                int b = data[byteIdx + i + 1] & 0xFF;
                int c = data[byteIdx + i + 2] & 0xFF;
                
                output[outOffset + bufIdx + 7] = RaceCanvas.paletteColors[palOffset + (c & 7)];
                int val = c >> 3;
                output[outOffset + bufIdx + 6] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                output[outOffset + bufIdx + 5] = RaceCanvas.paletteColors[palOffset + ((b << 2) & 4 | val >> 3 & 3)];
                val = b >> 1;
                output[outOffset + bufIdx + 4] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                val >>= 3;
                output[outOffset + bufIdx + 3] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                output[outOffset + bufIdx + 2] = RaceCanvas.paletteColors[palOffset + ((a << 1) & 6 | val >> 3 & 1)];
                val = a >> 2;
                output[outOffset + bufIdx + 1] = RaceCanvas.paletteColors[palOffset + (val & 7)];
                output[outOffset + bufIdx] = RaceCanvas.paletteColors[palOffset + (val >> 3 & 7)];
                bufIdx += 8;
            }
        } else {
            // At two pixels per byte, pixel 10 starts at byte 5.
            byteIdx = dataOffset >> 1;
            bufIdx = 0;
            for (i = 0; bufIdx < pixelCount; i++) {
                int v = data[byteIdx + i] & 0xFF;
                output[outOffset + bufIdx] = RaceCanvas.paletteColors[palOffset + (v >> 4)];
                output[outOffset + bufIdx + 1] = RaceCanvas.paletteColors[palOffset + (v & 0x0F)];
                bufIdx += 2;
            }
        }
    }
    
    /**
     * Replaces frameData with count new arrays, expanding the packed bytes that only format 8
     * keeps. frameData[i] holds frame startIdx + i of the rebased tables.
     */
    public void buildFrames(byte startIdx, byte count) {
        frameData = new short[count][];
        for (int i = 0; i < count; i++) {
            int size = frameSizes[0] * frameSizes[1];
            if (frameSizes.length > 2) {
                size = frameSizes[(i + startIdx) * 2] * frameSizes[(i + startIdx) * 2 + 1];
            }
            frameData[i] = new short[size];
            decodeFrame(frameData[i], (byte)(i + startIdx));
        }
    }
    
    /**
     * With dest null, each frame gets a new transparent image and frameImages is replaced.
     * Otherwise every frame is drawn at 0,0 on dest, each one over the last. override, when given,
     * supplies the pixels for every frame. Here frameData is indexed by i + startIdx.
     */
    public void drawFrames(byte startIdx, byte count, Image dest, short[] override) {
        // Only this path replaces frameImages; drawing onto dest leaves it as it was.
        if (dest == null) {
            frameImages = new Image[count];
        }
        
        DirectGraphics dg;
        for (int i = 0; i < count; i++) {
            short w = frameSizes[0];
            short h = frameSizes[1];
            if (frameSizes.length > 2) {
                w = frameSizes[(i + startIdx) * 2];
                h = frameSizes[(i + startIdx) * 2 + 1];
            }
            
            byte pal = paletteIndexes[0];
            if (paletteIndexes.length > 1) {
                pal = paletteIndexes[i + startIdx];
            }
            
            boolean transparent = transparentFlags[0];
            if (transparentFlags.length > 1) {
                transparent = transparentFlags[i + startIdx];
            }
            
            if (dest == null) {
                // Fill colour 0 has alpha 0, so each new image starts fully transparent.
                frameImages[i] = DirectUtils.createImage(w, h, 0);
                dg = DirectUtils.getDirectGraphics(frameImages[i].getGraphics());
            } else {
                dg = DirectUtils.getDirectGraphics(dest.getGraphics());
            }
            
            if (override == null) {
                // Pixels are 4444 ARGB shorts with a scan length of w, drawn at 0,0 with no
                // manipulation.
                dg.drawPixels(frameData[i + startIdx], transparent, 0, w, 0, 0, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                // The one override array is drawn for every frame at that frame's own width and
                // height, so it must cover the largest frame.
                dg.drawPixels(override, transparent, 0, w, 0, 0, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            dg = null;
        }
    }
    
    /**
     * Frame i is looked up at i + offset, because the tables are not rebased until after the
     * reader returns.
     */
    private void readCompressed(InputStream is, short count, short offset) throws Exception {
        compressedRows = new byte[count][];
        // bytes = (pixels >> shift) × mult: pixels/4 at 2 bits, pixels/8 × 3 at 3 bits, and
        // pixels/2 at 4 bits. A 96×19 frame (1824 pixels) takes 684 bytes at 3 bits or 912 at 4
        // bits. All four readers must use the same formula, or the stream falls out of step.
        int shift = 1, mult = 1;
        if ((formatFlags & 3) == 1) {
            shift = 3;
            mult = 3;
        } else if ((formatFlags & 3) == 0) {
            shift = 2;
            mult = 1;
        }
        
        DataInputStream in = new DataInputStream(is);
        for (int i = 0; i < count; i++) {
            int size = frameSizes[0] * frameSizes[1];
            if (frameSizes.length > 2) {
                size = frameSizes[(i + offset) * 2] * frameSizes[(i + offset) * 2 + 1];
            }
            compressedRows[i] = new byte[(size >> shift) * mult];
            // readFully either fills the whole frame or throws at the end of the stream, and the
            // constructor swallows that exception.
            in.readFully(compressedRows[i]);
        }
    }
    
    /**
     * Decodes each row through decodeBytes straight into frameData, so only the 4444 shorts are
     * kept and the packed bytes are not.
     */
    private void readPixelFrames(InputStream is, short count, short offset) throws Exception {
        frameData = new short[count][];
        DataInputStream in = new DataInputStream(is);
        int shift = 1, mult = 1;
        if ((formatFlags & 3) == 1) {
            shift = 3;
            mult = 3;
        } else if ((formatFlags & 3) == 0) {
            shift = 2;
            mult = 1;
        }
        
        for (int i = 0; i < count; i++) {
            short w = frameSizes[0];
            short h = frameSizes[1];
            if (frameSizes.length > 2) {
                w = frameSizes[(i + offset) * 2];
                h = frameSizes[(i + offset) * 2 + 1];
            }
            
            frameData[i] = new short[w * h];
            byte pal = paletteIndexes[0];
            if (paletteIndexes.length > 1) {
                pal = paletteIndexes[i + offset];
            }
            
            // Data is read row by row, each row (w >> shift) × mult bytes. Widths must be a multiple
            // of the pixel group for this to match the whole-frame sizes in skipFrames.
            byte[] row = new byte[(w >> shift) * mult];
            for (int y = 0; y < h; y++) {
                in.readFully(row);
                // Row y lands at offset w × y, filling frameData[i] from top to bottom; a 96-pixel
                // row at 4 bits is 48 bytes.
                decodeBytes(row, frameData[i], pal, w, 0, w * y);
            }
            row = null;
        }
    }
    
    /**
     * Decodes each row into one w-wide buffer and draws it as a one-pixel-high strip at y, so a
     * whole frame of pixels is never held at once. The first intro frame, 96×19 at 4 bits, reads
     * 19 rows of 48 bytes.
     */
    private void readImageFrames(InputStream is, short count, short offset) throws Exception {
        frameImages = new Image[count];
        DataInputStream in = new DataInputStream(is);
        int shift = 1, mult = 1;
        if ((formatFlags & 3) == 1) {
            shift = 3;
            mult = 3;
        } else if ((formatFlags & 3) == 0) {
            shift = 2;
            mult = 1;
        }
        
        for (int i = 0; i < count; i++) {
            short w = frameSizes[0];
            short h = frameSizes[1];
            if (frameSizes.length > 2) {
                w = frameSizes[(i + offset) * 2];
                h = frameSizes[(i + offset) * 2 + 1];
            }
            
            frameImages[i] = DirectUtils.createImage(w, h, 0);
            DirectGraphics dg = DirectUtils.getDirectGraphics(frameImages[i].getGraphics());
            
            byte pal = paletteIndexes[0];
            if (paletteIndexes.length > 1) {
                pal = paletteIndexes[i + offset];
            }
            
            boolean transparent = transparentFlags[0];
            if (transparentFlags.length > 1) {
                transparent = transparentFlags[i + offset];
            }
            
            byte[] row = new byte[(w >> shift) * mult];
            short[] pixels = new short[w];
            for (int y = 0; y < h; y++) {
                in.readFully(row);
                decodeBytes(row, pixels, pal, w, 0, 0);
                dg.drawPixels(pixels, transparent, 0, w, 0, y, w, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            
            dg = null;
            row = null;
            pixels = null;
        }
    }
    
    /**
     * Moves the stream past count whole frames, using the same byte formula as the readers.
     */
    private void skipFrames(InputStream is, short count) throws Exception {
        int shift = 1, mult = 1;
        if ((formatFlags & 3) == 1) {
            shift = 3;
            mult = 3;
        } else if ((formatFlags & 3) == 0) {
            shift = 2;
            mult = 1;
        }
        
        for (int i = 0; i < count; i++) {
            int size = frameSizes[0] * frameSizes[1];
            if (frameSizes.length > 2) {
                // Indexed from frame 0, since the skipped frames are the ones before startFrame in
                // the table that has not been rebased.
                size = frameSizes[i * 2] * frameSizes[i * 2 + 1];
            }
            is.skip((size >> shift) * mult);
        }
    }
}
