package com.dorvolio;

import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import com.dorvolio.chessboard.ChessGame;
import com.dorvolio.internet.Internet;

import org.junit.Before;
import org.junit.Test;

/** The branches of the screens that the jobs rest on. */
public class ScreensTest {

	@Before
	public void fresh() throws Exception {
		Phone.reset();
	}

	/**
	 * Moves alternate starting from alice's side: "a2a4 b7b5" sends a2a4 as alice and b7b5 as her
	 * opponent, so the game must be in her list with her to move.
	 */
	static void play(String game, String moves) throws Exception {
		Internet[] sides = {player("alice"), null};
		ChessGame[] list = sides[0].getChessGamesList(true);
		for (ChessGame g : list) {
			// The opponent's name is the text before the first space, so "bob (1500)" logs in bob.
			if (g.id.equals(game)) sides[1] = player(g.opponent.substring(0, g.opponent.indexOf(' ')));
		}
		String[] m = moves.split(" ");
		for (int i = 0; i < m.length; i++) {
			assertTrue(sides[i % 2].sendCommand("SUBMIT", game, m[i], ""));
		}
	}

	@Test
	public void loginFormAnswersThePointer() throws Exception {
		Phone p = new Phone();
		// These taps rest on the login form's layout on the fullscreen device: this point falls on
		// the username row, the next one 17 pixels lower on the password row.
		p.tap(100, 80);
		assertSame(p.midlet.textBox.textUserName, p.midlet.displayable);
		p.type("carol").tap(100, 97);
		assertSame(p.midlet.textBox.textPassword, p.midlet.displayable);
		// A tap five pixels above the bottom edge, at the left, hits the left soft key, Login.
		p.type("carol1").tap(20, p.canvas().height - 5).listed();
		assertTrue(p.shows("bob (1500)"));
	}

	@Test
	public void updateNoticeWhenTheServerReportsAnotherVersion() throws Exception {
		// The server gets 2.8 as its argument, a version other than the 2.7 that About shows, so
		// logging in brings up the newer-version notice.
		Phone.reset("2.8");
		Phone p = new Phone().login("alice", "alice1");
		assertTrue(p.shows("There is a newer") && p.shows("Cancel"));
		p.press(SOFT_LEFT);
		assertFalse(p.shows("There is a newer"));
		assertTrue(p.shows("Menu") && p.shows("Refresh"));
	}

	@Test
	public void gamesListScrollsWithTheSelection() throws Exception {
		Internet bob = player("bob");
		Internet alice = player("alice");
		// Ten games with bob join alice's two seeded ones, which gives the 12 counted below.
		for (int i = 1; i <= 10; i++) {
			bob.createGame("3", "2", "alice", "", "", false);
			alice.getSeeksList(i);
		}
		Phone p = new Phone().login("alice", "alice1");
		assertEquals(12, p.canvas().gamesListScreen.numberOfGames);
		assertTrue(p.shows("carol (1420)"));
		// Eleven presses from the first row reach the twelfth, and by then carol's game in the
		// second row has scrolled off.
		for (int i = 0; i < 11; i++) {
			p.press(DOWN);
		}
		assertFalse(p.shows("carol (1420)"));
		p.press(DOWN, DOWN);
		assertTrue(p.shows("carol (1420)"));
		p.press(UP, UP, FIRE).waitFor("bob (1500)");
		assertEquals("000000000013", p.canvas().boardScreen.chessGame.id);
	}

	@Test
	public void boardPutsBackRefusedAndCancelledMoves() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		p.press(FIRE).waitFor("bob (1500)");
		ChessGame game = p.canvas().boardScreen.chessGame;
		// e2 to e5 is refused; e2 to e4 is cancelled
		p.press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, UP, FIRE);
		assertEquals(-1, game.getPieceIdAt(4, 3));
		assertTrue(p.shows("Menu"));
		p.press(DOWN, DOWN, DOWN, FIRE, UP, UP, FIRE);
		assertEquals('P', game.pieces[game.getPieceIdAt(4, 4)].type);
		assertTrue(p.shows("Submit"));
		// The right soft key cancels the move, and the pawn goes back from (4,4) to e2, (4,6).
		p.press(SOFT_RIGHT);
		assertEquals(-1, game.getPieceIdAt(4, 4));
		assertEquals('P', game.pieces[game.getPieceIdAt(4, 6)].type);
		assertTrue(p.shows("Menu"));
	}

	@Test
	public void boardOfAGameWaitingForTheOpponentStartsOnTheCommands() throws Exception {
		Phone p = new Phone().login("bob", "bob1");
		// View Games is set to All and saved, so bob's list also shows game 1, where it is alice's
		// move.
		p.press(SOFT_LEFT, DOWN, FIRE, DOWN, FIRE, SOFT_LEFT, SOFT_RIGHT).listed();
		p.press(FIRE).waitFor("alice (1650)");
		p.press(FIRE);
		assertTrue(p.shows("Select") && p.shows("Resign Game"));
	}

	@Test
	public void promotionPickerSendsTheChosenPiece() throws Exception {
		// This leaves a white pawn on b7 next to black's rook on a8, with alice to move.
		play("000000000001", "a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 e7e6");
		Phone p = new Phone().login("alice", "alice1");
		p.press(FIRE).waitFor("bob (1500)");
		// The pawn on b7 takes the rook on a8, which brings up the picker.
		p.press(RIGHT, DOWN, FIRE, UP, LEFT, FIRE);
		// the picker: queen, knight / rook, bishop
		p.press(RIGHT, FIRE);
		assertEquals('N', p.canvas().boardScreen.chessGame.pieces[p.canvas().boardScreen.chessGame.getPieceIdAt(0, 0)].type);
		p.press(SOFT_LEFT, SOFT_LEFT).waitFor("Move Was Submitted.");
		assertEquals("b7a8=N", player("bob").getGameHistory("000000000001"));
	}

	@Test
	public void chess960CastlingSendsTheKingsThenTheRooksSquare() throws Exception {
		play("000000000002", "e2e3 e7e6 d1e2 d8e7");
		Phone p = new Phone().login("alice", "alice1");
		p.press(DOWN, FIRE).waitFor("carol (1420)");
		// The king is dropped on its own rook's square, and the server is sent the king's square
		// followed by the rook's.
		p.press(RIGHT, RIGHT, UP, UP, FIRE, LEFT, FIRE, SOFT_LEFT, SOFT_LEFT).waitFor("Move Was Submitted.");
		Internet carol = player("carol");
		assertEquals("c1b1", carol.getGameHistory("000000000002"));
		ChessGame seen = carol.getChessGamesList(false)[0];
		// carol plays black, so squares are named through her board's getX and getY; after
		// castling the king stands on c1 and the rook on d1.
		assertEquals('K', seen.pieces[seen.getPieceIdAt(seen.getX("c"), seen.getY(1))].type);
		assertEquals('R', seen.pieces[seen.getPieceIdAt(seen.getX("d"), seen.getY(1))].type);
		assertEquals("fb", seen.castling);
	}

	@Test
	public void analysisBoardWithRulesOffTakesAnyMove() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		p.press(SOFT_LEFT, DOWN, FIRE, DOWN, DOWN, FIRE, SOFT_LEFT).listed();
		p.press(FIRE).waitFor("bob (1500)").press(SOFT_LEFT, UP, FIRE);
		p.press(UP, UP, FIRE, UP, UP, UP, UP, FIRE);
		ChessGame board = p.canvas().analysisScreen.chessGame;
		// A white rook now stands on a5, (0,3) from white's side, even though the a2 pawn stood in
		// its path.
		assertEquals('R', board.pieces[board.getPieceIdAt(0, 3)].type);
		// put down on its own square, it stays
		p.press(FIRE, FIRE);
		assertEquals('R', board.pieces[board.getPieceIdAt(0, 3)].type);
	}

	@Test
	public void analysisOpensOnAGameWhoseCaptureWasSubmitted() throws Exception {
		play("000000000001", "e2e4 d7d5");
		Phone p = new Phone().login("alice", "alice1");
		// View Games: All keeps the game in the list after the move
		p.press(SOFT_LEFT, DOWN, FIRE, DOWN, FIRE, SOFT_LEFT, SOFT_RIGHT).listed();
		p.press(FIRE).waitFor("bob (1500)");
		p.press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, FIRE, UP, LEFT, FIRE, SOFT_LEFT, SOFT_LEFT);
		p.waitFor("Move Was Submitted.").press(SOFT_RIGHT).listed();
		p.press(FIRE).waitFor("bob (1500)").press(SOFT_LEFT, UP, FIRE);
		assertTrue(p.shows("Current"));
		ChessGame board = p.canvas().analysisScreen.chessGame;
		// The analysis board opens on the position after the capture, with the white pawn on d5,
		// (3,3) from white's side.
		assertEquals('P', board.pieces[board.getPieceIdAt(3, 3)].type);
	}
}
