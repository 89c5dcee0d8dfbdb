/*
 * Shows the player's pending games, fetched on a worker thread, as a scrolling list between a
 * title bar and a soft-key bar, with overlays for a menu, an about box, an update notice, an error
 * and a loading animation. draw paints each frame and, while no fetch is running, also reads keys
 * through handleInput. handleInput routes fire and the two soft keys to the menu, the list or
 * whichever dialog is open. init creates the fonts, builds the other screens once, and starts run
 * on a new thread when getGames is set; run stores the result through setChessGames and clears
 * gettingGames. The goto methods set getGames so that coming back from the board, settings or game
 * creation screens keeps the current list, while going back to login causes a new fetch.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.chessboard.ChessGame;
import com.dorvolio.input.Keys;
import com.dorvolio.internet.RefreshThread;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GamesListScreen implements IScreen, Runnable{
	private ChesscomCanvas canvas;
	
	private Image mygamesicon;
	private Image errorMark;
	private Image online;
	private Image chess960;
	
	private Font smallBoldFont;
	private Font smallFont;
	
	/**
	 * Row under the cursor; the value numberOfGames, one past the last game, selects the soft-key
	 * bar instead, and selectedX then picks its left (0) or right (1) half.
	 */
	private int selectedY = 0;
	private int selectedX = 0;
	/**
	 * Index into the seven menu entries, 0 to 6, in the order draw lists them and
	 * handleMenuPressed handles them.
	 */
	private int menuSelected = 0;
	
	private boolean menu = false;
	private boolean about = false;
	
	public boolean secureAccepted = false;
	
	/**
	 * While true, draw shows the loading animation and skips handleInput, so no keys are read
	 * during a fetch.
	 */
	public boolean gettingGames = false;
	
	public ChessGame[] chessGames;
	public int numberOfGames = 0;
	
	/**
	 * firstInit makes init build the other screens only once; getGames decides whether the next
	 * init starts a fetch.
	 */
	private boolean firstInit = true;
	private boolean getGames = true;
	
	public boolean showVersion = false;
	
	public boolean failed = false;
	public String errorMessage;
	
	public String membershipLevel;
	
	/**
	 * Passed to the list request, and makes removeChessGame keep a finished move's game in the
	 * list instead of dropping it.
	 */
	public boolean viewAllGames = false;
	
	/**
	 * Fonts are not set here but in init, so init must run before the first draw.
	 */
	public GamesListScreen(ChesscomCanvas canvas) throws IOException {
		this.canvas = canvas;
		mygamesicon = Image.createImage("/res/mygamesicon.png");
		errorMark = Image.createImage("/res/errormark.png");
		online = Image.createImage("/res/online.png");
		chess960 = Image.createImage("/res/chess960.png");
	}

	public void draw(Graphics g, long currentTime) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width, canvas.height);
		int fontHeight = smallBoldFont.getHeight();
		// Each bar and row is one and a half font lines tall; a font height of 12 gives 18-pixel
		// rows.
		int boxHeight = 3*fontHeight/2;
		Theme.drawFader(canvas, g, 0, boxHeight - 4);
		int titleWidth = smallBoldFont.stringWidth("Games") + 16;
		g.drawImage(mygamesicon, canvas.width/2 - titleWidth/2, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		g.drawString("Games", canvas.width/2 - titleWidth/2 + 16, 2, Graphics.TOP | Graphics.LEFT);
		int timeLeft = 19*canvas.width/24 - smallBoldFont.stringWidth("time left")/2;
		g.drawString("Opponent", 5, boxHeight + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Time Left", timeLeft, boxHeight+2, Graphics.TOP | Graphics.LEFT);
		
		boolean scrollbar = false;
		// The title bar, header row and soft-key bar take three rows; with height 320 and 18-pixel
		// rows this leaves 320 - 54 + 4 = 270.
		int gamesListHeight = canvas.height - 2*boxHeight - boxHeight + 4;
		int scrollbarHeight = 0;
		int scrollbarOffset = 0;
		int startList = 0;
		int endList = numberOfGames;
		// When the games do not fit, show only a window of rows that follows the selection
		if (numberOfGames*boxHeight > gamesListHeight) {
			scrollbar = true;
			// Thumb length is the list height scaled by the visible share: 20 games of 18 pixels
			// give 270*270/360 = 202.
			scrollbarHeight = (gamesListHeight*gamesListHeight/(numberOfGames*boxHeight));
			// Thumb step per scrolled row, multiplied by startList when drawn: 270*18/360 = 13.
			scrollbarOffset  = gamesListHeight*boxHeight/(numberOfGames*boxHeight);
			// endList becomes a window size here: 270/18 = 15 full rows, plus one so a partly
			// visible row at the bottom is also drawn.
			endList = gamesListHeight/boxHeight;
			endList++;
			// Scrolls so the selected row and the one below it stay inside; with selectedY 15,
			// (17*18 - 270)/18 = 2.
			if ((selectedY+2)*boxHeight > gamesListHeight) {
				startList = ((selectedY+2)*boxHeight - gamesListHeight)/boxHeight;
			}
			if (selectedY == numberOfGames) startList--;
		}
		g.setFont(smallFont);
		// Window rows that would fall past the last game are skipped by the check below.
		for (int i = startList; i < endList + startList; i++) {
			if (i < numberOfGames) {
				if (i%2 == 0) {
					g.setColor(235, 235, 215);
				} else {
					g.setColor(255, 255, 255);
				}
				g.fillRect(0, 2*boxHeight + (i - startList)*boxHeight, canvas.width, boxHeight);
				// The selected row gets a darker fill and a double border over its stripe.
				if (i == selectedY) {
					g.setColor(195, 195, 175);
					g.fillRect(0, 2*boxHeight + (selectedY - startList)*boxHeight, canvas.width, boxHeight);
					g.setColor(0, 0, 0);
					g.drawRect(0, 2*boxHeight + (selectedY - startList)*boxHeight, canvas.width - 1, boxHeight - 1);
					g.drawRect(1, 2*boxHeight + (selectedY - startList)*boxHeight + 1, canvas.width - 3, boxHeight - 3);
				}
				g.setColor(0, 0, 0);
				// Clip to the left of the time column so a long name or the online icon cannot
				// overlap it; the full clip is restored after.
				g.setClip(0, 0, timeLeft - 1, canvas.height);
				int offset = 0;
				// Variant games get an icon, and the name moves 15 pixels right to make room for
				// it.
				if (chessGames[i].chess960) {
					g.drawImage(chess960, 4, 2*boxHeight + (i - startList)*boxHeight + 2, Graphics.TOP | Graphics.LEFT);
					offset += 15;
				}
				g.drawString(chessGames[i].opponent, 5 + offset, 2*boxHeight + (i - startList)*boxHeight + 2, Graphics.TOP | Graphics.LEFT);
				int opponentWidth = smallFont.stringWidth(chessGames[i].opponent);
				if (chessGames[i].online) g.drawImage(online, 5 + opponentWidth + 1 + offset, 2*boxHeight + (i - startList)*boxHeight + 4, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, canvas.width, canvas.height);
				// Time is shown only when it is the player's move, centered at 19/24 of the width
				// like the header.
				if (chessGames[i].myMove) {
					g.drawString(chessGames[i].timeLeft, 19*canvas.width/24, 2*boxHeight + (i - startList)*boxHeight + 2, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("Waiting", 19*canvas.width/24, 2*boxHeight + (i - startList)*boxHeight + 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		// Shown only after a fetch has finished with an empty list, not while one is running.
		if (numberOfGames == 0 && !gettingGames) {
			g.setColor(0, 0, 0);
			g.drawString("No games pending...", 5, 2*boxHeight+2, Graphics.TOP | Graphics.LEFT);
		}
		if (scrollbar) {
			g.setColor(255, 255, 255);
			g.fillRect(canvas.width - 6, 2*boxHeight, 6, gamesListHeight);
			g.setColor(0, 0, 0);
			g.drawRect(canvas.width - 6, 2*boxHeight, 5, gamesListHeight);
			g.setColor(195, 195, 175);
			g.fillRect(canvas.width - 5, 2*boxHeight + scrollbarOffset*startList, 4, scrollbarHeight);
			g.setColor(0, 0, 0);
			g.drawRect(canvas.width - 6, 2*boxHeight + scrollbarOffset*startList, 5, scrollbarHeight - 1);
		}
		Theme.drawFader(canvas, g, canvas.height - boxHeight + 4, boxHeight - 4);
		// With the soft-key bar selected, a third-width highlight marks the left or right label.
		if (selectedY == numberOfGames) {
			g.setColor(185, 185, 165);
			if (selectedX == 0) {
				g.fillRect(1, canvas.height - 3*fontHeight/2 + 6, canvas.width/3, fontHeight);
			} else {
				g.fillRect(canvas.width - canvas.width/3 - 1, canvas.height - 3*fontHeight/2 + 6, canvas.width/3, fontHeight);
			}
		}
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		// Labels follow the order handleLeftMenu checks: menu, about, failed, showVersion; only
		// with none open are Menu and Refresh offered.
		if (menu) {			
			g.drawString("Select", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Cancel", canvas.width - 5, canvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			if (about) {
				g.drawString("Cancel", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				if (failed) {
					g.drawString("Cancel", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					if (showVersion) {
						g.drawString("Cancel", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
					} else {
						g.drawString("Menu", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
						g.drawString("Refresh", canvas.width - 5, canvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
			}
		}

		if (about) {
			g.setColor(255, 255, 255);
			g.fillRect(10, boxHeight + 10, canvas.width - 20, canvas.height - 2*boxHeight - 20);
			g.setColor(0, 0, 0);
			g.drawRect(10, boxHeight + 10, canvas.width - 21, canvas.height - 2*boxHeight - 21);
			g.drawImage(canvas.loginScreen.logo, canvas.width/2 - 71, boxHeight + 20, Graphics.TOP | Graphics.LEFT);
			g.setFont(smallBoldFont);
			g.drawString("Chess.com Mobile Java", canvas.width/2, 10 + boxHeight + 80, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Version 2.7", canvas.width/2, 90 + 2*boxHeight, Graphics.TOP | Graphics.HCENTER);
			g.drawString("support@mobileapp.example", canvas.width/2, 90 + 3*boxHeight, Graphics.TOP | Graphics.HCENTER);
		}
		
		if (showVersion && !gettingGames) {
			String[] message = {"There is a newer", "version of Mobile", "Chess available.", "Please go to", "http://games.example/mobile", "to update."};
			Theme.drawInformation(canvas, g, message);
		}
		
		if (failed) {
			Theme.drawErrorCentered(canvas, g, errorMessage, errorMark);
		}
		
		// Keys are read in the middle of draw, so a key that opens the menu shows it in this same
		// frame, because the menu is painted afterwards.
		if (gettingGames) {
			drawGettingGames(g, currentTime);
		} else {
			handleInput();
		}
		
		if (menu) {
			// Width fits the widest entry plus 50; the bottom edge sits just above the soft-key
			// bar.
			int menuWidth = smallBoldFont.stringWidth("Start New Game") + 50;
			int menuHeight = 7*fontHeight + 5;
			int menuX = 2;
			int menuY = canvas.height - boxHeight + 2 - menuHeight;
			g.setColor(255, 255, 255);
			g.fillRect(menuX, menuY, menuWidth, menuHeight);
			g.setColor(0, 0, 0);
			g.drawRect(menuX, menuY, menuWidth, menuHeight);
			g.setColor(205, 205, 185);
			g.fillRect(menuX+3, menuY+3 + menuSelected*fontHeight, menuWidth-5, fontHeight);
			g.setColor(0, 0, 0);
			g.setFont(smallFont);
			g.drawString("Refresh Games", menuX+6, menuY+3, Graphics.TOP | Graphics.LEFT);
			g.drawString("Settings", menuX+6, menuY+3+fontHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString("Start New Game", menuX+6, menuY+3+fontHeight*2, Graphics.TOP | Graphics.LEFT);
			g.drawString("Challenges", menuX+6, menuY+3+fontHeight*3, Graphics.TOP | Graphics.LEFT);
			g.drawString("Back to Login", menuX+6, menuY+3+fontHeight*4, Graphics.TOP | Graphics.LEFT);
			g.drawString("About", menuX+6, menuY+3+fontHeight*5, Graphics.TOP | Graphics.LEFT);
			g.drawString("Exit", menuX+6, menuY+3+fontHeight*6, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * currentTime/500 % 3 adds one dot every half second and cycles; at 1200 ms, 2 gives three
	 * dots. The x comes from the two-dot width, so the text start does not shift as the dots
	 * change.
	 */
	private void drawGettingGames(Graphics g, long currentTime) {
		g.setFont(smallBoldFont);
		int stringWidth = smallBoldFont.stringWidth("Getting Games..");
		if ((currentTime/500) % 3 == 0) Theme.drawConfirmation(canvas, g, "Getting Games.", canvas.width/2 - stringWidth/2, null);
		else if ((currentTime/500) % 3 == 1) Theme.drawConfirmation(canvas, g, "Getting Games..", canvas.width/2 - stringWidth/2, null);
		else if ((currentTime/500) % 3 == 2) Theme.drawConfirmation(canvas, g, "Getting Games...", canvas.width/2 - stringWidth/2, null);
	}
	
	/**
	 * In the menu, up and down wrap menuSelected over 0 to 6. On the list, with no dialog open,
	 * selectedY wraps over 0 to numberOfGames inclusive; with 3 games, up from 0 gives -1, then 3,
	 * the soft-key bar. selectedX is clamped to 0 or 1 in both cases. The left soft key takes
	 * priority over the right.
	 */
	private void handleInput() {
		Keys input = canvas.getKeys();
		
		if (menu) {
			if (input.up) menuSelected--;
			if (input.down) menuSelected++;
			if (menuSelected < 0) menuSelected = 6;
			if (menuSelected > 6) menuSelected = 0;
			
			if (input.left) selectedX--;
			if (input.right) selectedX++;
			if (selectedX < 0) selectedX = 0;
			if (selectedX > 1) selectedX = 1;
		} else {
			if (!about && !failed && !showVersion) {
				if (input.up) {
					selectedY--;
				}
				if (input.down) {
					selectedY++;
				}
				if (selectedY < 0) selectedY = numberOfGames;
				if (selectedY > numberOfGames) selectedY = 0;
				
				if (input.left) selectedX--;
				if (input.right) selectedX++;
				if (selectedX < 0) selectedX = 0;
				if (selectedX > 1) selectedX = 1;
			}
		}
		if (input.fire) {
			if (menu) handleMenuPressed();
			else handlePressed();
		}
		if (input.menuLeft) handleLeftMenu();
		else if (input.menuRight) handleRightMenu();
	}

	/**
	 * Closes the menu, or starts a refresh only when no dialog is open.
	 */
	private void handleRightMenu() {
		if (menu) {
			menu = false;
		} else {
			if (!about && !failed && !showVersion) refresh();
		}
	}

	/**
	 * In the menu it acts as Select; otherwise it closes the first open dialog in the order about,
	 * failed, showVersion, or opens the menu if none is open.
	 */
	private void handleLeftMenu() {
		if (menu) {
			handleMenuPressed();
		} else {
			if (about) about = false;
			else if (failed) failed = false;
			else if (showVersion) showVersion = false;
			else menu = true;
		}
	}
	
	/**
	 * selectedX 1, the Cancel side, only closes the menu; entries 1 to 4 leave this screen through
	 * the goto methods.
	 */
	private void handleMenuPressed() {
		if (selectedX == 0) {
			switch (menuSelected) {
			case 0:
				menu = false;
				refresh();
				break;
			case 1:
				gotoSettingsScreen();
				break;
			case 2:
				gotoCreateGamesScreen();
				break;
			case 3:
				gotoSeekGameScreen();
				break;
			case 4:
				gotoLoginScreen();
				break;
			case 5:
				menu = false;
				about = true;
				break;
			case 6:
				canvas.midlet.destroy();
				break;
			}
		} else {
			menu = false;
		}
	}
	
	/**
	 * Fire first dismisses an open dialog; on the soft-key bar it acts as the selected half's soft
	 * key, and on a game row it opens that game.
	 */
	private void handlePressed() {
		if (about) {
			about = false;
		} else if (failed) {
			failed = false;
		} else if (showVersion){ 
			showVersion = false;  
		} else if (selectedY == numberOfGames) {
			if (selectedX == 0)
				handleLeftMenu();
			else handleRightMenu();
		} else gotoBoardScreen();
	}

	/**
	 * Each time the screen is shown, the error and selection are reset.
	 */
	public void init(Graphics g) {
		smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width, canvas.height);
		failed = false;
		selectedY = 0;
		selectedX = 0;
		// On failure firstInit stays true, so the next init tries again, and the error dialog is
		// shown meanwhile.
		if (firstInit) {
			try {
				canvas.boardScreen = new BoardScreen(canvas);
				canvas.analysisScreen = new AnalysisScreen(canvas);
				canvas.createGameScreen = new CreateGameScreen(canvas);
				canvas.seekGameScreen = new SeekGameScreen(canvas);
				canvas.settingsScreen = new SettingsScreen(canvas);
				canvas.settingsScreen.loadSettings();
				firstInit = false;
			} catch (IOException e) {
				System.out.println("Could not load screens. " + e.getMessage());
				errorMessage = e.getMessage();
				failed = true;
			}
			
		}
		// The level of the account logged in now, also after Back to Login and another login.
		if (canvas.boardScreen != null) canvas.boardScreen.membershipLevel = membershipLevel;
		if (getGames) {			
			gettingGames = true;
			new Thread(this).start();
			
		} else if (showVersion) {
			// Without a fetch, the update notice moves the selection straight to the soft-key bar.
			selectedY = numberOfGames;
		}
	}

	public void run() {
		try {
			System.out.println("Getting Games start...");
			// Blocking network call on the worker thread; finally clears gettingGames even on
			// error, so draw resumes input and shows the error dialog.
			setChessGames(canvas.midlet.internet.getChessGamesList(viewAllGames));
			System.out.println("Getting Games end...");
			if (showVersion) {
				selectedY = numberOfGames;
			}
		} catch (IOException e) {
			System.out.println("Could not connect. " + e.getMessage());
			errorMessage = e.getMessage();
			failed = true;
			return;
		} finally {
			gettingGames = false;
		}
	}
	
	/**
	 * Puts a fetched list in place. draw runs on another thread, so the count never passes the
	 * array it indexes: it is lowered before the swap and raised after it.
	 */
	public void setChessGames(ChessGame[] games) {
		if (games != null) numberOfGames = Math.min(numberOfGames, games.length);
		chessGames = games;
		if (chessGames != null) numberOfGames = chessGames.length;
	}
	
	/**
	 * With 3 games, removing index 1 leaves [g0, g2] and numberOfGames 2. In the all-games view
	 * the game stays and is drawn as Waiting.
	 */
	public void removeChessGame(int gameIndex) {
		if (!viewAllGames) {
			chessGames[gameIndex] = null;
			ChessGame[] newChessGames = new ChessGame[chessGames.length - 1];
			int index = 0;
			for (int i = 0; i < chessGames.length; i++) {
				if (chessGames[i] != null) {
					newChessGames[index] = chessGames[i];
					index++;
				}
			}
			chessGames = new ChessGame[newChessGames.length];
			for (int i = 0; i < chessGames.length; i++) {
				chessGames[i] = newChessGames[i];
			}
			newChessGames = null;
			numberOfGames--;
		} else {
			chessGames[gameIndex].myMove = false;
		}
		
	}
	
	/**
	 * The list index goes along with the game; getGames is cleared so returning here does not
	 * fetch again.
	 */
	private void gotoBoardScreen() {
		canvas.boardScreen.chessGameId = selectedY;
		canvas.boardScreen.chessGame = chessGames[selectedY];
		getGames = false;
		canvas.setScreen(canvas.boardScreen);
	}
	
	/**
	 * getGames is set so the next init, after logging in again, fetches a fresh list.
	 */
	private void gotoLoginScreen() {
		menu = false;
		getGames = true;
		canvas.loginScreen.backFromGamesList = true;
		canvas.setScreen(canvas.loginScreen);
	}
	
	private void gotoSettingsScreen() {
		menu = false;
		getGames = false;
		canvas.setScreen(canvas.settingsScreen);
	}
	
	private void gotoCreateGamesScreen() {
		menu = false;
		getGames = false;
		canvas.setScreen(canvas.createGameScreen);
	}
	
	private void gotoSeekGameScreen() {
		menu = false;
		getGames = false;
		canvas.setScreen(canvas.seekGameScreen);
	}

	/**
	 * gettingGames is set before the thread starts, so the next draw already stops reading keys.
	 */
	private void refresh() {
		gettingGames = true;
		new RefreshThread(canvas, this).start();
	}
}
