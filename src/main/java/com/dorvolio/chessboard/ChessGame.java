/*
 * Holds the state of one chess game for display: a position parsed from FEN into a Piece array
 * indexed by piece id, plus castling rights, en passant square, last move and the player's side.
 * Coordinates are screen squares from 0 to 7 counted from the top left, mirrored when playing
 * black. getX, getY, getNewMoveY and getLetterX convert between these squares and board notation.
 * One tentative move can be undone: removePiece, promote and the castling fields record what
 * changed, and resetMove restores it.
 */
package com.dorvolio.chessboard;

public class ChessGame {

  public String id;
  public boolean playAsWhite;
  public boolean chess960;
  public String opponent;
  public String timeLeft;
  public Piece[] pieces;
  public String castling;
  public String enPassant;
  /**
   * Screen squares of the last move, carried into analysis copies.
   */
  public int lastFromX, lastFromY, lastToX, lastToY;
  /**
   * Saved x positions and ids that resetCastling uses to move the rook and king back; -1 means
   * there is no castling to undo.
   */
  public int rookCastlingX = -1, rookCastlingId = -1;
  public int kingCastlingX = -1, kingCastlingXE = -1, kingCastlingId = -1;
  /**
   * The one captured piece kept for undo; a second removePiece before resetMove replaces it.
   */
  public int takenPieceId = -1;
  public Piece takenPiece;
  public int promotedId = -1;
  public int fullMove = 0;
  public String lastDesc;
  public boolean pendingDrawOffer;
  public String timeStamp;
  public boolean online;
  public boolean myMove;

  public ChessGame() {
  }

  /**
   * Copies each piece through copy(), so moves made during analysis leave this game untouched. The
   * id and any pending undo state are not carried over; the empty slot of a taken piece stays
   * empty.
   */
  public ChessGame getAnalysisCopy(){
    ChessGame copy = new ChessGame();
    copy.playAsWhite = this.playAsWhite;
    copy.opponent = opponent;
    copy.timeLeft = timeLeft;
    copy.chess960 = chess960;
    copy.pieces = new Piece[this.pieces.length];
    for (int i=0; i<this.pieces.length; i++){
      copy.pieces[i] = this.pieces[i] == null ? null : this.pieces[i].copy();
    }
    copy.castling = castling;
    copy.enPassant = enPassant;
    copy.lastFromX = lastFromX;
    copy.lastFromY = lastFromY;
    copy.lastToX = lastToX;
    copy.lastToY = lastToY;
    copy.myMove = myMove;
    return copy;
  }

  /**
   * Reads placement, castling, en passant and the full move number, skipping a one-letter side to
   * move. For example, "... w KQkq - 0 1" gives castling KQkq, enPassant "-" after trimming, and
   * fullMove 1, which is lowered to 0 when playing white. playAsWhite must be set first, since it
   * fixes the piece orientation.
   */
  public void setFEN(String FEN) throws Exception {
    int x = FEN.indexOf(" ");
    this.pieces = parseFENPieces(FEN.substring(0, x));
    int y = FEN.indexOf(" ", x + 3);
    this.castling = FEN.substring(x + 3, y).trim();
    this.enPassant = FEN.substring(y + 1, y + 3).trim();
    // Searching from y + 4 passes the en passant field and the first halfmove digit, so z lands on
    // the space before the full move number for both "-" and "e3".
    int z = FEN.indexOf(" ", y + 4);
    this.fullMove = Integer.parseInt(FEN.substring(z + 1, FEN.length()));
    if (this.playAsWhite && this.fullMove > 0){
      this.fullMove--;
    }
  }

  /**
   * Ids follow FEN order: rank 8 first, and the a-file to the h-file within a rank. A digit d
   * advances the column by d through i + d - 1 followed by i++. For black each square is mirrored,
   * so "4k3" as the first row puts the king at (4, 0) for white and at (3, 7) for black.
   */
  private Piece[] parseFENPieces(String FEN) throws Exception {
    // Every character that is neither a digit nor '/' is one piece, so no slot is empty until a
    // piece is removed.
    int count = countPieces(FEN);
    this.pieces = new Piece[count];
    int p = 0;
    for (int y = 0, b = 0; y < 8; y++) {
      String row = null;
      if (y == 7) {
        row = FEN.substring(b);
      } else {
        int e = FEN.indexOf("/", b);
        row = FEN.substring(b, e);
        b = e + 1;
      }
      int i = 0;
      for (int x = 0; x < row.length(); x++) {
        char c = row.charAt(x);
        if (Character.isDigit(c)) {
          i = i + Character.digit(c, 10) - 1;
        } else {
          if (this.playAsWhite) {
            this.pieces[p] = new Piece(c, i, y);
          } else {
            this.pieces[p] = new Piece(c, 7 - i, 7 - y);
          }
          p++;
        }
        i++;
      }
    }
    return this.pieces;
  }

  private int countPieces(String FEN) throws Exception {
    int count = 0;
    for (int x = 0; x < FEN.length(); x++) {
      char c = FEN.charAt(x);
      if (!Character.isDigit(c) && c != '/') {
        count++;
      }
    }
    return count;
  }

  /**
   * Uppercase types are white and lowercase types black; the slot must not be empty.
   */
  public boolean pieceIdBelongToPlayer(int pieceId) {
    Piece p = this.pieces[pieceId];
    return ((Character.isUpperCase(p.type) & this.playAsWhite) || (Character.isLowerCase(p.type) & !this.playAsWhite));
  }

  public void promote(int pieceId, char newType) {
    this.pieces[pieceId].type = newType;
    // Remembered so that resetPromotion can turn the piece back into a pawn of the player's
    // colour.
    this.promotedId = pieceId;
  }

  /**
   * Undoes the rook and king first, then the captured piece, then any promotion; each step does
   * nothing when its id is -1.
   */
  public void resetMove() {
    resetCastling();
    resetTaken();
    resetPromotion();
  }

  private void resetPromotion() {
    if (this.promotedId != -1) {
      this.pieces[this.promotedId].type = this.playAsWhite ? 'P' : 'p';
      this.promotedId = -1;
    }
  }

  private void resetTaken() {
    if (this.takenPieceId != -1) {
      this.pieces[this.takenPieceId] = this.takenPiece.copy();
      this.takenPiece = null;
      this.takenPieceId = -1;
    }
  }

  private void resetCastling() {
    if (this.rookCastlingId != -1) {
      this.pieces[this.rookCastlingId].x = this.rookCastlingX;
      this.rookCastlingId = -1;
      // Only x is restored, since castling moves both pieces along their rank.
      this.pieces[this.kingCastlingId].x = this.kingCastlingX;
    }
  }

  public void removePiece(int removeId) {
    this.takenPieceId = removeId;
    this.takenPiece = this.pieces[removeId].copy();
    this.pieces[removeId] = null;
  }

  /**
   * Linear search over all slots; returns the lowest id on that square, or -1 if the square is
   * empty.
   */
  public int getPieceIdAt(int x, int y) {
    int n = -1;
    for (int s = 0; s < this.pieces.length; s++) {
      if (this.pieces[s] != null && this.pieces[s].x == x && this.pieces[s].y == y) {
        n = s;
        break;
      }
    }
    return n;
  }

  public boolean castlingAllowed(String c) {
    System.out.println("Castling='" + this.castling + "'  Type=" + c);
    // Plain substring test, so c should be one FEN castling letter such as "K" or "q".
    return (this.castling.indexOf(c) != -1);
  }

  /**
   * Maps a file letter to a screen column, mirrored for black: "a" is 0 for white and 7 for black,
   * and any other string gives -1.
   */
  public int getX(String s) {
    int x = -1;
    if ("a".equals(s)){
      x = this.playAsWhite ? 0 : 7;
    } else if ("b".equals(s)){
      x = this.playAsWhite ? 1 : 6;
    } else if ("c".equals(s)){
      x = this.playAsWhite ? 2 : 5;
    } else if  ("d".equals(s)){
      x = this.playAsWhite ? 3 : 4;
    } else if ("e".equals(s)){
      x = this.playAsWhite ? 4 : 3;
    } else if ("f".equals(s)){
      x = this.playAsWhite ? 5 : 2;
    } else if ("g".equals(s)){
      x = this.playAsWhite ? 6 : 1;
    } else if ("h".equals(s)){
      x = this.playAsWhite ? 7 : 0;
    }
    return x;
  }

  public int getY(int i) {
    // Maps a rank to a screen row: white gives 8 - i, so rank 8 is row 0; black gives i - 1, so
    // rank 1 is row 0.
    return this.playAsWhite ? 8 - i : 7 - (8 - i);
  }
  
  public int getNewMoveY(int i) {
    // For white, 8 - i is its own inverse; for black, i + 1 undoes getY, so row 0 maps back to
    // rank 1.
    return this.playAsWhite ? 8 - i : i + 1;
  } 
  
  /**
   * Inverse of getX; columns outside 0 to 7 give "a".
   */
  public String getLetterX(int m) {
    String s = "a";
    switch (m) {
      case 0:
        s = this.playAsWhite ? "a" : "h";
        break;
      case 1:
        s = this.playAsWhite ? "b" : "g";
        break;
      case 2:
        s = this.playAsWhite ? "c" : "f";
        break;
      case 3:
        s = this.playAsWhite ? "d" : "e";
        break;
      case 4:
        s = this.playAsWhite ? "e" : "d";
        break;
      case 5:
        s = this.playAsWhite ? "f" : "c";
        break;
      case 6:
        s = this.playAsWhite ? "g" : "b";
        break;
      case 7:
        s = this.playAsWhite ? "h" : "a";
        break;
    }
    return s;
  }
}
