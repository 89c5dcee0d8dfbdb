/*
 * Shows one online chess game on the canvas and turns key presses into a local move or a game
 * command that a CommandThread sends. Each frame, draw() first runs handleInput(), which routes
 * keys by a mode taken from flags (menu, promotion, notice, error, board). It then runs
 * checkCommand(), which reads the reply the thread leaves in the public command field, and only
 * then paints the board, pieces, highlights, soft-key labels and overlays. A move passes through
 * pick, set down (checked by ChessLogic), optional promotion and confirm, and then doCommand()
 * starts the network thread. init() must run before draw(), since it creates the fonts, resets
 * every flag, loads piece images the first time and starts a GameHistoryThread.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.chessboard.ChessGame;
import com.dorvolio.chessboard.ChessLogic;
import com.dorvolio.chessboard.Piece;
import com.dorvolio.input.Keys;
import com.dorvolio.internet.CommandThread;
import com.dorvolio.internet.GameHistoryThread;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All per-game UI state lives in fields that init() resets, so an instance can be reused for
 * another game.
 */
public class BoardScreen implements IScreen {
	private ChesscomCanvas canvas;
	
	/**
	 * Stays true until the first init(), which then loads the piece images and creates the message
	 * screen once.
	 */
	private boolean firstInit = true;
	
	/**
	 * chessGame, chessGameId and membershipLevel are public and set from outside before init();
	 * draw and input read chessGame directly every frame.
	 */
	public ChessGame chessGame;
	public int chessGameId;
	/**
	 * Passed to store.allowSubmit in init() and used to pick the limit shown in the notice: 3 for
	 * "0", 25 otherwise.
	 */
	public String membershipLevel;
	
	/**
	 * Piece images for the current square size, filled by setBoardSize(); getPieceImage() maps
	 * piece letters onto them.
	 */
	public Image whitePawn;
	public Image whiteRook;
	public Image whiteBishop;
	public Image whiteKnight;
	public Image whiteQueen;
	public Image whiteKing;
	public Image blackPawn;
	public Image blackRook;
	public Image blackBishop;
	public Image blackKnight;
	public Image blackQueen;
	public Image blackKing;
	private Image checkMark;
	private Image errorMark;
	private Image chess960;
	
	private Font smallBoldFont;
	private Font smallFont;
	
	/**
	 * Side of one square in pixels, copied from sizeArray; it is 0 until setBoardSize() runs.
	 */
	private int size = 0; 
	/**
	 * Cursor position: selectedX 0..7 and selectedY 0..7 on the board, but selectedY 8 puts the
	 * cursor on the soft-key bar, where selectedX 0 is the left command and 1 the right.
	 */
	private int selectedX = 0;
	private int selectedY = 0;
	
	private boolean pieceSelected = false;
	private boolean pieceSetDown = false;
	/**
	 * Index into chessGame.pieces of the last picked piece, -1 until one is picked; cancelMove()
	 * does not clear it, so later undo calls still restore that piece.
	 */
	private int pieceSelectedId = -1;
	
	/**
	 * From and to squares of the local move; the from square is saved at pick time so undo can put
	 * the piece back, and all four feed the blue highlight and the move string in submit().
	 */
	private int newFromX;
	private int newFromY;
	private int newToX;
	private int newToY;
	
	/**
	 * promoted holds the uppercase letter of the chosen piece, or a space when there is none;
	 * promotionX and promotionY index the 2x2 picker.
	 */
	private boolean promotion = false;
	private char promoted = ' ';
	private int promotionX = 0;
	private int promotionY = 0;
	
	/**
	 * Set while a command is being confirmed or sent; it hides the cursor and blocks board
	 * navigation and picking.
	 */
	private boolean noMove = false; 
	
	/**
	 * The command awaiting confirmation; getMessage(), getConfirmationMessage() and doCommand()
	 * test these flags in the order submitted, resigned, drawAccepted, drawOffered.
	 */
	private boolean submitted = false;
	private boolean resigned = false;
	private boolean drawOffered = false;
	private boolean drawAccepted = false;
	
	/**
	 * commiting means the thread is running, commited means the reply was OK and failed means any
	 * other reply; command is the raw reply text.
	 */
	private boolean commiting = false;
	private boolean commited = false;
	private boolean failed = false;
	public String command = null;
	
	private boolean menu;
	/**
	 * Highlighted menu row, 0..6 in the order the rows are drawn.
	 */
	private int menuSelected = 0;
	
	/**
	 * maxMoves marks the submit limit as reached and hides Menu and Submit; showMaxMoves keeps the
	 * notice up until it is dismissed.
	 */
	private boolean maxMoves = false;
	private boolean showMaxMoves = false;
	
	/**
	 * boardSize indexes both arrays in parallel and is set from outside; currentBoardSize is the
	 * index whose images are loaded. For example, index 2 loads /res/320/ with 32 px squares,
	 * giving a 256 px board.
	 */
	public int boardSize = 1;
	public String[] resSizeArray = {"176", "240", "320", "480"};
	public int[] sizeArray = {17, 24, 32, 45};
	private int currentBoardSize = 1;
	private boolean adjustBoardSizeError = false;
	
	
	/**
	 * Only the three marks load here, and an IOException stops construction; piece images wait for
	 * init().
	 */
	public BoardScreen(ChesscomCanvas canvas) throws IOException {
		this.canvas = canvas;
		
		checkMark = Image.createImage("/res/checkmark.png");	
		errorMark = Image.createImage("/res/errormark.png");
		chess960 = Image.createImage("/res/chess960.png");
	}
	
	/**
	 * If a load fails, the images loaded before it keep the new size and the rest keep their
	 * earlier values, while adjustBoardSizeError brings up the notice.
	 */
	private void setBoardSize() {
		String sizeFolder = resSizeArray[boardSize];
		size = sizeArray[boardSize];
		
		try {
			whitePawn = Image.createImage("/res/"+sizeFolder+"/wp.png");	
			whiteRook = Image.createImage("/res/"+sizeFolder+"/wr.png");	
			whiteBishop = Image.createImage("/res/"+sizeFolder+"/wb.png");	
			whiteKnight = Image.createImage("/res/"+sizeFolder+"/wn.png");	
			whiteQueen = Image.createImage("/res/"+sizeFolder+"/wq.png");	
			whiteKing = Image.createImage("/res/"+sizeFolder+"/wk.png");	
			
			blackPawn = Image.createImage("/res/"+sizeFolder+"/bp.png");	
			blackRook = Image.createImage("/res/"+sizeFolder+"/br.png");	
			blackBishop = Image.createImage("/res/"+sizeFolder+"/bb.png");	
			blackKnight = Image.createImage("/res/"+sizeFolder+"/bn.png");	
			blackQueen = Image.createImage("/res/"+sizeFolder+"/bq.png");	
			blackKing = Image.createImage("/res/"+sizeFolder+"/bk.png");	
		}
		catch(IOException e) {
			adjustBoardSizeError = true;
		}
		// Set even after a failure, so init() will not retry until boardSize changes again.
		currentBoardSize = boardSize;
	}

	/**
	 * Input and reply handling run before any painting so the frame shows the state after this
	 * frame's keys and reply.
	 */
	public void draw(Graphics g, long timePassed) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width, canvas.height);
		
		handleInput();
		checkCommand();
		
		int fontH = smallBoldFont.getHeight();
		// Leaves room for the top bar: one and a half font heights minus 3 px.
		int startY = (3 * fontH) / 2 - 3;
		
		// Centres the board; with a width of 240 and size 24, startX = (240 - 192) / 2 = 24.
		int startX = (canvas.width - (8*size)) / 2; 
		
		// top bar: opponent and time left
		g.setColor(0, 0, 0);
		g.setFont(smallFont);
		// Moves the opponent name 16 px right to clear the chess960 badge.
		int chess960Fix = 0;
		if(chessGame.chess960) {
			g.drawImage(chess960, startX, 1, Graphics.TOP | Graphics.LEFT);
			chess960Fix = 16; 
		}
		g.drawString(chessGame.opponent, startX + chess960Fix, 2, Graphics.TOP | Graphics.LEFT);
		int opponentLength = smallFont.stringWidth(chessGame.opponent);
		
		int timeLeftLength = smallFont.stringWidth(chessGame.timeLeft);
		// The time left is drawn right-aligned to the board edge, only when both texts plus a 5 px
		// gap fit within the board width.
		if((8*size) > (timeLeftLength + opponentLength + 5)) {
			g.drawString(chessGame.timeLeft, canvas.width - startX, 2, Graphics.TOP | Graphics.RIGHT);
		}
		
		// board border
		g.setColor(169, 169, 169);
		g.fillRect(startX-2, startY-2, 8*size+4, 8*size+4);
		
		// board
		for(int y = 0; y < 8; y++)
			for(int x = 0; x < 8; x++) {
				// An even x+y gives the light colour, so the top-left square is light.
				if((x+y)%2 == 0) {
					g.setColor(240, 217, 181);
					g.fillRect(startX + x*size, startY + y*size, size, size);
				}
				else {
					g.setColor(181, 136, 99);
					g.fillRect(startX + x*size, startY + y*size, size, size);
				}
			}
		
		// last move of opponent, my moved piece
		if(pieceSetDown) {
			g.setColor(92, 194, 255);
			g.fillRect(startX+newFromX*size, startY+newFromY*size, size, size);
			g.setColor(51, 153, 255);
			g.fillRect(startX+newToX*size, startY+newToY*size, size, size);
		}
		else if(chessGame.lastFromX != -1 && chessGame.lastToX != -1) {
			g.setColor(255, 255, 163);
			g.fillRect(startX+chessGame.lastFromX*size, startY+chessGame.lastFromY*size, size, size);
			g.setColor(255, 255, 51);
			g.fillRect(startX+chessGame.lastToX*size, startY+chessGame.lastToY*size, size, size);
		}
		
		// chess pieces
		for(int i = 0; i < chessGame.pieces.length; i++) {
			// The picked piece is skipped here and drawn at the cursor later, so it follows the
			// cursor.
			if(!pieceSelected || i != pieceSelectedId) {
				Piece piece = chessGame.pieces[i]; 
				if(piece!=null) {
					g.drawImage(getPieceImage(piece.type), startX + piece.x*size, startY + piece.y*size, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		// selector	
		if(!noMove && selectedY != 8) {
			g.setColor(0, 0, 0);
			g.drawRect(startX + selectedX*size, startY + selectedY*size, size-1, size-1);
			g.drawRect(startX + selectedX*size+1, startY + selectedY*size+1, size-3, size-3);
			if(pieceSelected)
				g.drawImage(getPieceImage(chessGame.pieces[pieceSelectedId].type), startX + selectedX*size, startY + selectedY*size, Graphics.TOP | Graphics.LEFT);
		}
		
		// Last move line under the board: with fullMove 12, playAsWhite and lastDesc "Nf6" it
		// reads "12...Nf6"; otherwise a single dot is used.
		if(chessGame.lastDesc != null && !"".equals(chessGame.lastDesc.trim())) {
			g.setColor(0, 0, 0);
			g.setFont(smallFont);
			g.drawString(""+chessGame.fullMove + (chessGame.playAsWhite ? "..." : ".") + chessGame.lastDesc, startX, startY+8*size, Graphics.TOP | Graphics.LEFT);
		}
		
		// pawn promotion
		if(promotion) {			
			g.setColor(240, 217, 181);
			g.fillRect(startX+(5*size)/2, startY+(5*size)/2, 3*size, 3*size);
			g.setColor(181, 136, 99);
			g.drawRect(startX+(5*size)/2, startY+(5*size)/2, 3*size-1, 3*size-1);
			if(chessGame.playAsWhite) {
				g.drawImage(whiteQueen, startX + 3*size, startY + 3*size, Graphics.TOP | Graphics.LEFT);
				g.drawImage(whiteKnight, startX + 4*size, startY + 3*size, Graphics.TOP | Graphics.LEFT);
				g.drawImage(whiteRook, startX + 3*size, startY + 4*size, Graphics.TOP | Graphics.LEFT);
				g.drawImage(whiteBishop, startX + 4*size, startY + 4*size, Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawImage(blackQueen, startX + 3*size, startY + 3*size, Graphics.TOP | Graphics.LEFT);
				g.drawImage(blackKnight, startX + 4*size, startY + 3*size, Graphics.TOP | Graphics.LEFT);
				g.drawImage(blackRook, startX + 3*size, startY + 4*size, Graphics.TOP | Graphics.LEFT);
				g.drawImage(blackBishop, startX + 4*size, startY + 4*size, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0, 0, 0);
			g.drawRect(startX + (3+promotionX)*size, startY + (3+promotionY)*size, size-1, size-1);
			g.drawRect(startX + (3+promotionX)*size+1, startY + (3+promotionY)*size+1, size-3, size-3);
		}
		
		if(showMaxMoves) {
			// The limit only changes the notice text; the check itself is store.allowSubmit in
			// init().
			int maxMovesLimit = "0".equals(membershipLevel) ? 3 : 25 ;
			String[] maxMovesMessage = {"You have made", "the max # of moves", "(" + maxMovesLimit + " per 24 hrs).", "Upgrade to a", "Premium Membership", "for unlimited", "mobile moves!"};
			Theme.drawInformation(canvas, 
								  g, 
								  maxMovesMessage);
		}
		
		if(adjustBoardSizeError) {
			Theme.drawErrorCentered(canvas,
					   g,
					   "Could not adjust board size.",
					   null);
		}
		
		// background for commands
		Theme.drawFader(canvas, 
						g, 
						canvas.height-(3*fontH)/2+4, 
						(3*fontH)/2-4);
		// On the bar, a third of the width under the chosen label is shaded, on the left for
		// selectedX 0 and on the right otherwise.
		if(selectedY == 8) {
			g.setColor(185, 185, 165);
			if(selectedX == 0)
				g.fillRect(1, canvas.height-(3*fontH)/2+6, canvas.width/3, fontH);
			else
				g.fillRect(canvas.width-canvas.width/3-1, canvas.height-(3*fontH)/2+6, canvas.width/3, fontH);
		}
		
		// texts for commands
		g.setColor(0, 0, 0);
		g.setFont(smallBoldFont);
		// Labels are chosen with the same precedence that handleLeftMenu() and handleRightMenu()
		// use, so each label names what its key does.
		if(menu) {
			g.drawString("Select", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);	
			g.drawString("Cancel", canvas.width-5, canvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if(!failed && !commiting && !commited && (submitted || resigned || drawAccepted || drawOffered)) {
			g.drawString("OK", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Cancel", canvas.width-5, canvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);	
		}
		else if(promotion) {
			g.drawString("Select", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
		}
		else if((showMaxMoves || adjustBoardSizeError)) {
			g.drawString("Cancel", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
		}
		else if(failed) {
			g.drawString("Cancel", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
		}
		else if(pieceSetDown && !commited && !failed && !maxMoves) {
			g.drawString("Submit", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("Cancel", canvas.width-5, canvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if(!commiting){
			// After a commit or at the limit only Back remains; nothing is shown while a command
			// is in flight.
			if(!commited && !maxMoves) {
				g.drawString("Menu", 5, canvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
			}
			g.drawString("Back", canvas.width-5, canvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
		}

		
		// confirmation headers
		if(submitted || resigned || drawAccepted || drawOffered) {
			g.setFont(smallFont);
			// Header cases: waiting while the thread runs, success with a check mark, the raw
			// reply with an error mark on failure, or else the confirmation question.
			if(commiting) {
				String message = getWaitingMessage(timePassed);
				
				// The width is measured on the two-dot text, so the x position stays fixed while
				// the dots animate.
				String waitingTemp = "";
				if(submitted) waitingTemp = "Submitting Move..";
				else if(resigned) waitingTemp = "Resigning Game..";
				else if(drawAccepted) waitingTemp = "Accepting Draw..";
				else if(drawOffered) waitingTemp = "Offering Draw..";
				int waitingLength = smallFont.stringWidth(waitingTemp);
				int xPosition = (canvas.width / 2) - (waitingLength / 2);
				
				Theme.drawConfirmation(canvas, 
		  				 g, 
		  				 message, 
		  				 xPosition, 
		  				 null);
			}
			else if(commited) {
				String message = getMessage();
				Theme.drawConfirmationCentered(canvas, 
											   g, 
											   message, 
											   checkMark);
			}
			else if(failed) {
				Theme.drawErrorCentered(canvas,
						   				g,
						   				command,
						   				errorMark);	
			}
			else {
				String confirmationMessage = getConfirmationMessage();
				Theme.drawConfirmationCentered(canvas, 
											   g, 
											   confirmationMessage, 
											   null);
			}
		}
		
		// menu commands
		if(menu) {
			// The width is the widest label plus 50 and the height is seven rows plus 5; the
			// bottom edge sits just above the soft-key bar.
			int menuWidth = smallBoldFont.stringWidth("Analysis Board..")+50; 
			int menuHeight = (7 * fontH) + 5;
			int menuXPosition = 2;
			int menuYPosition = (canvas.height - ((3 * fontH) / 2) + 2) - menuHeight;
			
			g.setColor(255, 255, 255);
			g.fillRect(menuXPosition, menuYPosition, menuWidth, menuHeight);
			g.setColor(0, 0, 0);
			g.drawRect(menuXPosition, menuYPosition, menuWidth, menuHeight);
			
			g.setColor(205, 205, 185);
			g.fillRect(menuXPosition+3, menuYPosition+3 + (menuSelected*fontH), menuWidth-5, fontH);
			g.setColor(0, 0, 0);
			
			g.setFont(smallBoldFont);
			// Submit Move is grey without a placed move and Accept Draw is grey without a pending
			// offer; handleInput() skips both rows in those cases.
			if(!pieceSetDown) g.setColor(170, 170, 170);
			g.drawString("Submit Move", menuXPosition+6, menuYPosition+3, Graphics.TOP | Graphics.LEFT);
			g.setFont(smallFont);
			g.setColor(0, 0, 0);
			g.drawString("Resign Game", menuXPosition+6, menuYPosition+3 + fontH, Graphics.TOP | Graphics.LEFT);
			g.drawString("Offer Draw", menuXPosition+6, menuYPosition+3 + (2 * fontH), Graphics.TOP | Graphics.LEFT);
			if(!chessGame.pendingDrawOffer) g.setColor(170, 170, 170);
			g.drawString("Accept Draw", menuXPosition+6, menuYPosition+3 + (3 * fontH), Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 0, 0);
			g.drawString("Messages", menuXPosition+6, menuYPosition+3 + (4 * fontH), Graphics.TOP | Graphics.LEFT);
			g.drawString("Analysis Board", menuXPosition+6, menuYPosition+3 + (5 * fontH), Graphics.TOP | Graphics.LEFT);
			g.drawString("Exit", menuXPosition+6, menuYPosition+3 + (6 * fontH), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Navigation goes to the menu first, then promotion, then the board unless the size error is
	 * showing; fire and the soft keys are handled afterwards with their own precedence.
	 */
	private void handleInput() {
		Keys keys = canvas.getKeys();
		
		if(menu) {
			if(keys.up) {
				menuSelected--;
				// Moving up skips row 3 without a pending offer and row 0 without a placed move;
				// from row 4 with no offer, up lands on 2.
				if(menuSelected == 3 && !chessGame.pendingDrawOffer) menuSelected--;
				if(menuSelected == 0 && !pieceSetDown) menuSelected--;
			}
			if(keys.down) {
				menuSelected++;
				if(menuSelected == 3 && !chessGame.pendingDrawOffer) menuSelected++;
			}

			// Wraps within 0..6 and then skips row 0 again, so going down from 6 with no placed
			// move lands on 1 and going up from 1 lands on 6.
			if(menuSelected < 0)
				menuSelected = 6;
			if(menuSelected > 6)
				menuSelected = 0;
			if(menuSelected == 0 && !pieceSetDown)
				menuSelected++;
			
			// In the menu, left and right only move along the bar, choosing which bar command fire
			// runs.
			if(keys.left) {
				if(selectedY == 8) {
					selectedX--;
					if(selectedX < 0) selectedX = 0;
				}
			}
			else if(keys.right) {
				if(selectedY == 8) {
					selectedX++;
					if(selectedX > 1) selectedX = 1;
				}				
			}
		}
		else if(promotion) {
			// The picker cursor wraps within its 2x2 grid on both axes.
			if(keys.up) {
				promotionY--;
				if(promotionY < 0) promotionY = 1;
			}
			else if(keys.down) {
				promotionY++;
				if(promotionY > 1) promotionY = 0;
			}
			else if(keys.left) {
				promotionX--;
				if(promotionX < 0) promotionX = 1;
			}
			else if(keys.right) {
				promotionX++;
				if(promotionX > 1) promotionX = 0;
			}
		}
		else if(!adjustBoardSizeError) {
			// When it is not this player's turn, init() puts the cursor on the bar and only left
			// or right can be chosen.
			if(!chessGame.myMove) {
				if(keys.left) {
					selectedX = 0;
				}
				else if(keys.right) {
					selectedX = 1;
				}
			}
			else if(!noMove) {
				// Up and down cycle through nine rows, the ninth being the bar: down from 7 gives
				// 8, and down from 8 gives 0.
				if(keys.up) {
					selectedY--;
					if(selectedY < 0) selectedY = 8;
				}
				else if(keys.down) {
					selectedY++;
					if(selectedY > 8) selectedY = 0;
				}
				else if(keys.left) {
					selectedX--;
					// On the bar, left and right give 0 or 1; on the board, columns wrap 0..7.
					// selectedX carries over from the bar, so leaving it from the right side lands
					// on column 1.
					if(selectedY == 8) {
						selectedX = 0;
					}
					else if(selectedX < 0) {
						selectedX = 7;
					}
				}
				else if(keys.right) {
					selectedX++;
					if(selectedY == 8) {
						selectedX = 1;
					}
					else if(selectedX > 7) {
						selectedX = 0;
					}
				}
				
				// On the bar the cursor is forced left while the limit notice shows (Cancel
				// dismisses it), and right once the limit is reached, since Menu and Submit are
				// hidden.
				if(selectedY == 8 && showMaxMoves) {
					selectedX = 0;
				}
				else if(selectedY == 8 && maxMoves) {
					selectedX = 1;
				}
			}
			// commit menu selection 
			else if(!showMaxMoves && !commited && (submitted || resigned || drawOffered || drawAccepted)) {
				if(keys.left) {
					selectedX = 0;
				}
				else if(keys.right && !failed) {
					selectedX = 1;
				}
			}
		}
		
		// Fire in the menu acts on the bar command when the cursor is on the bar and on the
		// highlighted row otherwise.
		if(keys.fire) {
			if(menu) {
				if(selectedY == 8) {
					if(selectedX == 0) {
						handleMenuPressed();
					}
					else {
						menu = false;
					}
				}
				else {
					handleMenuPressed();
				}
			}
			else if(promotion) {
				handlePromotionPressed();
			}
			else if(showMaxMoves) {
				showMaxMoves = false;
			}
			else if(adjustBoardSizeError) {
				adjustBoardSizeError = false;
			}
			else if(failed) {
				resetFailed();
			}
			else {
				handlePressed();
			}
		}
		
		if(keys.menuLeft) {
			handleLeftMenu();
		}
		else if(keys.menuRight) {
			handleRightMenu();
		}
	}
	
	/**
	 * Right key: closes the menu, leaves at the limit, cancels a pending confirmation, undoes a
	 * placed move, or otherwise goes back; it does nothing while the size error shows.
	 */
	private void handleRightMenu() {
		if(menu) {
			menu = false;
		}
		else if(!adjustBoardSizeError) {
			if(maxMoves && !showMaxMoves) {
				gotoGamesListScreen();
			}
			else if(!failed && !commited && !commiting && (submitted || resigned || drawAccepted || drawOffered)) {
				cancelCommand();
			}
			else if(pieceSetDown && !commited && !failed) {
				cancelMove();
			}
			else if(!commiting && !showMaxMoves && !failed) {
				gotoGamesListScreen();
			}
		}
	}
	
	/**
	 * The last case opens the menu with Submit Move highlighted if a move is placed and Exit (row
	 * 6) otherwise.
	 */
	private void handleLeftMenu() {
		if(menu) {
			handleMenuPressed();
		}
		else if(!failed && !commited && !commiting && (submitted || resigned || drawAccepted || drawOffered)) {
			doCommand();
		}
		else if(promotion) {
			handlePromotionPressed();
		}
		else if(showMaxMoves) {
			showMaxMoves = false;
		}
		else if(adjustBoardSizeError) {
			adjustBoardSizeError = false;
		}
		else if(failed) {
			resetFailed();
		}
		else if(pieceSetDown && !commited && !failed && !maxMoves) {
			submitMove();
		}
		else if(!commited && !commiting && !maxMoves) {
			menu = true;
			if(!pieceSetDown) menuSelected = 6;
			else menuSelected = 0;
		}
	}
	
	/**
	 * Returns to board play after an error; clearing command stops checkCommand() from reading the
	 * old reply again, and cancelMove() puts the picked piece back.
	 */
	private void resetFailed() {
		commited = false;
		commiting = false;
		failed = false;
		submitted = false;
		resigned = false;
		drawOffered = false;
		drawAccepted = false;
		noMove = false;
		command = null;
		cancelMove();
	}
	
	/**
	 * A press on the bar acts like the matching soft key; on the board the first press picks the
	 * player's piece, the second checks the target square, and a press with a placed move undoes
	 * it.
	 */
	private void handlePressed() {
		if(selectedY == 8) {
			if(selectedX == 0) {
				handleLeftMenu();
			}
			else {
				handleRightMenu();
			}
		}
		else if(!noMove) {
			if(!pieceSetDown) {
				if(pieceSelected) {
					Piece piece = chessGame.pieces[pieceSelectedId];
					if(ChessLogic.validateMove(chessGame, piece, selectedX, selectedY, true)) {
						pieceSetDown = true;
						// For chess960 with a castling rook reported (rookCastlingId != -1), the
						// king is placed at kingCastlingXE instead of the cursor column.
						if(chessGame.chess960 && chessGame.rookCastlingId != -1) {
							newToX = chessGame.kingCastlingXE;
						}
						else {
							newToX = selectedX;
						}
						newToY = selectedY;
						piece.x = newToX;
						piece.y = newToY;
						pieceSelected = false;
						// Promotion starts when a pawn reaches row 0, the top row as drawn, for
						// either colour.
						if(piece.isPawn() && newToY == 0)
							promotion = true;
					}
					else {
						// An illegal target drops the piece and puts it back on its from square.
						pieceSelected = false;
						cancelMove();
					}
				}
				else {
					int pieceId = chessGame.getPieceIdAt(selectedX, selectedY);
					// Only squares holding one of the player's own pieces can be picked.
					if(pieceId != -1 && chessGame.pieceIdBelongToPlayer(pieceId)) {
						pieceSelectedId = pieceId;
						newFromX = selectedX;
						newFromY = selectedY;
						pieceSelected = true;
					}
				}
			}
			else {
				cancelMove();
			}
		}
	}
	
	private void handleMenuPressed() {
		// Rows 1 to 3 only arm a confirmation and move the cursor to the bar; the command is sent
		// later by doCommand().
		switch(menuSelected) {
		case 0:
			submitMove();
			break;
		case 1:
			resigned = true;
			noMove = true;
			selectedY = 8;
			menu = false;
			break;
		case 2:
			drawOffered = true;
			noMove = true;
			selectedY = 8;
			menu = false;
			break;
		case 3:
			drawAccepted = true;
			noMove = true;
			selectedY = 8;
			menu = false;
			break;
		case 4:
			gotoMessageScreen();
			break;
		case 5:
			gotoAnalysisScreen();
			break;
		case 6:
			canvas.midlet.destroy();
			break;
		}
	}
	
	/**
	 * Does nothing if no piece was ever picked; it leaves pieceSelected unchanged, so callers
	 * clear it where needed.
	 */
	private void cancelMove() {
		if(pieceSelectedId != -1) {
			Piece piece = chessGame.pieces[pieceSelectedId];
			piece.x = newFromX;
			piece.y = newFromY;
			promoted = ' ';
			chessGame.resetMove();
			pieceSetDown = false;
		}
	}
	
	/**
	 * Only arms the confirmation; the move is sent when OK is pressed.
	 */
	private void submitMove() {
		submitted = true;
		noMove = true;
		selectedY = 8;
		menu = false;
	}
	
	/**
	 * Queen is the default for (0,0). Case marks the colour for chessGame.promote, while promoted
	 * is always uppercase, so a black knight sends 'n' to the game and appends "=N" to the move.
	 */
	private void handlePromotionPressed() {
		char newPiece = 'q';
		if(promotionX == 1 && promotionY == 0) newPiece = 'n';
		else if(promotionX == 0 && promotionY==1) newPiece = 'r';
		else if(promotionX == 1 && promotionY==1) newPiece = 'b';
		
		if(chessGame.playAsWhite)
			newPiece = Character.toUpperCase(newPiece);
		
		chessGame.promote(pieceSelectedId, newPiece);
		promoted = Character.toUpperCase(newPiece);
		promotion = false;
	}
	
	private String getConfirmationMessage() {
		if(submitted) return "Submit Move?";
		else if(resigned) return "Resign Game?";
		else if(drawAccepted) return "Accept Draw?";
		else return "Offer Draw?";
	}
	
	private String getMessage() {
		if(submitted) return "Move Was Submitted.";
		else if(resigned) return "Game Was Resigned.";
		else if(drawAccepted) return "Draw Was Accepted.";
		else return "Draw was offered.";
	}
	
	/**
	 * The dots cycle every 500 ms: a timePassed of 1200 gives 1200/500 = 2, 2 % 3 = 2, so three
	 * dots are shown.
	 */
	private String getWaitingMessage(long timePassed) {
		String message = null;
		if(submitted) {
			if(((timePassed/500) % 3) == 0) message = "Submitting Move.";
			else if(((timePassed/500) % 3) == 1) message = "Submitting Move..";
			else if(((timePassed/500) % 3) == 2) message = "Submitting Move...";
		}
		else if(resigned) {
			if(((timePassed/500) % 3) == 0) message = "Resigning Game.";
			else if(((timePassed/500) % 3) == 1) message = "Resigning Game..";
			else if(((timePassed/500) % 3) == 2) message = "Resigning Game...";
		}
		else if(drawAccepted) {
			if(((timePassed/500) % 3) == 0) message = "Accepting Draw.";
			else if(((timePassed/500) % 3) == 1) message = "Accepting Draw..";
			else if(((timePassed/500) % 3) == 2) message = "Accepting Draw...";
		}
		else {
			if(((timePassed/500) % 3) == 0) message = "Offering Draw.";
			else if(((timePassed/500) % 3) == 1) message = "Offering Draw..";
			else if(((timePassed/500) % 3) == 2) message = "Offering Draw...";
		}
		return message;
	}
	
	private void doCommand() {
		// Set before the thread starts, so the labels hide and the waiting header shows until a
		// reply arrives.
		commiting = true;	
		if(submitted) {
			submit();
	  	}
	  	else if(resigned) {
	  		resign();
	  	}
	  	else if(drawAccepted) {
      		acceptDraw();
      	}
	  	else {
	  		offerDraw();
	  	}
	}
	
	/**
	 * Cancelling any confirmation also undoes a placed move and gives back board control.
	 */
	private void cancelCommand() {
		noMove = false;
		submitted = false;
		resigned = false;
		drawOffered = false;
		drawAccepted = false;
		cancelMove();
	}
	
	/**
	 * The thread hands its reply over through command; the guard stops reprocessing once a result
	 * is set. OK moves the cursor right onto Back; any other reply moves it left onto Cancel.
	 */
	private void checkCommand() {
		if(command != null && !commited && !failed) {
			commiting = false;
			if(CommandThread.OK.equals(command)) {
				commited = true;
				selectedX = 1;
			}
			else {
				failed = true;
				selectedX = 0;
			}
		}
	}
	
	private void submit() {
		CommandThread ct = new CommandThread(canvas, this);
		ct.command = "SUBMIT";
		ct.chessId = chessGame.id;
		// The move string is the from square followed by the to square; for chess960 castling the
		// rook's square is the target, and a promotion adds "=" and the letter.
		String newMove = chessGame.getLetterX(newFromX) + chessGame.getNewMoveY(newFromY);
		if(chessGame.chess960 && chessGame.rookCastlingId != -1) {
			newMove += chessGame.getLetterX(chessGame.rookCastlingX) + chessGame.getNewMoveY(newToY);
		}
		else {
			newMove += chessGame.getLetterX(newToX) + chessGame.getNewMoveY(newToY);
		}
		if(promoted!=' ')
			newMove += "="+promoted;
		ct.newMove = newMove;
		ct.timeStamp = chessGame.timeStamp; 
		// The thread is given this screen as well as the canvas, and its reply later reaches the
		// command field.
		ct.start();
	}
	
	private void resign() {
		CommandThread ct = new CommandThread(canvas, this);
		ct.command = "RESIGN";
		ct.chessId = chessGame.id;
		// Resign, offer draw and accept draw send the same fields with an empty move.
		ct.newMove = "";
		ct.timeStamp = chessGame.timeStamp; 
		ct.start();
	}
	
	private void offerDraw() {
		CommandThread ct = new CommandThread(canvas, this);
		ct.command = "OFFERDRAW";
		ct.chessId = chessGame.id;
		ct.newMove = "";
		ct.timeStamp = chessGame.timeStamp; 
		ct.start();
	}
	
	private void acceptDraw() {
		CommandThread ct = new CommandThread(canvas, this);
		ct.command = "ACCEPTDRAW";
		ct.chessId = chessGame.id;
		ct.newMove = "";
		ct.timeStamp = chessGame.timeStamp; 
		ct.start();
	}

	private void gotoGamesListScreen() {

    	// Without a commit, the picked piece goes back and the game's move state is reset before
    	// leaving.
    	if(!commited && pieceSelectedId != -1) {
    		Piece piece = chessGame.pieces[pieceSelectedId];
			piece.x = newFromX;
			piece.y = newFromY;
			chessGame.resetMove();
    	}
    	// After a committed submit, resign or accepted draw, the game is removed from the list by
    	// chessGameId; an offered draw keeps it.
    	if(commited && (submitted || resigned || drawAccepted)) {
    		canvas.gamesListScreen.removeChessGame(chessGameId);
    	}
    	canvas.setScreen(canvas.gamesListScreen);
	}
	
	private void gotoAnalysisScreen() {
		canvas.analysisScreen.size = size;
		// The analysis screen gets the current square size and two results of getAnalysisCopy(),
		// one for chessGame and one for current.
		canvas.analysisScreen.chessGame = chessGame.getAnalysisCopy();
		canvas.analysisScreen.current = chessGame.getAnalysisCopy(); 
		canvas.setScreen(canvas.analysisScreen);
	}
	
	private void gotoMessageScreen() {
		// The name sent to the message screen is the opponent text before the first " (".
		int length = chessGame.opponent.indexOf(" (");		
		canvas.messageScreen.opponentName = chessGame.opponent.substring(0, length);
		canvas.messageScreen.myName = canvas.loginScreen.screenUserName;
		canvas.messageScreen.chessId = chessGame.id;
		canvas.messageScreen.timeStamp = chessGame.timeStamp;
		canvas.setScreen(canvas.messageScreen);
	}

	/**
	 * Fonts are created here, not in the constructor, and draw() needs them; the cursor starts on
	 * the board on the player's turn and on the bar otherwise.
	 */
	public void init(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.width, canvas.height);
		
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		selectedX = 0;
		if(chessGame.myMove) selectedY = 0;
		else selectedY = 8;
		pieceSelected = false;
		pieceSetDown = false;
		pieceSelectedId = -1;
		newFromX = 0;
		newFromY = 0;
		newToX = 0;
		newToY = 0;
		noMove = false;
		submitted = false;
		resigned = false;
		drawOffered = false;
		drawAccepted = false;
		commited = false;
		commiting = false;
		command = null;
		failed = false;
		promotion = false;
		promoted = ' ';
		promotionX = 0;
		promotionY = 0;
		menu = false;
		menuSelected = 0;
		
		// On the first init the images load and the message screen is created; a failure there is
		// only printed.
		if(firstInit) {
			firstInit = false;
			setBoardSize();
			try {
				canvas.messageScreen = new MessageScreen(canvas);
			} catch (IOException e) {
				System.out.println("Could not load screens. " + e.getMessage());
			}
		}
		
		// Images are reloaded only when the chosen size differs from the loaded one.
		if(boardSize != currentBoardSize) {
			setBoardSize();
		}
		
		maxMoves = false;
		// The limit is checked on every init; when reached, the notice shows with its Cancel on
		// the left.
		if(!canvas.midlet.store.allowSubmit(membershipLevel)) {
			maxMoves = true;
			showMaxMoves = true;
			selectedX = 0;
		}
		
		// Starts a new history thread for this game on every init, handing it this screen.
		GameHistoryThread historyThread = new GameHistoryThread(canvas, this);
		historyThread.chessId = chessGame.id;
		historyThread.start();
	}

	/**
	 * Uppercase letters map to white images and lowercase to black; any other character returns
	 * null.
	 */
	public Image getPieceImage(char piece) {
		Image pieceImage = null;
		switch(piece) {
			case 'P':
				pieceImage = whitePawn;
				break;
			case 'R':
				pieceImage = whiteRook;
				break;
			case 'b':
				pieceImage = blackBishop;
				break;
			case 'N':
				pieceImage = whiteKnight;
				break;
			case 'Q':
				pieceImage = whiteQueen;
				break;
			case 'K':
				pieceImage = whiteKing;
				break;
			case 'p':
				pieceImage = blackPawn;
				break;
			case 'r':
				pieceImage = blackRook;
				break;
			case 'B':
				pieceImage = whiteBishop;
				break;
			case 'n':
				pieceImage = blackKnight;
				break;
			case 'q':
				pieceImage = blackQueen;
				break;
			case 'k':
				pieceImage = blackKing;
				break;
		}
		return pieceImage;
	}
}
