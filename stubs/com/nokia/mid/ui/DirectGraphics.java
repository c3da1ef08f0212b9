// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: pixel
// access in the 16-bit formats 4444 (ARGB) and 444 (RGB), and polygons in an ARGB colour,
// worked on the Graphics it is made from.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	public static final int TYPE_USHORT_444_RGB = 444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void setARGBColor(int argb) {
		g.setColor(argb & 0xffffff);
	}

	/** Reads the pixels of the image that the Graphics draws on. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image image = ((DisplayGraphics) g).getImage();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = rgb[row * width + col];
				int s = (c >> 12 & 0xf00) | (c >> 8 & 0xf0) | (c >> 4 & 0xf);
				if (format == TYPE_USHORT_4444_ARGB) {
					s |= c >>> 16 & 0xf000;
				}
				pixels[offset + row * scanlength + col] = (short) s;
			}
		}
	}

	/** Draws 16-bit pixels; with transparency, the alpha of format 4444 is blended. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		// The manipulation argument is never read, so pixels are drawn unflipped and unrotated,
		// unlike Nokia's DirectGraphics, which applies the flip and rotate flags given in it.
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int s = pixels[offset + row * scanlength + col];
				int a = format == TYPE_USHORT_4444_ARGB && transparency ? s >> 12 & 0xf : 0xf;
				rgb[row * width + col] = expand(a) << 24 | expand(s >> 8 & 0xf) << 16 | expand(s >> 4 & 0xf) << 8 | expand(s & 0xf);
			}
		}
		drawClipped(rgb, width, x, y, height, transparency);
	}

	/** Draws the part of a block of ARGB pixels that lies inside the clip and the screen. */
	private void drawClipped(int[] rgb, int width, int x, int y, int height, boolean alpha) {
		Image image = ((DisplayGraphics) g).getImage();
		int left = Math.max(x, Math.max(g.getClipX(), -g.getTranslateX()));
		int top = Math.max(y, Math.max(g.getClipY(), -g.getTranslateY()));
		int right = Math.min(x + width, Math.min(g.getClipX() + g.getClipWidth(), image.getWidth() - g.getTranslateX()));
		int bottom = Math.min(y + height, Math.min(g.getClipY() + g.getClipHeight(), image.getHeight() - g.getTranslateY()));
		if (left < right && top < bottom) {
			g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, alpha);
		}
	}

	private static int expand(int nibble) {
		return nibble << 4 | nibble;
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
		fillPolygon(new int[]{x1, x2, x3}, 0, new int[]{y1, y2, y3}, 0, 3, argb);
	}

	/** Fills the polygon (even-odd rule) in the ARGB colour, its alpha blended with what is below. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		int width = maxX - minX, height = maxY - minY;
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			double py = minY + row + 0.5;
			for (int col = 0; col < width; col++) {
				double px = minX + col + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
						inside = !inside;
					}
				}
				if (inside) {
					rgb[row * width + col] = argb;
				}
			}
		}
		drawClipped(rgb, width, minX, minY, height, true);
	}
}
