// Stand-in for the phone maker's device class com.hellomoto.fullscreen.FullCn, which no registry
// serves. On that phone it is a full-screen Canvas; here it is a plain Canvas, so the soft-key
// labels stay visible in MicroEmulator.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
