// Stands in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images mirrored or turned. Each manipulation is the MIDP 2.0 Sprite transform that does
 * the same.
 */
public interface DirectGraphics
{
	/** mirror left-right */
	public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
	/** mirror top-bottom */
	public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;
	/** turn 180 degrees */
	public static final int ROTATE_180 = Sprite.TRANS_ROT180;

	/**
	 * Nokia's DirectGraphics also draws pixels and polygons; this stub has only drawImage.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
