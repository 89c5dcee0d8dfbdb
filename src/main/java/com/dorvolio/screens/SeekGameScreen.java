/*
 * Shows open challenges fetched from the server and lets the user pick one and accept it after a
 * confirmation. init resets the state and starts a background thread whose run method loads the
 * list, while draw repaints the table and reads keys only when no fetch or accept is in progress.
 * Key handling moves between states: browsing, confirming (seekConfirm), accepting (acceptingSeek,
 * handed to AcceptSeekThread), and the failed and seekAccepted dialogs, each of which is cleared
 * by a soft key. The row index numberOfSeeks stands for the soft-key bar below the list, and
 * selectedX chooses its left or right key.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.Seek;
import com.dorvolio.input.Keys;
import com.dorvolio.internet.AcceptSeekThread;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SeekGameScreen implements IScreen, Runnable {
	private ChesscomCanvas canvas;
	
	private Image seekicon;
	private Image errorMark;
	private Image chess960;
	private Font smallBoldFont;
	private Font smallFont;
	
	/**
	 * When selectedY is on the soft-key bar, 0 picks the left soft key and 1 picks the right one.
	 */
	private int selectedX = 0;
	/**
	 * Index of the highlighted row: 0 to numberOfSeeks-1 are challenges, and numberOfSeeks is the
	 * soft-key bar.
	 */
	public int selectedY = 0;
	
	public boolean failed = false;
	public String errorMessage;
	
	/**
	 * Set from seeks.length by run; it stays 0 while loading, after a failure, or when the server
	 * returns null.
	 */
	public int numberOfSeeks = 0;
	/**
	 * True while run is fetching; during that time draw skips input and shows the animated status
	 * box instead.
	 */
	private boolean gettingSeeks = false;
	public boolean acceptingSeek = false;
	public boolean seekAccepted = false; 
	public boolean seekConfirm = false; 
	public Seek[] seeks;
	public int acceptId;
	/**
	 * Row of the challenge being confirmed, kept here because confirm moves selectedY to the
	 * soft-key bar.
	 */
	private int selAcceptId;
	
	public SeekGameScreen(ChesscomCanvas canvas) throws IOException {
		this.canvas = canvas;
		seekicon = Image.createImage("/res/seekicon.png");
		errorMark = Image.createImage("/res/errormark.png");
		chess960 = Image.createImage("/res/chess960.png");
	}
	
	/**
	 * Repaints the whole screen: header, column titles, visible rows, scrollbar, soft keys and any
	 * dialog, then either handles keys or draws the progress box. The fonts come from init, so
	 * init must run first.
	 */
	public void draw(Graphics g, long duration){
		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width,canvas.height);
				
		int smallHeight = smallBoldFont.getHeight();
		int lineHeight = 3*smallHeight/2;
		
		Theme.drawFader(canvas, g, 0, lineHeight-4);
	    int iconWidth = smallBoldFont.stringWidth("Open Seeks") + 16;
	    g.drawImage(seekicon, canvas.width/2 - iconWidth/2, 2, Graphics.TOP | Graphics.LEFT);
	    
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		
		g.drawString("Challenges", canvas.width/2 - iconWidth/2 + 16, 2, Graphics.TOP | Graphics.LEFT);
		
		g.drawString("Opponent", 5, lineHeight+2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Play As", canvas.width/2, lineHeight+2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Move", 3*canvas.width/4, lineHeight+2, Graphics.TOP | Graphics.LEFT);
		
		boolean scrollbar = false;
		// Space left between the column titles and the soft-key band: the header, the title row
		// and the band take one lineHeight each, and 4 pixels are added back.
		int resultsHeight = canvas.height - 2*lineHeight - lineHeight + 4;
		int scrollbarHeight = 0;
		int deltaY = 0;
		int visibleItems = numberOfSeeks;
		int startIndex = 0; 
		// Example with lineHeight 21 on a 200-pixel canvas: resultsHeight is 141, and 10 seeks
		// need 210, so the thumb is 141*141/210 = 94 high, each row step moves it 141*21/210 = 14
		// pixels, and 141/21+1 = 7 rows are drawn.
		if (numberOfSeeks*lineHeight > resultsHeight) {
			scrollbar = true;
			scrollbarHeight = resultsHeight*resultsHeight/(numberOfSeeks*lineHeight);
			deltaY = resultsHeight*lineHeight/(numberOfSeeks*lineHeight);
			visibleItems = resultsHeight/lineHeight + 1;
			// Keeps the selected row in the window: with the numbers above, selectedY 8 gives
			// (10*21-141)/21 = 3 as the first drawn row.
			startIndex = ((selectedY+2)*lineHeight > resultsHeight) ? ((selectedY+2)*lineHeight - resultsHeight)/lineHeight : 0;
			// On the soft-key bar the window is pulled back one row: with 10 seeks, selectedY 10
			// gives 5 and then 4, so rows 4 to 9 are drawn.
			if (selectedY == numberOfSeeks) startIndex--;
		}
		
		g.setFont(smallFont);
		for (int i=startIndex;i<(startIndex+visibleItems);i++){
			if (i >= numberOfSeeks) break;
			if (i%2 == 0){
				g.setColor(235, 235, 215);
			} else {
				g.setColor(255, 255, 255);
			}
			g.fillRect(0, 2*lineHeight+(i-startIndex)*lineHeight, canvas.width,lineHeight);
			
			if (i==selectedY) {
				g.setColor(195,195,175);
				g.fillRect(0, 2*lineHeight+(selectedY-startIndex)*lineHeight, canvas.width,lineHeight);
				g.setColor(0,0,0);
				g.drawRect(0,2*lineHeight+(selectedY-startIndex)*lineHeight,canvas.width-1,lineHeight-1);
				g.drawRect(1,2*lineHeight+(selectedY-startIndex)*lineHeight+1,canvas.width-3,lineHeight-3);
			}
			
			
			g.setColor(0, 0, 0);
			// Each column is clipped at the next column's left edge so long text is cut rather
			// than overlapping; the last setClip restores the full screen for the drawing that
			// follows.
			g.setClip(0, 0, canvas.width/2-1, canvas.height);
			int startX = 0;
			// Chess960 seeks get an icon, and the opponent name moves 15 pixels right to make room
			// for it.
			if (seeks[i].chess960) {
				g.drawImage(chess960, 4, 2*lineHeight+(i-startIndex)*lineHeight+2, Graphics.TOP | Graphics.LEFT);
				startX = 15;
			}
			g.drawString(seeks[i].opponent, 5+startX, 2*lineHeight+(i-startIndex)*lineHeight+2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 3*canvas.width/4-1, canvas.height);
			g.drawString(seeks[i].iPlayAs, canvas.width/2, 2*lineHeight+(i-startIndex)*lineHeight+2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, canvas.width, canvas.height);
			g.drawString(seeks[i].perMove, 3*canvas.width/4, 2*lineHeight+(i-startIndex)*lineHeight+2, Graphics.TOP | Graphics.LEFT);
		}
		
		if (numberOfSeeks == 0 && !gettingSeeks) {
			g.setColor(0,0,0);
			g.drawString("No Open Seeks...", 5, 2*lineHeight+2, Graphics.TOP | Graphics.LEFT);
		}
		
		if (scrollbar) {
			g.setColor(255,255,255);
			g.fillRect(canvas.width-6, 2*lineHeight, 6, resultsHeight);
			g.setColor(0,0,0);
			g.drawRect(canvas.width-6, 2*lineHeight, 5, resultsHeight);
			g.setColor(195,195,175);
			// The thumb moves deltaY pixels for each row hidden above the window.
			g.fillRect(canvas.width-5, 2*lineHeight+deltaY*startIndex, 4, scrollbarHeight);
			g.setColor(0,0,0);
			g.drawRect(canvas.width-6, 2*lineHeight+deltaY*startIndex, 5, scrollbarHeight-1);
		}
		
		Theme.drawFader(canvas, g, canvas.height - lineHeight+4, lineHeight-4);
		
		// On the soft-key bar, the left key is highlighted in the two dialogs and when OK is
		// chosen during confirmation; otherwise the right key is highlighted.
		if (selectedY==numberOfSeeks) {
			g.setColor(185,185,165);

			if (failed || seekAccepted || (seekConfirm && selectedX==0)) {
				g.fillRect(1,canvas.height - 3 * smallHeight / 2+6, canvas.width / 3, smallHeight);
			} else {
				g.fillRect(canvas.width-canvas.width/3-1,canvas.height - 3 * smallHeight / 2+6, canvas.width / 3, smallHeight);
			}
		} 
		
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		if (failed){
			g.drawString("Cancel", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
		} else if (seekAccepted){
			g.drawString("OK", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
		} else if (seekConfirm){  
			g.drawString("OK", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Cancel", canvas.width-5, canvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			// Accept is greyed while the soft-key bar is selected, because no challenge row is
			// highlighted then.
			if (selectedY==numberOfSeeks) g.setColor(170,170,170);
			g.drawString("Accept", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0, 0, 0);
			g.drawString("Back", canvas.width-5, canvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		
		if (failed){
			Theme.drawErrorCentered(canvas, g, errorMessage, errorMark);
		} else if (seekConfirm) {
			Theme.drawConfirmationCentered(canvas, g, "Accept Challenge?", null);
		} else if (seekAccepted) {
			Theme.drawConfirmationCentered(canvas, g, "New Game Started.", null);
		}
		
		// Keys are read only when neither a fetch nor an accept is running; otherwise the status
		// box is drawn.
		if (!gettingSeeks && !acceptingSeek)
			handleInput();
		else
			drawStatus(g, duration);
	}	
	
	/**
	 * Adds a trailing dot every 500 ms in a cycle of three: a duration of 1250 gives (1250/500)%3
	 * = 2, so two dots are drawn.
	 */
	private void drawStatus(Graphics g, long duration){
		String message = "Getting Challenges.";
		if (acceptingSeek) message = "Accepting Challenge.";
		g.setFont(smallBoldFont);
		// The width is measured with one extra dot and used for every phase, so the text keeps the
		// same start while the dots change.
		int textlength = smallBoldFont.stringWidth(message+".");
		
		if (((duration/500)%3)==0) Theme.drawConfirmation(canvas, g, message, canvas.width/2 - textlength/2, null);
		if (((duration/500)%3)==1) Theme.drawConfirmation(canvas, g, message+".", canvas.width/2 - textlength/2, null);
	    if (((duration/500)%3)==2) Theme.drawConfirmation(canvas, g, message+"..", canvas.width/2 - textlength/2, null);
	}
	
	/**
	 * Up and down move the cursor only while browsing, clamped to 0..numberOfSeeks; in the confirm
	 * dialog, left and right pick OK or Cancel instead. Fire is handled before the soft keys, and
	 * menuLeft takes precedence over menuRight.
	 */
	private void handleInput(){
		
		Keys keys = canvas.getKeys();
		if (seekConfirm){
			if (keys.left) selectedX = 0;
			if (keys.right) selectedX = 1;
		} else if (!failed && !seekAccepted) { 
			if (keys.up) selectedY--;
			if (keys.down) selectedY++;
			if (selectedY<0) selectedY=0;
			if (selectedY>numberOfSeeks) selectedY=numberOfSeeks;
		}
		
		if (keys.fire) {
			handlePressed();
		}

		if (keys.menuLeft){
			handleLeftMenu();
		} else if (keys.menuRight){
			handleRightMenu();
		} 
	}
	
	/**
	 * Right soft key: Cancel in the confirm dialog, Back to the games list while browsing, and
	 * nothing in the failed or accepted dialogs.
	 */
	private void handleRightMenu(){
		if (seekConfirm) {
			seekConfirm = false; 
		} else if (!failed && !seekAccepted) {
			gotoGamesListScreen();
		}
	}
	
	/**
	 * Left soft key: dismisses the failed or accepted dialog and moves selectedX back to the right
	 * key, sends the accept after a confirmation, or opens the confirmation when a challenge row
	 * is highlighted.
	 */
	private void handleLeftMenu(){
		if (failed){
			failed = false;
			selectedX = 1;
		} else if (seekAccepted){
			seekAccepted=false;
			selectedX=1;
		} else if (seekConfirm) {
			seekConfirm = false;
			accept();
		} else if (numberOfSeeks > 0 && selectedY != numberOfSeeks) { 
			confirm();
		} 
	}
	
	/**
	 * Fire dismisses a dialog, acts as the chosen soft key when the bar is selected (the only case
	 * with an empty list), or otherwise asks for confirmation of the highlighted challenge.
	 */
	private void handlePressed(){
		
		if (failed){
			failed = false;
			selectedX = 1;
		} else if (seekAccepted){
			seekAccepted = false;
			selectedX = 1;
		} else if (selectedY==numberOfSeeks){
			if (selectedX==0) handleLeftMenu();
			else handleRightMenu();
		} else {
			confirm();
		}
	}
	
	private void confirm() {
		// The selected challenge has to be confirmed before it is accepted
		seekConfirm = true;
		selAcceptId = selectedY;
		selectedY = numberOfSeeks;
	}
	
	private void accept() {
		// Parks the cursor on the soft-key bar with the left key chosen and sets acceptingSeek,
		// which stops input in draw. acceptId is filled in before the thread starts, and the
		// thread is given this screen.
		selectedY = numberOfSeeks;
		selectedX = 0;
		acceptingSeek = true; 
		acceptId = seeks[selAcceptId].id;
		new AcceptSeekThread(canvas,this).start();
	}

	/**
	 * Must run before draw, because draw uses the fonts created here. Clears every flag and the
	 * old list, then starts run on a new thread with gettingSeeks already true, so no keys are
	 * read until the fetch ends.
	 */
	public void init(Graphics g) {
		smallBoldFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width,canvas.height);
		acceptingSeek = false;	
		seekAccepted = false;
		acceptId = -1;

		failed = false;
		
		selectedX = 1;
		selectedY = 0;
		selAcceptId = 0;
		
		numberOfSeeks = 0;
		seeks = null;
		
		gettingSeeks = true;
		
		new Thread(this).start();
	}

	/**
	 * Runs on the thread started by init. A null list leaves numberOfSeeks at 0, which draw
	 * reports as no open seeks. An IOException sets failed and errorMessage for the error dialog.
	 * The finally block clears gettingSeeks on every path so that input resumes.
	 */
	public void run() {
		try {
			seeks = canvas.midlet.internet.getSeeksList(-1);
			if (seeks!=null){
				numberOfSeeks = seeks.length;
			}
		} catch (IOException e) {
			System.out.println("Could not connect. " + e.getMessage());
			errorMessage = e.getMessage();
			failed = true;
		} finally {
			gettingSeeks = false;
		}
	}
	
	private void gotoGamesListScreen(){
		canvas.setScreen(canvas.gamesListScreen);
	}
}
