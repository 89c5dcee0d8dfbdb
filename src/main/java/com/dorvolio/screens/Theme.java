/*
 * Static drawing helpers shared by the screens: a shaded band between two black lines, used here
 * for header and soft-key bars; one-line message boxes centered vertically on the canvas; and a
 * multi-line information box. The boxes take text widths from the font already set on the
 * Graphics, so callers set the font first.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Theme {
	/**
	 * The fill covers startY+1 through startY+height, and the bottom line is drawn over its last
	 * row, so the band spans height+1 rows including both lines.
	 */
	public static void drawFader(ChesscomCanvas canvas, Graphics g, int startY, int height){
		g.setColor(0, 0, 0);
		g.drawLine(0, startY, canvas.width, startY);
		g.setColor(225, 225, 205);
		g.fillRect(0, startY+1, canvas.width, height);
		g.setColor(0, 0, 0);
		g.drawLine(0, startY+height, canvas.width, startY+height);
	}
	
	/**
	 * Draws a 20-pixel-high blue box across the canvas, its top 10 pixels above the middle, with
	 * the text centered horizontally. With a sign, the image sits 10 pixels left of the centered
	 * text start and the text moves 9 pixels right.
	 */
	public static void drawConfirmationCentered(ChesscomCanvas canvas, Graphics g, String confirmText, Image sign){
		
		int boxTop = canvas.height/2 - 10;
		
		g.setColor(204, 238, 255);
		g.fillRect(5, boxTop, canvas.width-10, 20);
		g.setColor(0, 85, 136);
		g.drawRect(5, boxTop, canvas.width-10, 20);
		
		int width = g.getFont().stringWidth(confirmText);
		int xPos = canvas.width/2 - width/2;
		if (sign != null) {
			g.drawImage(sign, xPos-10, boxTop+4, Graphics.TOP | Graphics.LEFT);
			g.drawString(confirmText, xPos+9, boxTop+3, Graphics.TOP | Graphics.LEFT);
		}
		else
			g.drawString(confirmText, xPos, boxTop+3, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Same layout as drawConfirmationCentered, drawn in yellow and red for errors.
	 */
	public static void drawErrorCentered(ChesscomCanvas canvas, Graphics g, String confirmText, Image sign){
		
		int boxTop = canvas.height/2 - 10;
		
		g.setColor(255, 255, 204);
		g.fillRect(5, boxTop, canvas.width-10, 20);
		g.setColor(255, 51, 0);
		g.drawRect(5, boxTop, canvas.width-10, 20);
		
		int width = g.getFont().stringWidth(confirmText);
		int xPos = canvas.width/2 - width/2;
		if (sign != null) {
			g.drawImage(sign, xPos-10, boxTop+4, Graphics.TOP | Graphics.LEFT);
			g.drawString(confirmText, xPos+9, boxTop+3, Graphics.TOP | Graphics.LEFT);
		}
		else
			g.drawString(confirmText, xPos, boxTop+3, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Same box, but the caller gives the text x, which lets drawStatus keep its text still while
	 * the dots change.
	 */
	public static void drawConfirmation(ChesscomCanvas canvas, Graphics g, String confirmText, int xPos, Image sign){
		
		int boxTop = canvas.getHeight()/2 - 10;
		
		g.setColor(204, 238, 255);
		g.fillRect(5, boxTop, canvas.width-10, 20);
		g.setColor(0, 85, 136);
		g.drawRect(5, boxTop, canvas.width-10, 20);

		if (sign != null) {
			g.drawImage(sign, xPos-10, boxTop+4, Graphics.TOP | Graphics.LEFT);
			g.drawString(confirmText, xPos+9, boxTop+3, Graphics.TOP | Graphics.LEFT);
		}
		else
			g.drawString(confirmText, xPos, boxTop+3, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * The box height grows with the number of lines plus 10 pixels of padding, and each line is
	 * centered on its own width; an empty array gives a 10-pixel box.
	 */
	public static void drawInformation(ChesscomCanvas canvas, Graphics g, String[] confirmText){
		Font font = g.getFont();
		int no_items = confirmText.length;
		int lineHeight = font.getHeight();
		int height = no_items*lineHeight;
		int boxTop = canvas.height/2 - height/2;
		
		g.setColor(204, 238, 255);
		g.fillRect(5, boxTop, canvas.width-10, height+10);
		g.setColor(0, 85, 136);
		g.drawRect(5, boxTop, canvas.width-10, height+10);
		
		for (int i =0; i< confirmText.length; i++) {
			int xPos = canvas.width/2 - font.stringWidth(confirmText[i])/2;
			g.drawString(confirmText[i], xPos, i*lineHeight+boxTop+5, Graphics.TOP | Graphics.LEFT);
		}
	}
}
