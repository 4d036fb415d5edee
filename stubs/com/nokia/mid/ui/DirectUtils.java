/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. MicroEmulator's mutable
 * images are opaque RGB, so the images made here get an ARGB picture that keeps its alpha; the
 * DirectGraphics handed out draws through the AWT Graphics2D behind MicroEmulator's Graphics,
 * inside its clip. The emulator's MIDlet class loader would load its own copies of the emulator's
 * classes for code in the game's jar, so their members are reached by reflection.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** A mutable image filled with argb, alpha included. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Arrays.fill(((DataBufferInt) pixels.getRaster().getDataBuffer()).getData(), argb);
        try {
            Field picture = image.getClass().getDeclaredField("img");
            picture.setAccessible(true);
            picture.set(image, pixels);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.toString());
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new AwtDirectGraphics(g);
    }

    /** Calls a public no-argument method of the emulator's object. */
    static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static class AwtDirectGraphics implements DirectGraphics {
        private final Graphics graphics;
        private final Graphics2D awt;

        AwtDirectGraphics(Graphics graphics) {
            this.graphics = graphics;
            this.awt = (Graphics2D) call(graphics, "getGraphics");
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            draw((java.awt.Image) call(img, "getImage"), img.getWidth(), img.getHeight(), x, y, anchor, manipulation);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            Polygon polygon = new Polygon();
            for (int i = 0; i < nPoints; i++)
                polygon.addPoint(xPoints[xOffset + i], yPoints[yOffset + i]);
            Color color = awt.getColor();
            awt.setColor(new Color(argbColor, true));
            awt.fill(polygon);
            awt.setColor(color);
        }

        /** 4444 ARGB pixels; the alpha nibble counts only with transparency. An empty area draws nothing. */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0)
                return;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int argb = (p >> 12 & 15) * 0x11 << 24 | (p >> 8 & 15) * 0x11 << 16 | (p >> 4 & 15) * 0x11 << 8 | (p & 15) * 0x11;
                    image.setRGB(col, row, transparency ? argb : argb | 0xFF000000);
                }
            draw(image, width, height, x, y, 0, manipulation);
        }

        /** Reads back as 4444 what is drawn on the Graphics' target image. */
        public void getPixels(short[] pixels, int offset, int scanlength,
                              int x, int y, int width, int height, int format) {
            BufferedImage target = (BufferedImage) call(call(graphics, "getImage"), "getImage");
            AffineTransform t = awt.getTransform();
            int[] argb = new int[width * height];
            target.getRGB(x + (int) t.getTranslateX(), y + (int) t.getTranslateY(), width, height, argb, 0, width);
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | (p >> 4 & 15));
                }
        }

        /** Flips first, then the counter-clockwise rotation; the result's corner goes to the anchor. */
        private void draw(java.awt.Image image, int w, int h, int x, int y, int anchor, int manipulation) {
            AffineTransform t = new AffineTransform();
            if ((manipulation & FLIP_HORIZONTAL) != 0) t.preConcatenate(new AffineTransform(-1, 0, 0, 1, w, 0));
            if ((manipulation & FLIP_VERTICAL) != 0)   t.preConcatenate(new AffineTransform(1, 0, 0, -1, 0, h));
            int rotation = manipulation & 0x1FFF;
            if      (rotation == ROTATE_90)  t.preConcatenate(new AffineTransform(0, -1, 1, 0, 0, w));
            else if (rotation == ROTATE_180) t.preConcatenate(new AffineTransform(-1, 0, 0, -1, w, h));
            else if (rotation == ROTATE_270) t.preConcatenate(new AffineTransform(0, 1, -1, 0, h, 0));
            int dw = rotation == ROTATE_90 || rotation == ROTATE_270 ? h : w;
            int dh = rotation == ROTATE_90 || rotation == ROTATE_270 ? w : h;
            if ((anchor & Graphics.RIGHT) != 0)        x -= dw;
            else if ((anchor & Graphics.HCENTER) != 0) x -= dw / 2;
            if ((anchor & Graphics.BOTTOM) != 0)       y -= dh;
            else if ((anchor & Graphics.VCENTER) != 0) y -= dh / 2;
            t.preConcatenate(AffineTransform.getTranslateInstance(x, y));
            awt.drawImage(image, t, null);
        }
    }
}
