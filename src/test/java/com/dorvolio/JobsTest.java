package com.dorvolio;

import static com.dorvolio.Phone.*;
import static org.junit.Assert.*;

import com.dorvolio.chessboard.ChessGame;
import com.dorvolio.rms.StoreData;

import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of the app, driven through the screens as a user drives them, against
 * the stand-in server. Its seeds: alice (level 2) plays bob (game 1, standard) and carol (game 2,
 * Chess960), her move in both; bob and carol play game 3, carol's move, with bob's draw offer.
 */
public class JobsTest {

	static final String GAME1 = "000000000001", GAME2 = "000000000002", GAME3 = "000000000003";

	@Before
	public void fresh() throws Exception {
		Phone.reset();
	}

	@Test
	public void startShowsTheLoginScreen() throws Exception {
		Phone p = new Phone();
		for (String s : new String[] {"Username:", "Password:", "Auto login:", "Login", "Exit"}) {
			assertTrue(s, p.shows(s));
		}
	}

	@Test
	public void logInShowsServerErrorsThenTheGamesList() throws Exception {
		Phone p = new Phone();
		p.press(FIRE).type("zed").press(DOWN, FIRE).type("alice1").press(SOFT_LEFT);
		p.waitFor("Invalid username or password.");
		assertTrue(p.shows("Cancel"));
		p.press(SOFT_LEFT);
		assertFalse(p.shows("Invalid username or password."));
		p.press(UP, FIRE).type("alice").press(DOWN, FIRE).type("wrong").press(SOFT_LEFT);
		p.waitFor("Invalid username or password.").press(FIRE);
		assertFalse(p.shows("Invalid username or password."));
		p.press(FIRE).type("alice1").press(SOFT_LEFT).listed();
		assertTrue(p.midlet.securityChecked);
		assertTrue(p.shows("bob (1500)") && p.shows("carol (1420)"));
		StoreData saved = p.midlet.store.loadAccountInfo();
		assertEquals("alice", saved.userName);
		assertEquals("alice1", saved.password);
	}

	@Test
	public void storedAccountFillsTheFormAndAutoLoginLogsIn() throws Exception {
		new Phone().login("alice", "alice1");
		Phone second = new Phone();
		assertTrue(second.shows("alice") && second.shows("******"));
		// tick Auto login, then log in with the stored account
		second.press(DOWN, DOWN, FIRE, SOFT_LEFT).listed();
		Phone third = new Phone().listed();
		assertTrue(third.shows("bob (1500)"));
		// Menu > Back to Login: the form stays up this visit
		third.press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		for (int i = 0; i < 5; i++) {
			third.frame();
		}
		assertTrue(third.shows("Username:") && third.shows("Login"));
		assertFalse(third.canvas().loginScreen.connecting);
	}

	@Test
	public void unknownKeyPressedThreeTimesBecomesASoftKey() throws Exception {
		Phone p = new Phone();
		p.press(1000, 1000, 1000);
		assertTrue(p.shows("Left menu key set to 1000"));
		p.press(1001, 1001, 1001);
		assertTrue(p.shows("Right menu key set to 1001"));
		p.press(1000).waitFor("Invalid username or password.");
	}

	@Test
	public void gamesListRefreshesAndShowsAboutAndErrors() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		assertTrue(p.shows("3 days") && p.shows("5 days"));
		ChessGame[] games = p.canvas().gamesListScreen.chessGames;
		assertFalse(games[0].chess960);
		assertTrue(games[1].chess960);
		assertFalse(games[0].online);
		player("bob");
		// Menu > Refresh Games
		p.press(SOFT_LEFT, FIRE).listed();
		assertTrue(p.canvas().gamesListScreen.chessGames[0].online);
		// Menu > About
		p.press(SOFT_LEFT, UP, UP, FIRE);
		assertTrue(p.shows("Version 2.7"));
		p.press(SOFT_LEFT);
		stopServer();
		p.press(SOFT_RIGHT).waitUntil(() -> p.canvas().gamesListScreen.failed, "failed").frame();
		assertTrue(p.shows(p.canvas().gamesListScreen.errorMessage));
	}

	@Test
	public void moveIsSubmittedAndTheOpponentSeesIt() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		p.press(FIRE).waitFor("bob (1500)");
		// e2 to e4: the cursor starts on a8
		p.press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, FIRE);
		assertTrue(p.shows("Submit"));
		p.press(SOFT_LEFT);
		assertTrue(p.shows("Submit Move?"));
		p.press(SOFT_LEFT).waitFor("Move Was Submitted.");
		p.press(SOFT_RIGHT).listed();
		assertEquals(1, p.canvas().gamesListScreen.numberOfGames);
		assertFalse(p.shows("bob (1500)"));

		// bob, playing black, sees the move and answers e7 to e5 on his board
		p.press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE).login("bob", "bob1");
		p.press(FIRE).waitFor("1.e2e4");
		ChessGame game = p.canvas().boardScreen.chessGame;
		assertEquals(3, game.lastFromX);
		assertEquals(1, game.lastFromY);
		assertEquals(3, game.lastToY);
		p.press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, FIRE, SOFT_LEFT, SOFT_LEFT);
		p.waitFor("Move Was Submitted.");
		assertEquals("e7e5", player("alice").getGameHistory(GAME1));
	}

	@Test
	public void freeMembershipStopsAtItsMoveLimit() throws Exception {
		// carol logs in after alice, whose membership has no limit
		Phone p = new Phone().login("alice", "alice1").press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE).login("carol", "carol1");
		// three commands: offer a draw in game 3 three times
		for (int i = 0; i < 3; i++) {
			p.press(FIRE).waitFor("bob (1500)");
			p.press(SOFT_LEFT, UP, UP, UP, UP, FIRE);
			assertTrue(p.shows("Offer Draw?"));
			p.press(SOFT_LEFT).waitFor("Draw was offered.");
			p.press(SOFT_RIGHT).listed();
		}
		p.press(FIRE);
		assertTrue(p.shows("You have made") && p.shows("(3 per 24 hrs)."));
		p.press(SOFT_LEFT);
		assertFalse(p.shows("You have made"));
		assertFalse(p.shows("Menu"));
		p.press(SOFT_LEFT);
		assertFalse(p.shows("Offer Draw"));
		p.press(SOFT_RIGHT).listed();
		// alice, logged in next, has no limit; carol, again after her, is still stopped.
		// The games list's menu opens where it was left, on Back to Login.
		p.press(SOFT_LEFT, FIRE).login("alice", "alice1").press(FIRE).waitFor("bob (1500)");
		assertTrue(p.shows("Menu"));
		p.press(SOFT_RIGHT).listed().press(SOFT_LEFT, FIRE).login("carol", "carol1").press(FIRE);
		assertTrue(p.shows("You have made"));
	}

	@Test
	public void resignOfferAndAcceptDraws() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		// game 1 has no offer to accept, so Accept Draw is passed over on the way up
		p.press(FIRE).waitFor("bob (1500)");
		p.press(SOFT_LEFT, UP, UP, UP, FIRE);
		assertTrue(p.shows("Offer Draw?"));
		p.press(SOFT_LEFT).waitFor("Draw was offered.");
		p.press(SOFT_RIGHT).listed().press(DOWN, FIRE).waitFor("carol (1420)");
		p.press(SOFT_LEFT, UP, UP, UP, UP, FIRE);
		assertTrue(p.shows("Resign Game?"));
		p.press(SOFT_LEFT).waitFor("Game Was Resigned.");
		p.press(SOFT_RIGHT).listed();
		assertEquals(1, p.canvas().gamesListScreen.numberOfGames);
		ChessGame[] bobs = player("bob").getChessGamesList(true);
		assertTrue(bobs[0].pendingDrawOffer);

		// carol accepts bob's offer in game 3
		p.press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, FIRE).login("carol", "carol1");
		p.press(FIRE).waitFor("bob (1500)");
		p.press(SOFT_LEFT, UP, UP, UP, FIRE);
		assertTrue(p.shows("Accept Draw?"));
		p.press(SOFT_LEFT).waitFor("Draw Was Accepted.");
		assertEquals(1, player("bob").getChessGamesList(true).length);
	}

	@Test
	public void messageIsSentAndTheOpponentReadsIt() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		p.press(DOWN, FIRE).waitFor("carol (1420)");
		p.press(SOFT_LEFT, UP, UP, FIRE);
		p.waitUntil(() -> !p.canvas().messageScreen.gettingMessages, "messages fetched").press(FIRE);
		assertSame(p.midlet.textBox.textMessage, p.midlet.displayable);
		assertEquals("", p.midlet.textBox.textMessage.getString());
		p.type("Hello carol: ready?").press(SOFT_LEFT);
		p.waitUntil(() -> !p.canvas().messageScreen.sendingMessage, "message sent").frame();
		assertTrue(p.shows("alice: ") && p.shows("Hello carol: ready?"));
		String[] carols = player("carol").message(GAME2, null, "");
		assertArrayEquals(new String[] {"1Hello carol: ready?"}, carols);

		// a message that wraps is shown whole, down to its last character
		p.press(FIRE).type("Good game: thanks for the").press(SOFT_LEFT);
		p.waitUntil(() -> !p.canvas().messageScreen.sendingMessage, "message sent");
		String[] lines = p.canvas().messageScreen.lines;
		String shown = "";
		for (int i = lines.length - 1; i >= 0; i--) {
			shown += lines[i];
		}
		assertTrue(shown, shown.endsWith("alice: Good game: thanks for the"));
	}

	@Test
	public void analysisBoardAlternatesSidesAndRestoresTheGame() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		p.press(FIRE).waitFor("bob (1500)");
		p.press(SOFT_LEFT, UP, FIRE);
		assertTrue(p.shows("Current"));
		ChessGame board = p.canvas().analysisScreen.chessGame;
		// white e2-e4, then black e7-e5; white may not move twice
		p.press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, FIRE);
		assertEquals('P', board.pieces[board.getPieceIdAt(4, 4)].type);
		p.press(DOWN, DOWN, LEFT, FIRE, UP, UP, FIRE);
		assertEquals(-1, board.getPieceIdAt(3, 4));
		p.press(UP, UP, UP, RIGHT, FIRE, DOWN, DOWN, FIRE);
		assertEquals('p', board.pieces[board.getPieceIdAt(4, 3)].type);
		// Current, with the e4 pawn picked up: the game comes back with nothing in hand
		p.press(DOWN, FIRE, SOFT_LEFT);
		board = p.canvas().analysisScreen.chessGame;
		assertEquals(-1, board.getPieceIdAt(4, 4));
		assertEquals('P', board.pieces[board.getPieceIdAt(4, 6)].type);
		p.press(FIRE);
		assertEquals(-1, board.getPieceIdAt(4, 4));
		p.press(SOFT_RIGHT);
		assertTrue(p.shows("Menu") && p.shows("bob (1500)"));
	}

	@Test
	public void settingsAreSavedAndLoadedAtTheNextLogin() throws Exception {
		Phone p = new Phone().login("bob", "bob1");
		assertTrue(p.shows("No games pending..."));
		p.press(SOFT_LEFT, DOWN, FIRE);
		assertTrue(p.shows("Normal") && p.shows("Pending") && p.shows("Rules On"));
		p.press(FIRE, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE);
		assertTrue(p.shows("Small") && p.shows("All") && p.shows("Rules Off"));
		p.press(SOFT_LEFT, SOFT_RIGHT).listed();
		assertTrue(p.shows("Waiting"));
		assertEquals("SAF", p.midlet.store.loadSettings());
		p.press(FIRE).waitFor("alice (1650)");
		assertEquals(17, p.canvas().boardScreen.whitePawn.getWidth());

		Phone next = new Phone().login("bob", "bob1");
		assertEquals(0, next.canvas().settingsScreen.boardSizeCounter);
		assertTrue(next.canvas().gamesListScreen.viewAllGames);
		assertFalse(next.canvas().analysisScreen.rules);
	}

	@Test
	public void newGameIsAChallengeOrStartsFromASeek() throws Exception {
		Phone p = new Phone().login("alice", "alice1");
		p.press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertTrue(p.shows("Direct Chal.:"));
		p.press(DOWN, DOWN, DOWN, FIRE).type("nobody").press(SOFT_LEFT).waitFor("Unknown player nobody.");
		p.press(FIRE, UP, FIRE).type("bob");
		// Create pressed again while the server is slow to answer sends one challenge only
		signalServer("STOP");
		try {
			p.press(SOFT_LEFT, SOFT_LEFT);
		} finally {
			signalServer("CONT");
		}
		p.waitFor("Challenge Created.");
		assertEquals(1, player("bob").getSeeksList(-1).length);
		// Direct Chal. unticked after a name was typed: an open seek (alice white) bounded by the range typed
		p.press(FIRE, UP, UP, UP, UP, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE).type("1000").press(DOWN, FIRE).type("1450");
		p.press(SOFT_LEFT).waitFor("Challenge Created.");
		// bob (1500) is above it and waits, taking no one under 1450; carol (1420) meets it
		assertFalse(player("bob").createGame("3", "2", "", "1450", "", false));
		assertTrue(player("carol").createGame("3", "2", "", "", "", false));
		// an open seek that meets bob's (he plays black) starts a game at once
		p.press(FIRE, SOFT_RIGHT, SOFT_LEFT, FIRE);
		// back on the screen, Create waits for an opponent's name again
		p.press(SOFT_LEFT);
		assertFalse(p.canvas().createGameScreen.creatingGame || p.canvas().createGameScreen.createGameDone);
		p.press(FIRE, SOFT_LEFT).waitFor("New Game Started.");
		p.press(FIRE, SOFT_RIGHT).press(SOFT_RIGHT).listed();
		assertEquals(4, p.canvas().gamesListScreen.numberOfGames);
	}

	@Test
	public void challengesAndSeeksAreListedAndAccepted() throws Exception {
		player("alice").createGame("5", "2", "bob", "", "", false);
		player("carol").createGame("2", "0", "", "", "", false);
		Phone p = new Phone().login("bob", "bob1");
		p.press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE).waitFor("Challenges");
		p.waitFor("alice(1650)").waitFor("carol(1420)");
		assertTrue(p.shows("White") && p.shows("5 days") && p.shows("Random"));
		// the challenge from alice follows carol's seek
		p.press(DOWN, SOFT_LEFT);
		assertTrue(p.shows("Accept Challenge?"));
		p.press(SOFT_LEFT).waitFor("New Game Started.");
		assertEquals(1, p.canvas().seekGameScreen.numberOfSeeks);
		p.press(SOFT_LEFT, SOFT_RIGHT).press(SOFT_RIGHT).listed();
		assertTrue(p.shows("alice (1650)"));
	}

	@Test
	public void exitFromLoginGamesListAndBoard() throws Exception {
		Phone p = new Phone();
		p.press(SOFT_RIGHT);
		assertTrue(p.midlet.destroy);
		assertFalse(p.midlet.running);
		p.midlet.run();
		assertNull(p.midlet.canvas);

		Phone list = new Phone().login("alice", "alice1");
		list.press(SOFT_LEFT, UP, FIRE);
		assertTrue(list.midlet.destroy);

		Phone board = new Phone();
		board.press(SOFT_LEFT).listed().press(FIRE).waitFor("bob (1500)").press(SOFT_LEFT, FIRE);
		assertTrue(board.midlet.destroy);
	}
}
