/*
 * Checks that setFEN places pieces in screen coordinates turned to the player's side and reads the
 * castling and en passant fields, and that square names convert to screen columns and rows and
 * back for either colour.
 */
package com.dorvolio.chessboard;

import static org.junit.Assert.*;

import org.junit.Test;

/** Reading a FEN and naming squares, from either side of the board. */
public class ChessGameTest {

	@Test
	public void fenIsReadFromThePlayersSide() throws Exception {
		ChessGame white = new ChessGame();
		white.playAsWhite = true;
		white.setFEN("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
		assertEquals(32, white.pieces.length);
		// From white's side a8 is (0,0), e1 is (4,7) and e4 is (4,4).
		assertEquals('r', white.pieces[white.getPieceIdAt(0, 0)].type);
		assertEquals('K', white.pieces[white.getPieceIdAt(4, 7)].type);
		assertEquals('P', white.pieces[white.getPieceIdAt(4, 4)].type);
		assertEquals("KQkq", white.castling);
		assertEquals("e3", white.enPassant);
		assertEquals(0, white.fullMove);

		ChessGame black = new ChessGame();
		black.playAsWhite = false;
		black.setFEN("r3k2r/8/8/8/8/8/8/R3K2R w kq - 12 30");
		// From black's side the board is turned round: a1 is (7,0) and e8 is (3,7).
		assertEquals('R', black.pieces[black.getPieceIdAt(7, 0)].type);
		assertEquals('k', black.pieces[black.getPieceIdAt(3, 7)].type);
		assertEquals("kq", black.castling);
		assertEquals("-", black.enPassant);
		assertEquals(30, black.fullMove);
		assertTrue(black.pieceIdBelongToPlayer(black.getPieceIdAt(3, 7)));
		assertFalse(black.pieceIdBelongToPlayer(black.getPieceIdAt(7, 0)));
	}

	@Test
	public void squareNamesTurnWithTheBoard() {
		ChessGame white = new ChessGame();
		white.playAsWhite = true;
		ChessGame black = new ChessGame();
		for (int i = 0; i < 8; i++) {
			String file = "abcdefgh".substring(i, i + 1);
			assertEquals(i, white.getX(file));
			// Files run right to left for black, and ranks count down the screen for white: rank 1
			// is row 7 for white and row 0 for black.
			assertEquals(7 - i, black.getX(file));
			assertEquals(file, white.getLetterX(white.getX(file)));
			assertEquals(file, black.getLetterX(black.getX(file)));
			assertEquals(8 - (i + 1), white.getY(i + 1));
			assertEquals(i, black.getY(i + 1));
			assertEquals(i + 1, white.getNewMoveY(white.getY(i + 1)));
			assertEquals(i + 1, black.getNewMoveY(black.getY(i + 1)));
		}
		// A name that is no file gives -1.
		assertEquals(-1, white.getX(" "));
	}
}
