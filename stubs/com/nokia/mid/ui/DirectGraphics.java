/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members that the
 * game calls, drawn through MicroEmulator's AWT graphics by DirectUtils.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL   = 0x4000;
    /** Rotations are counter-clockwise; a manipulation adds flips and one rotation. */
    int ROTATE_90  = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
                   int x, int y, int width, int height, int format);
}
