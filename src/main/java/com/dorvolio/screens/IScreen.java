/*
 * A screen offers init for setup and draw, given the current time.
 */
package com.dorvolio.screens;

import javax.microedition.lcdui.Graphics;

public interface IScreen {
	void draw(Graphics g, long currentTime);
	void init(Graphics g);
}
