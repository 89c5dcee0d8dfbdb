/*
 * Holds three user settings (board size, which games to list, and whether the analysis board
 * applies rules) and lets the user change them with keys or the pointer. loadSettings picks a size
 * default from the screen, overrides the values with a three-letter string from the store, and
 * writes the result back. Leaving the screen saves the same string and copies the values into the
 * board, games list and analysis screens. Rows 0 to 2 are the settings, and row SETTINGS is the
 * Back soft key.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.input.Keys;
import com.dorvolio.input.Pointer;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SettingsScreen implements IScreen {
	private ChesscomCanvas canvas;
	
	private Image settingsicon;
	private Font smallBoldFont;
	
	private int selectedY = 0;
	/**
	 * Number of setting rows, which is also the index of the Back row.
	 */
	private static final int SETTINGS = 3;
	
	/**
	 * Index into boardSize; the same number is handed to the board screen as its size.
	 */
	public int boardSizeCounter = 1;
	private String [] boardSize = {"Small", "Normal", "Large", "Very Large"};
	public boolean viewAllGames = false;
	public boolean analysisRules = true; 
	
	public SettingsScreen(ChesscomCanvas canvas) throws IOException {
		this.canvas = canvas;
		settingsicon = Image.createImage("/res/settingsicon.png");
	}
	
	public void draw(Graphics g, long duration){
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width,canvas.height);
	    // Input is handled before painting, so a change shows in the same draw.
	    handleInput();  						
				
		int smallHeight = smallBoldFont.getHeight();
		int lineHeight = 3*smallHeight/2;
		
		Theme.drawFader(canvas, g, 0, lineHeight-4);
	    int iconWidth = smallBoldFont.stringWidth("Settings") + 16 + 1;
	    g.drawImage(settingsicon, canvas.width/2 - iconWidth/2, 1, Graphics.TOP | Graphics.LEFT);
	    
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		
		g.drawString("Settings", canvas.width/2 - iconWidth/2 + 16+1, 2, Graphics.TOP | Graphics.LEFT);
		
		if (selectedY < SETTINGS) {
			g.setColor(205, 205, 185);
			g.fillRect(2, lineHeight+5+selectedY*lineHeight, canvas.width-4, smallHeight+5);	
		}
		g.setColor(0, 0, 0);
		// In all three rows the values start 20 pixels past this label's width, so they line up in
		// one column.
		int anaBoardLength = smallBoldFont.stringWidth("Analysis Board:");
		g.drawString("Board Size:", 5, lineHeight+8, Graphics.TOP | Graphics.LEFT);
		g.drawString(boardSize[boardSizeCounter], 5+ anaBoardLength+20, lineHeight+8, Graphics.TOP | Graphics.LEFT);
		
		g.drawString("View Games:", 5, 2*lineHeight+8, Graphics.TOP | Graphics.LEFT);
		g.drawString((viewAllGames ? "All" : "Pending"), 5+anaBoardLength+20, 2*lineHeight+8, Graphics.TOP | Graphics.LEFT);
		
		g.drawString("Analysis Board:", 5, 3*lineHeight+8, Graphics.TOP | Graphics.LEFT);
		g.drawString((analysisRules ? "Rules On" : "Rules Off"), 5+anaBoardLength+20, 3*lineHeight+8, Graphics.TOP | Graphics.LEFT);
		
		Theme.drawFader(canvas, g, canvas.height - 3 * smallHeight / 2+4, 3 * smallHeight / 2-4);
		
		// Selected Menu
		if (selectedY==SETTINGS) {
			g.setColor(185,185,165);
			g.fillRect(1,canvas.height - 3 * smallHeight / 2+6, canvas.width / 3, smallHeight);
		}
		
		g.setColor(0, 0, 0);
		g.drawString("Back", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
	}	
	
	private void handleInput(){
		Keys keys = canvas.getKeys();
		Pointer pointer = canvas.getPointer();
		
		if (keys.up) selectedY--;
		if (keys.down) selectedY++;
		if (selectedY<0) selectedY=0;
		if (selectedY>SETTINGS) selectedY=SETTINGS;
		
		if (keys.fire || pointer.fire) {
			handlePressed();
		}
		// Left or right on a setting row advances it just like fire; both directions step forward.
		if ( (selectedY < SETTINGS) && (keys.left || keys.right) ) {
			handlePressed();
		}	
		
		if (keys.menuLeft){
			handleLeftMenu();
		} 
	}
	
	
	private void handleLeftMenu(){
		gotoGamesListScreen();
	}
	
	
	/**
	 * Board size wraps around: from Very Large (3), the next press gives 0, which is Small.
	 */
	private void handlePressed(){
		switch (selectedY){
		case 0: 
			boardSizeCounter++;
			if (boardSizeCounter > boardSize.length-1) boardSizeCounter = 0;
			break;
		case 1: 
			viewAllGames = !viewAllGames;
			break;
		case 2: 
			analysisRules = !analysisRules;
			break;
		case 3: 
			gotoGamesListScreen();
			break;
		}
	}
	
	public void init(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width,canvas.height);
		smallBoldFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	/**
	 * Applies the stored settings at start-up and pushes them to the board, games list and
	 * analysis screens.
	 */
	public void loadSettings(){  
		// Default selection according to the screen size
		int height = Math.min(canvas.width,canvas.height);
		// Below 230 pixels the current value is kept (1 from the field unless it was changed); for
		// example, 320x480 gives a minimum of 320 and selects Large.
		if (height >= 230) boardSizeCounter = 1;
		if (height >= 310) boardSizeCounter = 2;
		if (height >= 470) boardSizeCounter = 3;
		
		canvas.boardScreen.boardSize = boardSizeCounter;
		
		canvas.gamesListScreen.viewAllGames = false;
		canvas.analysisScreen.rules = true;
		
		try {
			String data = canvas.midlet.store.loadSettings();
			// Each position is optional. For example, "LAF" gives Large, all games and rules off.
			// An unknown first letter, including the N saved for Normal, falls back to Normal.
			if (data != null){
				if (data.length() >= 1) {
					if ("S".equals(data.substring(0,1))) boardSizeCounter = 0;
					else if ("L".equals(data.substring(0,1))) boardSizeCounter = 2;
					else if ("V".equals(data.substring(0,1))) boardSizeCounter = 3;
					else boardSizeCounter = 1;
					canvas.boardScreen.boardSize = boardSizeCounter;
				}
				if (data.length() >= 2) {
					viewAllGames = "A".equals(data.substring(1,2));
					canvas.gamesListScreen.viewAllGames = viewAllGames;
				}
				if (data.length() >= 3) {
					analysisRules = "N".equals(data.substring(2,3));
					canvas.analysisScreen.rules = analysisRules;
				}
			}
		} catch (Exception e) {
			System.out.println("Settings NOT loaded...");
		}
		
		// Writes the merged values back as a full three-letter string.
		saveSettings();
	}
	
	private void saveSettings(){
		try {
			// The first letter of the size name, then A or P, then N or F; for example, Normal
			// with pending games and rules on is saved as "NPN".
			String data = boardSize[boardSizeCounter].substring(0,1) + (viewAllGames ? "A" :"P") + (analysisRules ? "N" :"F");
				canvas.midlet.store.saveSettings(data);
		} catch (Exception e) {
			System.out.println("Settings NOT saved...");
		}
	}
	
	/**
	 * Saves the settings and copies them into the other screens before switching, so the games
	 * list and later screens use the new values.
	 */
	private void gotoGamesListScreen(){
		saveSettings();
		canvas.boardScreen.boardSize = boardSizeCounter;
		
		canvas.gamesListScreen.viewAllGames = viewAllGames;
		canvas.analysisScreen.rules = analysisRules;
		
		canvas.setScreen(canvas.gamesListScreen);
	}
	
}
