/*
 * Checks how Internet turns the server's replies into values: login level and version, the games
 * list with its board and move fields, seeks and challenges, chat messages, game history and error
 * texts. Each test calls one request method and compares the parsed fields with the players, games
 * and messages the server starts with. The reset before each test matters, since tests add seeks,
 * games and messages that would change the counts asserted in others.
 */
package com.dorvolio.internet;

import static com.dorvolio.Phone.player;
import static org.junit.Assert.*;

import com.dorvolio.ChesscomMIDlet;
import com.dorvolio.Seek;
import com.dorvolio.chessboard.ChessGame;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** How Internet reads the server's replies, against the stand-in server in the test host. */
public class InternetTest {

	@Before
	public void fresh() throws Exception {
		com.dorvolio.Phone.reset();
	}

	/**
	 * Lets a lambda throw IOException, which Runnable cannot, so error() can run any request
	 * method.
	 */
	interface Call {
		void run() throws IOException;
	}

	/**
	 * Returns the message of the IOException the call throws; the return after fail() is never
	 * reached, since fail throws, but the compiler needs it.
	 */
	static String error(Call call) {
		try {
			call.run();
		} catch (IOException e) {
			return e.getMessage();
		}
		fail("no error");
		return null;
	}

	@Test
	public void loginReadsLevelAndVersion() throws Exception {
		// The login's result is the level, "1" for bob and "0" for carol, and the same login
		// stores the server's version in the static field checked next.
		assertEquals("1", new Internet().login("bob", "bob1", null));
		assertEquals("2.7", ChesscomMIDlet.version);
		assertEquals("0", new Internet().login("carol", "carol1", null));
	}

	@Test
	public void gamesListRecordsAreReadAtTheirOffsets() throws Exception {
		Internet carol = player("carol");
		player("bob");
		ChessGame[] games = carol.getChessGamesList(true);
		assertEquals(2, games.length);
		ChessGame chess960 = games[0];
		assertEquals("000000000002", chess960.id);
		assertTrue(chess960.chess960);
		// carol is black here and alice, as white, has not moved yet, so it is not carol's move
		// and there is no last move, read as -1.
		assertFalse(chess960.playAsWhite);
		assertFalse(chess960.myMove);
		assertEquals("alice (1650)", chess960.opponent);
		assertEquals("5 days", chess960.timeLeft);
		assertEquals(-1, chess960.lastFromX);

		ChessGame game = games[1];
		assertEquals("000000000003", game.id);
		assertEquals("bob (1500)", game.opponent);
		assertEquals("24 hours", game.timeLeft);
		assertEquals(10, game.timeStamp.length());
		// No piece was taken in the five moves, so all 32 are read; castling is untouched and c3
		// lies behind the two-square pawn move.
		assertEquals(32, game.pieces.length);
		assertEquals("KQkq", game.castling);
		assertEquals("c3", game.enPassant);
		// bob's c2-c4, seen from black's side
		assertEquals(5, game.lastFromX);
		// With row 0 at the top, black's view puts file c in column 7 - 2 = 5, rank 2 in row 1 and
		// rank 4 in row 3.
		assertEquals(1, game.lastFromY);
		assertEquals(5, game.lastToX);
		assertEquals(3, game.lastToY);
		assertTrue(game.pendingDrawOffer);
		assertTrue(game.online);
		assertTrue(game.myMove);

		// With false only games where carol is to move are kept, which drops the Chess960 game.
		assertEquals(1, carol.getChessGamesList(false).length);
	}

	@Test
	public void seeksFromBothListsAreReadAndAccepted() throws Exception {
		player("carol").createGame("2", "0", "", "", "", false);
		// alice challenges bob with 5 days a move and herself as white, which bob reads as Black;
		// carol's seek above is open to anyone.
		player("alice").createGame("5", "1", "bob", "", "", false);
		Internet bob = player("bob");
		// -1 accepts nothing and only lists, giving the open seek and the challenge in the order
		// they were made.
		Seek[] seeks = bob.getSeeksList(-1);
		assertEquals(2, seeks.length);
		assertEquals("carol(1420)", seeks[0].opponent);
		assertEquals("Random", seeks[0].iPlayAs);
		assertEquals("2 days", seeks[0].perMove);
		assertEquals("alice(1650)", seeks[1].opponent);
		assertEquals("Black", seeks[1].iPlayAs);
		assertEquals("5 days", seeks[1].perMove);
		assertFalse(seeks[1].chess960);

		// Passing an id accepts that seek: it leaves the list and becomes bob's third game.
		Seek[] left = bob.getSeeksList(seeks[1].id);
		assertEquals(1, left.length);
		assertEquals(seeks[0].id, left[0].id);
		assertEquals(3, bob.getChessGamesList(true).length);
		int gone = seeks[1].id;
		assertEquals("This challenge is no longer open.", error(() -> bob.getSeeksList(gone)));
	}

	@Test
	public void messagesAreDecodedAndFlaggedBySender() throws Exception {
		Internet alice = player("alice");
		assertEquals(0, alice.message("000000000002", null, "").length);
		// The text holds ':', a space and '%' to show they survive the encoding both ways; the
		// leading 0 marks the reader's own message, 1 the other player's.
		alice.message("000000000002", "a:b c%", "");
		assertArrayEquals(new String[] {"0a:b c%"}, alice.message("000000000002", null, ""));
		assertArrayEquals(new String[] {"1a:b c%", "0ok"}, player("carol").message("000000000002", "ok", ""));
	}

	@Test
	public void historyGivesTheLastMoveOrNone() throws Exception {
		Internet bob = player("bob");
		// Game 000000000001 has no moves yet, which gives null.
		assertNull(bob.getGameHistory("000000000001"));
		assertEquals("c2c4", bob.getGameHistory("000000000003"));
	}

	@Test
	public void serverErrorsAndTheNotLoggedInRefusal() throws Exception {
		Internet none = new Internet();
		// Without a login, the games list and history refuse with a three-dot text and createGame
		// with a one-dot text; both wordings are pinned.
		assertEquals("You are not logged in...", error(() -> none.getChessGamesList(false)));
		assertEquals("You are not logged in...", error(() -> none.getGameHistory("000000000001")));
		assertEquals("You are not logged in.", error(() -> none.createGame("3", "0", "bob", "", "", false)));
		assertEquals("Invalid username or password.", error(() -> none.login("alice", "bad", null)));
		Internet alice = player("alice");
		assertEquals("Unknown player zed.", error(() -> alice.createGame("3", "0", "zed", "", "", false)));
		assertEquals("There is no draw offer.", error(() -> alice.sendCommand("ACCEPTDRAW", "000000000001", "", "")));
		assertTrue(alice.sendCommand("OFFERDRAW", "000000000001", "", ""));
	}
}
