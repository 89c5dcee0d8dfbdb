/*
 * Runs a form screen for starting a chess game. Each frame, draw clears the screen, polls the keys
 * through handleInput, and then paints the title, the form rows, any status overlay and the
 * soft-key labels. Rows 0 to 3 (direct challenge) or 0 to 4 (open challenge) are fields. The row
 * after them is a button bar, where selectedX picks Create (0) or Back (1). Text fields are edited
 * on other displayables through the canvas, and their values come back through setOpponentName,
 * setMin and setMax, each of which re-runs checkReady. init must run before draw, because it
 * creates the font and resets the form.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.input.Keys;
import com.dorvolio.internet.CreateGameThread;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CreateGameScreen implements IScreen {
	private ChesscomCanvas canvas;
	private Image createicon, errorMark, checked, unchecked;
	
	private Font smallBoldFont;

	/**
	 * selectedY is the highlighted row, and selectedX only matters on the button row: 0 means
	 * Create on the left, 1 means Back on the right.
	 */
	private int selectedX = 0, selectedY = 0;
	
	/**
	 * Gates the Create action: it is set only by checkReady, and init clears it.
	 */
	private boolean createReady = false;
	public boolean direct = true;
	
	public boolean chess960 = false;
	
	public String opponentName = "";
	public String min = "";
	public String max = "";

	public int playAsCounter = 0;
	public String playAsVals[] = { "Random", "White", "Black" };
	public int timeCounter = 2;
	/**
	 * Indexed by timeCounter, so the default of 2 shows 3 days.
	 */
	public int timeVals[] = { 1, 2, 3, 5, 7, 10, 14 };

	public boolean creatingGame = false;
	public boolean createGameDone = false;
	
	public String errorMessage;
	public boolean failed = false;
	public boolean gameStarted = false;
	
	public CreateGameScreen(ChesscomCanvas canvas) throws IOException {
		this.canvas = canvas;
		createicon = Image.createImage("/res/createicon.png");
		errorMark = Image.createImage("/res/errormark.png");
		checked = Image.createImage("/res/checked.png");
		unchecked = Image.createImage("/res/unchecked.png");
	}

	public void draw(Graphics g, long gameTime) {
		/* Fill the whole screen with color */
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width, canvas.height);
		
		handleInput();

		int fontHeight = smallBoldFont.getHeight();
		
		// One and a half line heights serve as the row pitch: with fontHeight 14, startY is 21 and
		// row 2 sits at pos + 42.
		int startY = 3 * fontHeight / 2;
		
		Theme.drawFader(canvas, g, 0, startY - 4);
		
		int titleWidth = smallBoldFont.stringWidth("Start New Game") + 20;
		
		
		g.drawImage(createicon, canvas.width / 2 - titleWidth / 2, 2,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		g.drawString("Start New Game",
				canvas.width / 2 - titleWidth / 2 + 18, 2,
				Graphics.TOP | Graphics.LEFT);

		int pos = startY + fontHeight;
		
		
		// Only field rows get this bar; the button row (4 direct, 5 open) is highlighted at the
		// bottom instead.
		if (direct && selectedY < 4 || !direct && selectedY < 5) {
			/* Draw selected Background */
			g.setColor(205, 205, 185);
			g.fillRect(2, pos - 4 + selectedY * startY, canvas.width - 4,
					fontHeight + 6);
		}

		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		
		// The width of this label sets the value column for every row, so all boxes start at 5 +
		// width + 10.
		int width = smallBoldFont.stringWidth("Direct Chal.:");
		
		g.drawString("Direct Chal.:", 5, pos, Graphics.TOP | Graphics.LEFT);

		g.drawImage(unchecked, 5 + width + 10, pos, Graphics.TOP | Graphics.LEFT);
		if (direct)
			g.drawImage(checked, 5 + width + 10, pos, Graphics.TOP | Graphics.LEFT);

		/* Draw Time Per Move inputbox */
		g.drawString("Per Move:", 5, pos + startY, Graphics.TOP	| Graphics.LEFT);
		
		// Only index 0 (one day) takes the singular "Day".
		g.drawString(timeVals[timeCounter] + "" + (timeCounter > 0 ? " Days" : " Day"),
				5 + width + 15,
				pos + startY, Graphics.TOP | Graphics.LEFT);
		g.drawRect(5 + width + 10, pos + startY - 1, canvas.width - 5 - (5 + width + 10), fontHeight);

		/* Draw I Play As: */
		g.drawString("I Play As:", 5, pos + 2 * startY, Graphics.TOP | Graphics.LEFT);

		g.drawString(playAsVals[playAsCounter],
				5 + width + 15,
				pos + 2 * startY, Graphics.TOP | Graphics.LEFT);
		g.drawRect(5 + width + 10, pos + 2 * startY - 1, canvas.width - 5 - (5 + width + 10), fontHeight);

		if (direct) {
			
			g.drawString("Opponent:", 5, pos + 3 * startY, Graphics.TOP | Graphics.LEFT);
			g.drawString(opponentName,
					5 + width + 15, pos + 3 * startY,
					Graphics.TOP | Graphics.LEFT);
			g.drawRect(5 + width + 10, pos + 3 * startY - 1, canvas.width - 5 - (5 + width + 10), fontHeight);
			
		} else {
			/* Draw Min Rating: */
			
			g.drawString("Min Rating:", 5, pos + 3 * startY, Graphics.TOP | Graphics.LEFT);
			
			g.drawString(min, 5 + width + 15, pos + 3 * startY, Graphics.TOP | Graphics.LEFT);
			g.drawRect(5 + width + 10, pos + 3 * startY - 1, canvas.width - 5 - (5 + width + 10), fontHeight);
			
			/* Draw Max Rating: */
			g.drawString("Max Rating:", 5, pos + 4 * startY, Graphics.TOP | Graphics.LEFT);
			
			g.drawString(max, 5 + width + 15, pos + 4 * startY, Graphics.TOP | Graphics.LEFT);
			g.drawRect(5 + width + 10, pos + 4 * startY - 1, canvas.width - 5 - (5 + width + 10), fontHeight);
		}

		if (creatingGame) {
			String game = "Creating Game";
			g.setFont(smallBoldFont);
			width = smallBoldFont.stringWidth(game + "..");
			// The dot count cycles once per second: at gameTime 4500, 4500 / 1000 % 3 is 1, giving
			// two dots. Width is measured with two dots so the text stays in place.
			if (gameTime / 1000 % 3 == 0) {
				Theme.drawConfirmation(canvas, g, game + ".", canvas.width / 2 - width / 2, null);
			} else if (gameTime / 1000 % 3 == 1) {
				Theme.drawConfirmation(canvas, g, game + "..",
						canvas.width / 2 - width / 2, null);
			} else if (gameTime / 1000 % 3 == 2) {
				Theme.drawConfirmation(canvas, g, game + "...",
						canvas.width / 2 - width / 2, null);
			}
		}
		if (failed) {
			Theme.drawErrorCentered(canvas, g, errorMessage, errorMark);
		} else if (createGameDone) {
			if (gameStarted) {
				Theme.drawConfirmationCentered(canvas, g, "New Game Started.", 
						null);
			} else {
				Theme.drawConfirmationCentered(canvas, g, "Challenge Created.", 
						null);
			}
		}
		
		Theme.drawFader(canvas, g, canvas.height - 3 * fontHeight / 2 + 4, 3 * fontHeight / 2 - 4);

		// Highlights the left or right third of the bottom strip, matching the Create or Back
		// label under it.
		if (direct && selectedY == 4
				|| !direct && selectedY == 5) {
			g.setColor(185, 185, 165);

			if (selectedX == 0) {
				
				g.fillRect(1, canvas.height - 3 * fontHeight / 2 + 6, canvas.width / 3,
						fontHeight);				
			} else {
				g.fillRect(canvas.width - canvas.width / 3 - 1, canvas.height
						- 3 * fontHeight / 2 + 6, canvas.width / 3, fontHeight);				
			}
		}
		
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		// While an error or done overlay is up, only the left label shows, and it dismisses the
		// overlay. Create is drawn grey when the form is not ready.
		if (failed) {
			g.drawString("Cancel", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		} else if (createGameDone) {
			g.drawString("OK", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);	
		} else {
			if (!createReady) {
				g.setColor(170, 170, 170);
			}
			g.drawString("Create", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0, 0, 0);
			g.drawString("Back", canvas.width - 5, canvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void handleInput() {
		Keys keys = canvas.getKeys();

		// Navigation is frozen while an error or done overlay is shown, so fire and the soft keys
		// only dismiss it.
		if (!failed && !createGameDone) {
			if (keys.up) {
				selectedY--;
				
				if (selectedY < 0) {
					selectedY = 0;
				}
			} else if (keys.down) {
				selectedY++;
				
				// Down stops at the button row. If Create is not ready, the selection lands on
				// Back so that fire cannot target a disabled action.
				if (direct && selectedY >= 4) {
					selectedY = 4;
					if (selectedY == 4 && !createReady) {
						selectedX = 1;					
					}
				}
				
				if (!direct && selectedY >= 5) {
					selectedY = 5;
					if (selectedY == 5 && !createReady) {
						selectedX = 1;					
					}
				}
			} else if (keys.left) {
				// Left moves to Create only on the button row and only when the form is ready;
				// right always selects Back.
				if (direct && selectedY == 4 && createReady) {
					selectedX = 0;
				} else if (!direct && selectedY == 5 && createReady) {
					selectedX = 0;
				}
			} else if (keys.right) {
				selectedX = 1;
			}
		}
		
		// Fire first dismisses a showing overlay; otherwise it acts on the selected row.
		if (keys.fire) {
			if (failed) {
				failed = false;
				errorMessage = null;
				selectedX = 1;
			} else if (createGameDone) {
				createGameDone = false;
				selectedX = 1;
			} else {				
				handlePressed();
			}
		}
		
		if (keys.menuLeft) {
			handleLeftMenu();
		} else if (keys.menuRight) {
			handleRightMenu();
		}
	}

	private void handleRightMenu() {
		// Back is ignored while an overlay is showing; otherwise it leaves for the games list.
		if (failed || createGameDone)
			return;
		
		gotoGamesListScreen();
	}

	private void handleLeftMenu() {
		if (failed) {
			failed = false;
			errorMessage = null;
			return;
		} else if (createGameDone) {
			createGameDone = false;
			return;
		}
		
		// One request at a time: Create does nothing while a game is being created.
		if (createReady && !creatingGame) {
			submit();
		}
	}
	
	private void submit() {		
		// Clears the old result flags before the request, then parks the selection on Create in
		// the button row while the request runs.
		creatingGame = true;
		createGameDone = false;
		gameStarted = false;
		
		selectedX = 0;
		if (direct)
			selectedY = 4;
		else 
			selectedY = 5;
		// The thread gets this screen, whose public flags and errorMessage are what draw reads to
		// show the outcome.
		createGame();		
	}

	private void createGame() {
		new CreateGameThread(canvas, this).start();
	}
	
	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
		checkReady();
	}
	
	public void setMin(String min) {
		this.min = min;
		checkReady();
	}
	
	public void setMax(String max) {
		this.max = max;		
		checkReady();
	}
	
	/**
	 * A direct challenge needs a non-blank opponent name (spaces alone do not count), while an
	 * open challenge is always ready whatever min and max hold.
	 */
	private void checkReady() {
		if (direct) {
			if (!"".equals(opponentName.trim())) {
				createReady = true;
			} else {
				createReady = false;
			}
		} else {
			createReady = true;
		}
	}

	private void handlePressed() {
		// Rows 1 and 2 cycle with wrap-around: timeCounter 6 becomes 7, which equals
		// timeVals.length, so it resets to 0. Toggling row 0 re-checks readiness, since the rule
		// depends on the mode.
		switch (selectedY) {
		case 0:
			direct = !direct;
			checkReady();
			break;
		case 1:
			timeCounter++;
			if (timeCounter == timeVals.length)
				timeCounter = 0;
			break;
		case 2:
			playAsCounter++;
			if (playAsCounter == playAsVals.length)
				playAsCounter = 0;
			break;
		case 3:
			if (direct) {
				// The current value is passed to the canvas, which shows an edit displayable; the
				// new text returns through the matching setter.
				canvas.setOpponentDisplayable(opponentName);
			} else {
				canvas.setMinDisplayable(min);	
			}
			break;
		// Row 4 is the button bar for a direct challenge but the Max Rating field for an open one.
		case 4:
			if (direct) {
				handlePressedActions();				
			} else {				
				canvas.setMaxDisplayable(max);
			}
			break;
			
		case 5:
			if (!direct) {
				handlePressedActions();
			}
			break;

		}
	}
	
	/**
	 * On the button row, fire acts as the soft key under the selection, so Create still respects
	 * createReady and the one-request rule.
	 */
	private void handlePressedActions() {
		if (selectedX == 0) {
			handleLeftMenu();
		} else {
			handleRightMenu();
		}
	}
	
	private void gotoGamesListScreen() {
		canvas.setScreen(canvas.gamesListScreen);
	}
	
	public void init(Graphics g) {
		/* Fill the whole screen with color */
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width, canvas.height);
		
		// The font is created here rather than in the constructor, so draw would fail on
		// smallBoldFont if it ran before init.
		smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		// All form state is reset, so each visit starts from a blank direct challenge with the
		// third time value, and Create stays disabled until an opponent is named.
		selectedX = selectedY = 0;
		errorMessage = null;
		failed = creatingGame = createGameDone = gameStarted = createReady = false;
		direct = true;
		opponentName = min = max = "";
		timeCounter = 2;
		playAsCounter = 0;
	}
}
