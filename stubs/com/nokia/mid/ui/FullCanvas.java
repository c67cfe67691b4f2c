// Stands in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen, through MIDP 2.0's full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		// Nokia's FullCanvas rejects addCommand; this stub does not.
		setFullScreenMode(true);
	}
}
