/*
 * Lets the user move pieces freely on a working copy of a game and redraws it on every frame. Each
 * draw call first reads keys in handleInput. Keys move a cursor over the 8x8 board, over a
 * two-slot soft-key row (row 8), or over a 2x2 promotion picker while one is open. Fire first
 * picks up a piece, then drops it; the drop is checked by ChessLogic unless rules is false, then
 * castling and en passant state are updated and the side to move flips. chessGame must be assigned
 * before init, and init before draw, because init reads chessGame.myMove and loads the fonts draw
 * uses.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.chessboard.ChessGame;
import com.dorvolio.chessboard.ChessLogic;
import com.dorvolio.chessboard.Piece;
import com.dorvolio.input.Keys;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnalysisScreen implements IScreen
{
  /**
   * Supplies screen size, key state, piece images and screen switching.
   */
  private ChesscomCanvas canvas;

  /**
   * Position being edited; moves change its pieces in place.
   */
  public ChessGame chessGame;
  /**
   * Live game that setCurrent copies from through getAnalysisCopy.
   */
  public ChessGame current;

  private Image analysisicon;
  private Image chess960;
  private Font smallBoldFont;
  private Font smallFont;

  /**
   * True until a move is made on this screen; only then is chessGame's last move highlighted.
   */
  private boolean initialMove = true;

  /**
   * Side to move. It is passed to validateMove, compared with piece ownership on pick-up, and
   * flipped after each move.
   */
  public boolean myMove = true;

  // selectedY == 8 means the cursor is on the soft-key bar below the board
  private int selectedX = 0;
  private int selectedY = 0;

  private boolean pieceSelected = false;
  private int pieceSelectedId = -1;
  /**
   * Square the lifted piece came from, so cancelMove can put it back.
   */
  private int newFromX;
  private int newFromY;

  private boolean promotion = false;
  /**
   * Cursor in the 2x2 picker: (0,0) queen, (1,0) knight, (0,1) rook, (1,1) bishop.
   */
  private int promotionX = 0;
  private int promotionY = 0;
  private boolean whitePromotion = false;

  /**
   * Square side in pixels, used for every board coordinate; this class never assigns it.
   */
  public int size = 0;

  /**
   * When false, any piece can be lifted, any drop is accepted, and the target square is cleared by
   * enforceRulesOnNoRules.
   */
  public boolean rules = true;

  /**
   * Image.createImage throws IOException if a resource cannot be read, and that aborts
   * construction.
   */
  public AnalysisScreen(ChesscomCanvas canvas) throws IOException
  {
    this.canvas = canvas;

    analysisicon = Image.createImage("/res/analysisicon.png");

    chess960 = Image.createImage("/res/chess960.png");
  }

  public void draw(Graphics g, long elapsed)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, canvas.width, canvas.height);

    // Input is handled before painting, so this frame already shows the effect of this frame's
    // keys.
    handleInput();

    int fontH = smallBoldFont.getHeight();
    // Centres the 8-square board horizontally. For example, width 240 and size 26 gives
    // startX = (240 - 208) / 2 = 16.
    int startX = (canvas.width - (8 * size)) / 2;
    // On tall screens the header takes 1.5 font heights. Otherwise startY drops to 4 and no header
    // is drawn.
    int startY = (3 * fontH) / 2;

    // On screens 250 px or shorter the title row is skipped to leave room for the board.
    if (canvas.height > 250)
    {
      Theme.drawFader(canvas, g, 0, startY - 4);

      int titleWidth = smallBoldFont.stringWidth("Analysis Board") + 20;

      g.drawImage(analysisicon, (canvas.width / 2) - (titleWidth / 2), 2, Graphics.TOP | Graphics.LEFT);

      g.setColor(0);
      g.setFont(smallBoldFont);
      g.drawString("Analysis Board", (canvas.width / 2) - (titleWidth / 2) + 18, 2, Graphics.TOP | Graphics.LEFT);
    }
    else
      startY = 4;

    g.setColor(0);
    g.setFont(smallFont);
    // Shifts the opponent name 16 px right so it clears the Chess960 icon.
    int chess960Fix = 0;
    if (chessGame.chess960)
    {
      g.drawImage(chess960, startX, startY - 1, Graphics.TOP | Graphics.LEFT);
      chess960Fix = 16;
    }
    g.drawString(chessGame.opponent, startX + chess960Fix, startY, Graphics.TOP | Graphics.LEFT);

    int opponentLength = smallFont.stringWidth(chessGame.opponent);
    int timeLeftLength = smallFont.stringWidth(chessGame.timeLeft);

    // Time left is drawn only if both strings fit within the board width with a 5 px gap; with
    // size 26 the sum must stay under 208.
    if (8 * size > timeLeftLength + opponentLength + 5)
      g.drawString(chessGame.timeLeft, canvas.width - startX, startY, Graphics.TOP | Graphics.RIGHT);
    // Moves below the opponent line. With fontH = 12, startY goes from 18 to 31; on short screens it
    // goes from 4 to 3.
    startY += startY - 5;

    g.setColor(0xA9A9A9);
    // Grey frame 2 px wider than the board on every side.
    g.fillRect(startX - 2, startY - 2, (8 * size) + 4, (8 * size) + 4);

    for (int x = 0; x < 8; x++)
      for (int y = 0; y < 8; y++)
        if ((x + y) % 2 == 0)
        {
          g.setColor(0xF0D9B5);
          g.fillRect(x * size + startX, y * size + startY, size, size);
        }
        else
        {
          g.setColor(0xB58863);
          g.fillRect(x * size + startX, y * size + startY, size, size);
        }

    if ((initialMove) && (chessGame.lastFromX != -1) && (chessGame.lastToX != -1))
    {
      g.setColor(0xFFFFA3);
      g.fillRect(chessGame.lastFromX * size + startX, chessGame.lastFromY * size + startY, size, size);

      g.setColor(0xFFFF33);
      g.fillRect(chessGame.lastToX * size + startX, chessGame.lastToY * size + startY, size, size);
    }

    for (int id = 0; id < chessGame.pieces.length; id++)
    {
      // The lifted piece is skipped here and drawn under the cursor instead, so it follows the
      // cursor.
      if ((!pieceSelected) || (id != pieceSelectedId))
      {
        Piece piece = chessGame.pieces[id];
        if (piece != null)
          g.drawImage(canvas.boardScreen.getPieceImage(piece.type), startX + piece.x * size, startY + piece.y * size, Graphics.TOP | Graphics.LEFT);
      }
    }

    if (selectedY != 8)
    {
      g.setColor(0x000000);
      g.drawRect(startX + selectedX * size, startY + selectedY * size, size - 1, size - 1);
      // Second, inset rectangle makes the cursor outline 2 px thick.
      g.drawRect(startX + selectedX * size + 1, startY + selectedY * size + 1, size - 3, size - 3);
      if (pieceSelected)
      {
        Piece piece = chessGame.pieces[pieceSelectedId];
        g.drawImage(canvas.boardScreen.getPieceImage(piece.type), startX + selectedX * size, startY + selectedY * size, Graphics.TOP | Graphics.LEFT);
      }
    }

    if (promotion)
    {
      g.setColor(0xF0D9B5);
      // Picker box spans 2.5 to 5.5 squares on both axes; the four choices fill squares 3 and 4
      // inside it, centred on the board.
      g.fillRect(startX + (5 * size) / 2, startY + (5 * size) / 2, 3 * size, 3 * size);
      g.setColor(0xB58863);
      g.drawRect(startX + (5 * size) / 2, startY + (5 * size) / 2, 3 * size - 1, 3 * size - 1);

      if (whitePromotion)
      {
        g.drawImage(canvas.boardScreen.whiteQueen, startX + 3 * size, startY + 3 * size, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.boardScreen.whiteKnight, startX + 4 * size, startY + 3 * size, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.boardScreen.whiteRook, startX + 3 * size, startY + 4 * size, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.boardScreen.whiteBishop, startX + 4 * size, startY + 4 * size, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(canvas.boardScreen.blackQueen, startX + 3 * size, startY + 3 * size, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.boardScreen.blackKnight, startX + 4 * size, startY + 3 * size, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.boardScreen.blackRook, startX + 3 * size, startY + 4 * size, Graphics.TOP | Graphics.LEFT);
        g.drawImage(canvas.boardScreen.blackBishop, startX + 4 * size, startY + 4 * size, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(0x000000);
      g.drawRect(startX + (3 + promotionX) * size, startY + (3 + promotionY) * size, size - 1, size - 1);
      g.drawRect(startX + (3 + promotionX) * size + 1, startY + (3 + promotionY) * size + 1, size - 3, size - 3);
    }

    // Bottom bar is 1.5 font heights minus 4 px tall.
    Theme.drawFader(canvas, g, canvas.height - ((3 * fontH) / 2) + 4, ((3 * fontH) / 2) - 4);

    if (selectedY == 8)
    {
      g.setColor(0xB9B9A5);
      // On row 8 any selectedX other than 0 counts as the right key, since moving down onto row 8
      // keeps the board column.
      if (selectedX == 0)
        g.fillRect(1, canvas.height - ((3 * fontH) / 2) + 6, canvas.width / 3, fontH);
      else
        g.fillRect(canvas.width - canvas.width / 3 - 1, canvas.height - ((3 * fontH) / 2) + 6, canvas.width / 3, fontH);
    }

    g.setColor(0);
    g.setFont(smallBoldFont);
    // While the picker is open only Select is shown; the right key does nothing then.
    if (!promotion)
    {
      g.drawString("Current", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("Back", canvas.width - 5, canvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
    else
      g.drawString("Select", 5, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Handles one direction per call through else-if. Up and down wrap through rows 0..8, where 8 is
   * the soft-key row; left or right on row 8 snap to 0 or 1. Fire and the soft keys are checked
   * separately from the arrows.
   */
  private void handleInput()
  {
    Keys keys = canvas.getKeys();

    if (!promotion)
    {
      if (keys.up)
      {
        selectedY--;
        if (selectedY < 0)
          selectedY = 8;
      }
      else if (keys.down)
      {
        selectedY++;
        if (selectedY > 8)
          selectedY = 0;
      }
      else if (keys.left)
      {
        selectedX--;
        if (selectedY == 8)
          selectedX = 0;
        else if (selectedX < 0)
          selectedX = 7;
      }
      else if (keys.right)
      {
        selectedX++;
        if (selectedY == 8)
          selectedX = 1;
        else if (selectedX > 7)
          selectedX = 0;
      }
    }
    else
    {
      // Picker cursor wraps within 0..1 on each axis.
      if (keys.up)
      {
        promotionY--;
        if (promotionY < 0)
          promotionY = 1;
      }
      else if (keys.down)
      {
        promotionY++;
        if (promotionY > 1)
          promotionY = 0;
      }
      else if (keys.left)
      {
        promotionX--;
        if (promotionX < 0)
          promotionX = 1;
      }
      else if (keys.right)
      {
        promotionX++;
        if (promotionX > 1)
          promotionX = 0;
      }
    }

    if (keys.fire)
    {
      if (promotion)
        handlePromotionPressed();
      else
        handlePressed();
    }

    if (keys.menuLeft)
      handleLeftMenu();
    else if (keys.menuRight)
      handleRightMenu();
  }

  /**
   * Back is ignored while a promotion choice is pending.
   */
  private void handleRightMenu()
  {
    if (!promotion)
      gotoBoardScreen();
  }

  /**
   * Left soft key confirms the promotion choice, or otherwise resets to the live game.
   */
  private void handleLeftMenu()
  {
    if (promotion)
      handlePromotionPressed();
    else
      setCurrent();
  }

  private void setCurrent()
  {
    // Discards the analysis position and starts again from a copy of the live game, with its side
    // to move and no piece picked up.
    myMove = current.myMove;
    pieceSelected = false;
    chessGame = current.getAnalysisCopy();
  }

  /**
   * Handles fire in two steps. If nothing is lifted, it picks up the piece under the cursor. If a
   * piece is lifted, it tries to drop it on the cursor square. On row 8 it acts as the soft key
   * under the cursor.
   */
  private void handlePressed()
  {
    if (selectedY == 8)
    {
      if (selectedX == 0)
        handleLeftMenu();
      else
        handleRightMenu();
    }
    else
    {
      if (pieceSelected)
      {
        Piece piece = chessGame.pieces[pieceSelectedId];

        if ((!rules) || (ChessLogic.validateMove(chessGame, piece, selectedX, selectedY, myMove)))
        {
          // Must run before piece.x and piece.y change, because both read the piece's origin
          // square.
          updateEnPassant(piece);
          updateCastling(piece);

          enforceRulesOnNoRules();

          // When chessGame.rookCastlingId is set in Chess960, the king goes to kingCastlingXE
          // rather than to the cursor column.
          if ((!chessGame.chess960) || (chessGame.rookCastlingId == -1))
            piece.x = selectedX;
          else
            piece.x = chessGame.kingCastlingXE;

          piece.y = selectedY;

          handlePromotion(piece);

          pieceSelected = false;

          initialMove = false;

          myMove = !myMove;

          // Per-move markers are cleared so the next move starts fresh.
          chessGame.rookCastlingId = -1;
          chessGame.takenPieceId = -1;
          chessGame.promotedId = -1;
        }
        else
        {
          pieceSelected = false;
          // Illegal drop: the piece returns to its origin and resetMove undoes the game's move
          // state.
          cancelMove();
        }
      }
      else
      {
        int id = chessGame.getPieceIdAt(selectedX, selectedY);
        if (id != -1)
          if ((!rules) || !(myMove ^ chessGame.pieceIdBelongToPlayer(id)))
          {
            pieceSelectedId = id;
            newFromX = selectedX;
            newFromY = selectedY;
            pieceSelected = true;
          }
      }
    }
  }

  /**
   * With rules off, whatever else stands on the target square is removed, of either colour, and is
   * not recorded as taken. A piece put back on its own square stays.
   */
  private void enforceRulesOnNoRules()
  {
    if (!rules)
    {
      int id = chessGame.getPieceIdAt(selectedX, selectedY);
      if ((id != -1) && (id != pieceSelectedId))
      {
        chessGame.removePiece(id);
        chessGame.takenPieceId = -1;
      }
    }
  }

  private void handlePromotion(Piece piece)
  {
    // A pawn landing on row 0 or 7 opens the picker; an uppercase type means the white set is
    // shown.
    if ((piece.isPawn()) && ((selectedY == 0) || (selectedY == 7)))
    {
      promotion = true;
      whitePromotion = Character.isUpperCase(piece.type);
    }
  }

  /**
   * castling holds one letter per right, uppercase for white. A king move keeps only the other
   * side's letters. A rook leaving row 0 or 7 removes its own letter: a corner maps to K or Q, any
   * other column to the file letter from getLetterX. For example, a white rook leaving (7,7)
   * removes "K".
   */
  private void updateCastling(Piece piece)
  {
    String castling = chessGame.castling;
    System.out.println("CC before=" + castling);

    if (piece.isKing())
    {
      String kept = "";
      for (int i = 0; i < castling.length(); i++)
      {
        char letter = castling.charAt(i);
        if (((Character.isLowerCase(piece.type)) && (Character.isUpperCase(letter))) || ((Character.isUpperCase(piece.type)) && (Character.isLowerCase(letter))))
          kept = kept + letter;
      }
      chessGame.castling = kept;
    }
    else if ((piece.isRook()) && ((piece.y == 0) || (piece.y == 7)))
    {
      String type = chessGame.getLetterX(piece.x);

      if (Character.isUpperCase(piece.type))
      {
        if (((piece.x == 0) && (piece.y == 0)) || ((piece.x == 7) && (piece.y == 7)))
          type = "K";
        else if (((piece.x == 0) && (piece.y == 7)) || ((piece.x == 7) && (piece.y == 0)))
          type = "Q";
        else
          type = type.toUpperCase();
      }
      else
      {
        if (((piece.x == 0) && (piece.y == 0)) || ((piece.x == 7) && (piece.y == 7)))
          type = "q";
        if (((piece.x == 0) && (piece.y == 7)) || ((piece.x == 7) && (piece.y == 0)))
          type = "k";
        else
          type = type.toLowerCase();
      }

      System.out.println("UC-Type=" + type);

      String kept = "";
      for (int i = 0; i < castling.length(); i++)
      {
        String ch = "" + castling.charAt(i);
        if (!type.equals(ch))
          kept = kept + ch;
      }

      chessGame.castling = kept;
    }

    System.out.println("CC after=" + chessGame.castling);
  }

  private void updateEnPassant(Piece piece)
  {
    // A two-row pawn step stores the skipped square as the file letter plus the middle row index;
    // for example, y 6 to 4 stores the letter followed by 5.
    if ((piece.isPawn()) && (Math.abs(piece.y - selectedY) == 2))
      if (piece.y > selectedY)
        chessGame.enPassant = chessGame.getLetterX(piece.x) + (piece.y - 1);
      else
        chessGame.enPassant = chessGame.getLetterX(piece.x) + (piece.y + 1);
  }

  private void cancelMove()
  {
    // The -1 guard covers the state after init, when nothing has been lifted.
    if (pieceSelectedId != -1)
    {
      Piece piece = chessGame.pieces[pieceSelectedId];
      piece.x = newFromX;
      piece.y = newFromY;
      chessGame.resetMove();
    }
  }

  private void handlePromotionPressed()
  {
    // Queen is the default for (0,0); the choice is built lowercase, then uppercased for white.
    char type = 'q';

    if ((promotionX == 1) && (promotionY == 0))
      type = 'n';
    else if ((promotionX == 0) && (promotionY == 1))
      type = 'r';
    else if ((promotionX == 1) && (promotionY == 1))
      type = 'b';

    if (whitePromotion)
      type = Character.toUpperCase(type);

    // pieceSelectedId still holds the pawn just moved, because a drop clears pieceSelected but not
    // the id.
    chessGame.promote(pieceSelectedId, type);

    promotion = false;
    chessGame.promotedId = -1;
  }

  private void gotoBoardScreen()
  {
    canvas.setScreen(canvas.boardScreen);
  }

  /**
   * Resets cursor, selection and picker state so each visit starts clean, and loads the fonts draw
   * needs.
   */
  public void init(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, canvas.width, canvas.height);

    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    selectedX = 0;
    selectedY = 0;

    pieceSelected = false;
    pieceSelectedId = -1;
    newFromX = 0;
    newFromY = 0;

    initialMove = true;

    myMove = chessGame.myMove;
    System.out.println("MM=" + myMove);

    promotion = false;
    promotionX = 0;
    promotionY = 0;
  }
}
