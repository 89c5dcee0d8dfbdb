/*
 * Sets boards up from FEN for either colour and asks ChessLogic.validateMove about the player's
 * moves, as the board screen does. The cases cover piece shapes and blocking, captures, standard
 * and Chess960 castling, en passant, and moves that would leave the player's own king attacked.
 * Some cases also check what an accepted move leaves on the board, and that resetMove restores it.
 */
package com.dorvolio.chessboard;

import static org.junit.Assert.*;

import org.junit.Test;

/** The move rules of the board, for a player of each colour (the player's side moves up). */
public class ChessLogicTest {

	static ChessGame game(String fen, boolean white) throws Exception {
		ChessGame g = new ChessGame();
		g.playAsWhite = white;
		g.setFEN(fen);
		return g;
	}

	static Piece at(ChessGame g, String square) {
		// The square name goes through the game's own getX and getY, so "e4" means the same square
		// whichever side is shown; an empty square gives null.
		int id = g.getPieceIdAt(g.getX(square.substring(0, 1)), g.getY(square.charAt(1) - '0'));
		return id == -1 ? null : g.pieces[id];
	}

	/** The player's move, as BoardScreen asks for it. */
	static boolean move(ChessGame g, String from, String to) {
		return ChessLogic.validateMove(g, at(g, from), g.getX(to.substring(0, 1)), g.getY(to.charAt(1) - '0'), true);
	}

	@Test
	public void piecesMoveInTheirOwnShapesAndAreBlocked() throws Exception {
		ChessGame g = game("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", true);
		// From the opening position only knights and pawns can move: g1-g3 is not a knight's step,
		// e2-e5 and e2-d3 are not pawn moves with nothing to take, and every other piece is hemmed
		// in by its own side.
		assertTrue(move(g, "g1", "f3"));
		assertFalse(move(g, "g1", "g3"));
		assertTrue(move(g, "e2", "e4"));
		assertTrue(move(g, "e2", "e3"));
		assertFalse(move(g, "e2", "e5"));
		assertFalse(move(g, "e2", "d3"));
		assertFalse(move(g, "f1", "c4"));
		assertFalse(move(g, "a1", "a3"));
		assertFalse(move(g, "d1", "d3"));
		assertFalse(move(g, "e1", "e2"));

		// On an open board the d4 queen reaches each edge along lines and diagonals, but d4-d1
		// meets its own pawn on d2 and d4-e6 is not a queen's line; d2-d4 would end on the queen.
		g = game("4k3/8/8/8/3Q4/8/3P4/R3K3 w - - 0 1", true);
		assertTrue(move(g, "d4", "h8"));
		assertTrue(move(g, "d4", "a7"));
		assertTrue(move(g, "d4", "d8"));
		assertTrue(move(g, "d4", "a4"));
		assertFalse(move(g, "d4", "e6"));
		assertFalse(move(g, "d4", "d1"));
		assertTrue(move(g, "a1", "a8"));
		assertFalse(move(g, "a1", "b2"));
		// One king step is allowed, two are not.
		assertTrue(move(g, "e1", "f2"));
		assertFalse(move(g, "e1", "e3"));
		assertFalse(move(g, "d2", "d4"));

		// black, seen from its own side: its pawns move up the screen too
		g = game("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", false);
		// e7-e5 is black's double step, and c8-f5 is blocked by the pawn on d7.
		assertTrue(move(g, "e7", "e5"));
		assertTrue(move(g, "b8", "c6"));
		assertFalse(move(g, "e7", "e4"));
		assertFalse(move(g, "c8", "f5"));
	}

	@Test
	public void capturesTakeTheOpponentsPiecesOnly() throws Exception {
		ChessGame g = game("4k3/8/8/3p4/4P3/8/8/R3K3 w - - 0 1", true);
		// A piece may not land on its own king.
		assertFalse(move(g, "a1", "e1"));
		assertTrue(move(g, "e4", "d5"));
		// After the capture d5 reads empty, and the black pawn is held in takenPiece until
		// resetMove puts it back.
		assertNull(at(g, "d5"));
		assertNotNull(g.takenPiece);
		g.resetMove();
		assertEquals('p', at(g, "d5").type);

		g = game("4k3/8/8/3p4/4P3/8/8/4K3 b - - 0 1", false);
		assertTrue(move(g, "d5", "e4"));
		assertFalse(move(g, "e8", "e1"));
	}

	@Test
	public void castlingMovesTheRookAndNeedsRightsAndSafeSquares() throws Exception {
		ChessGame g = game("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", true);
		// Short castling also moves the h1 rook to f1, and resetMove puts it back.
		assertTrue(move(g, "e1", "g1"));
		assertEquals('R', at(g, "f1").type);
		g.resetMove();
		assertEquals('R', at(g, "h1").type);
		assertTrue(move(g, "e1", "c1"));
		assertEquals('R', at(g, "d1").type);

		// Without the K right, or with a knight on g1, short castling is refused.
		assertFalse(move(game("r3k2r/8/8/8/8/8/8/R3K2R w Qkq - 0 1", true), "e1", "g1"));
		assertFalse(move(game("r3k2r/8/8/8/8/8/8/R3K1NR w KQkq - 0 1", true), "e1", "g1"));
		// through an attacked square, and out of check
		assertFalse(move(game("r3kr2/8/8/8/8/8/8/R3K2R w KQq - 0 1", true), "e1", "g1"));
		assertFalse(move(game("r3r1k1/8/8/8/8/8/8/R3K2R w KQ - 0 1", true), "e1", "g1"));

		// black castles short towards the left of its screen
		g = game("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1", false);
		assertTrue(move(g, "e8", "g8"));
		assertEquals('r', at(g, "f8").type);
		assertFalse(move(game("r3k2r/8/8/8/8/8/8/R3K2R b KQq - 0 1", false), "e8", "g8"));
	}

	@Test
	public void chess960CastlingTakesTheKingOntoItsRook() throws Exception {
		// The king starts on c1 between rooks on b1 and f1, and the castling field names rook
		// files; dropping the king on the b1 rook castles, with the king on c and the rook moved
		// to d1.
		ChessGame g = game("nrkbqrbn/pppppppp/8/8/8/8/PPPPPPPP/NRK1QRBN w FBfb - 0 1", true);
		g.chess960 = true;
		assertTrue(move(g, "c1", "b1"));
		assertEquals('R', at(g, "d1").type);
		assertEquals(g.getX("c"), g.kingCastlingXE);
		assertEquals(g.getX("b"), g.rookCastlingX);
		g.resetMove();
		// the queen stands between the king and g1
		assertFalse(move(g, "c1", "f1"));

		// Without the B right the same castling is refused.
		ChessGame noRight = game("nrkbqrbn/pppppppp/8/8/8/8/PPPPPPPP/NRK1QRBN w Ffb - 0 1", true);
		noRight.chess960 = true;
		assertFalse(move(noRight, "c1", "b1"));

		ChessGame black = game("nrk1qrbn/pppppppp/8/8/8/8/PPPPPPPP/NRKBQRBN b FBfb - 0 1", false);
		black.chess960 = true;
		assertTrue(move(black, "c8", "b8"));
		assertEquals('r', at(black, "d8").type);
	}

	@Test
	public void enPassantTakesThePawnBesideOnlyRightAfterItsDoubleStep() throws Exception {
		ChessGame g = game("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", true);
		// d6 is the en passant square, so the pawn that stepped to d5 is taken; with "-" the same
		// move is refused.
		assertTrue(move(g, "e5", "d6"));
		assertNull(at(g, "d5"));
		assertFalse(move(game("4k3/8/8/3pP3/8/8/8/4K3 w - - 0 2", true), "e5", "d6"));

		g = game("4k3/8/8/8/2Pp4/8/8/4K3 b - c3 0 1", false);
		assertTrue(move(g, "d4", "c3"));
		assertNull(at(g, "c4"));
	}

	@Test
	public void noMoveMayLeaveTheOwnKingAttacked() throws Exception {
		// The e8 rook pins the bishop to the king, and the d8 rook covers d1.
		ChessGame g = game("4r1k1/8/8/8/8/8/4B3/4K3 w - - 0 1", true);
		assertFalse(move(g, "e2", "d3"));
		g = game("3rk3/8/8/8/8/8/8/4K3 w - - 0 1", true);
		assertFalse(move(g, "e1", "d1"));
		assertTrue(move(g, "e1", "f1"));
		// a capture that removes the attacker is allowed
		g = game("4k3/8/8/8/8/8/3q4/4K3 w - - 0 1", true);
		assertTrue(move(g, "e1", "d2"));

		// The d1 rook covers d8 for the black king.
		g = game("4k3/8/8/8/8/8/8/3RK3 b - - 0 1", false);
		assertFalse(move(g, "e8", "d8"));
		assertTrue(move(g, "e8", "f8"));
	}
}
