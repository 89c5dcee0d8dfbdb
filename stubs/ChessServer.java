/*
 * STAND-IN: a plain stand-in for the correspondence-chess server, which can't be had here. It
 * lets the MIDlet run and be tested: it speaks the app's protocol (form-encoded POSTs to
 * /api/<name>, replies "SUCCESS:..." or "ERROR:<message>", as the parsers in Internet.java read
 * them) on a loopback port, and keeps its players, games, messages, seeks and challenges in
 * memory, computing every reply from them and from the request. It trusts the app to check
 * that a move is legal, and applies it to the game's FEN.
 *
 * Run: java stubs/ChessServer.java [port [version]]   (8765 and 2.7 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChessServer {

	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	static final String START_960 = "nrkbqrbn/pppppppp/8/8/8/8/PPPPPPPP/NRKBQRBN w FBfb - 0 1";

	static class Player {
		final String name, password, level, rating;
		String session;

		Player(String name, String password, String level, String rating) {
			this.name = name;
			this.password = password;
			this.level = level;
			this.rating = rating;
		}
	}

	static class Game {
		final String id;
		final Player white, black;
		final boolean chess960;
		final int days;
		String fen;
		long lastMoveTime = System.currentTimeMillis() / 1000;
		final List<String> moves = new ArrayList<>();
		/** The last move of each side as {from, to}; index 0 is white's. */
		final String[][] lastMove = new String[2][];
		Player drawOfferBy;
		String result;
		final List<String[]> messages = new ArrayList<>();

		Game(String id, Player white, Player black, boolean chess960, int days) {
			this.id = id;
			this.white = white;
			this.black = black;
			this.chess960 = chess960;
			this.days = days;
			this.fen = chess960 ? START_960 : START;
		}

		boolean whiteToMove() {
			return fen.split(" ")[1].equals("w");
		}

		Player toMove() {
			return whiteToMove() ? white : black;
		}

		Player opponent(Player p) {
			return p == white ? black : white;
		}
	}

	/** An open seek (to == null) or a challenge to one player. */
	static class Invite {
		final int id;
		final Player from, to;
		final int days;
		/** 0 random, 1 the maker plays white, 2 black. */
		final int playAs;
		final String min, max;

		Invite(int id, Player from, Player to, int days, int playAs, String min, String max) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.days = days;
			this.playAs = playAs;
			this.min = min;
			this.max = max;
		}
	}

	final String version;
	final Map<String, Player> players = new LinkedHashMap<>();
	final Map<String, Game> games = new LinkedHashMap<>();
	final List<Invite> invites = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	int nextGame = 1;
	int nextInvite = 1;

	ChessServer(String version) {
		this.version = version;
		Player alice = player("alice", "alice1", "2", "1650");
		Player bob = player("bob", "bob1", "1", "1500");
		Player carol = player("carol", "carol1", "0", "1420");
		newGame(alice, bob, false, 3);
		newGame(alice, carol, true, 5);
		Game g = newGame(bob, carol, false, 1);
		for (String m : "g1f3 d7d5 g2g3 d5d4 c2c4".split(" ")) {
			move(g, m);
		}
		g.drawOfferBy = bob;
		g.messages.add(new String[] {"bob", "Good luck: en passant is on."});
	}

	Player player(String name, String password, String level, String rating) {
		Player p = new Player(name, password, level, rating);
		players.put(name, p);
		return p;
	}

	Game newGame(Player white, Player black, boolean chess960, int days) {
		Game g = new Game(String.format("%012d", nextGame++), white, black, chess960, days);
		games.put(g.id, g);
		return g;
	}

	synchronized String handle(String name, Map<String, String> p) {
		if (name.equals("login")) {
			Player pl = players.get(p.getOrDefault("username", ""));
			if (pl == null || !pl.password.equals(p.get("password"))) {
				return "ERROR:Invalid username or password.";
			}
			pl.session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			return "SUCCESS:" + pl.level + ":" + version + ":" + pl.session;
		}
		if (name.equals("get_game")) {
			Game g = games.get(p.getOrDefault("id", ""));
			if (g == null) {
				return "ERROR:Game not found.";
			}
			StringBuilder sb = new StringBuilder("SUCCESS:" + g.id + ":" + g.white.name + ":" + g.black.name
					+ ":" + (g.chess960 ? 2 : 1) + ":" + g.days + ":");
			for (String m : g.moves) {
				sb.append(' ').append(m);
			}
			return sb.append(g.moves.isEmpty() ? "" : " ").append(':').append(g.result == null ? "*" : g.result).toString();
		}
		Player me = null;
		for (Player pl : players.values()) {
			if (pl.session != null && pl.session.equals(p.get("id"))) {
				me = pl;
			}
		}
		if (me == null) {
			return "ERROR:You are not logged in.";
		}
		switch (name) {
			case "get_echess_current_games":
				return gamesList(me, "1".equals(p.get("all")));
			case "submit_echess_action":
				return action(me, p);
			case "echess_new_game":
				return newGameRequest(me, p);
			case "echess_open_invites":
				return openInvites(me, p.get("acceptinviteid"));
			case "echess_challenges":
				return invites(me, true);
			default:
				return null;
		}
	}

	String gamesList(Player me, boolean all) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		long now = System.currentTimeMillis() / 1000;
		for (Game g : games.values()) {
			boolean mine = g.white == me || g.black == me;
			boolean myMove = g.result == null && g.toMove() == me;
			if (!mine || g.result != null || !(all || myMove)) {
				continue;
			}
			Player opp = g.opponent(me);
			long left = Math.max(0, g.days * 86400L - (now - g.lastMoveTime));
			String[] last = g.lastMove[opp == g.white ? 0 : 1];
			sb.append(g.id).append(':').append(me == g.white ? 'w' : 'b').append(':').append(g.chess960 ? 2 : 1)
					.append(':').append(String.format("%02d", opp.name.length())).append(':').append(opp.name)
					.append(':').append(opp.rating).append(':')
					.append(left > 86400 ? (left + 86399) / 86400 + ":d" : (left + 3599) / 3600 + ":h")
					.append(':').append(String.format("%02d", g.fen.length())).append(':').append(g.fen)
					.append(':').append(String.format("%010d", g.lastMoveTime))
					.append(':').append(last == null ? "  " : last[0]).append(':').append(last == null ? "  " : last[1])
					.append(':').append(g.drawOfferBy == opp ? 'p' : 'n')
					.append(':').append(opp.session != null ? 1 : 0)
					.append(':').append(myMove ? 1 : 0).append(':');
			n++;
		}
		return "SUCCESS:" + n + ":" + sb;
	}

	String action(Player me, Map<String, String> p) {
		Game g = games.get(p.getOrDefault("chessid", ""));
		if (g == null || (g.white != me && g.black != me)) {
			return "ERROR:Game not found.";
		}
		String command = p.getOrDefault("command", "");
		if (command.equals("CHAT")) {
			String text = p.get("message");
			if (text != null) {
				g.messages.add(new String[] {me.name, text});
			}
			StringBuilder sb = new StringBuilder("SUCCESS:");
			for (String[] m : g.messages) {
				sb.append(':').append(m[0].equals(me.name) ? '0' : '1')
						.append(URLEncoder.encode(m[1], StandardCharsets.UTF_8));
			}
			return sb.toString();
		}
		if (g.result != null) {
			return "ERROR:This game is over.";
		}
		switch (command) {
			case "SUBMIT":
				if (g.toMove() != me) {
					return "ERROR:It is not your move.";
				}
				String m = p.getOrDefault("newmove", "");
				if (!m.matches("[a-h][1-8][a-h][1-8](=[QRBN])?")) {
					return "ERROR:Invalid move.";
				}
				char piece = board(g.fen)[m.charAt(1) - '1'][m.charAt(0) - 'a'];
				if (piece == '.' || Character.isUpperCase(piece) != g.whiteToMove()) {
					return "ERROR:Invalid move.";
				}
				move(g, m);
				break;
			case "RESIGN":
				g.result = me == g.white ? "0-1" : "1-0";
				break;
			case "OFFERDRAW":
				g.drawOfferBy = me;
				break;
			case "ACCEPTDRAW":
				if (g.drawOfferBy != g.opponent(me)) {
					return "ERROR:There is no draw offer.";
				}
				g.result = "1/2-1/2";
				break;
			default:
				return "ERROR:Unknown command.";
		}
		return "SUCCESS:";
	}

	String newGameRequest(Player me, Map<String, String> p) {
		int days;
		int playAs;
		try {
			days = Integer.parseInt(p.getOrDefault("timepermove", ""));
			playAs = Integer.parseInt(p.getOrDefault("iplayas", ""));
		} catch (NumberFormatException e) {
			return "ERROR:Invalid game settings.";
		}
		String opponent = p.get("opponent");
		if (opponent != null && !opponent.isEmpty()) {
			Player to = players.get(opponent);
			if (to == null) {
				return "ERROR:Unknown player " + opponent + ".";
			}
			if (to == me) {
				return "ERROR:You cannot challenge yourself.";
			}
			invites.add(new Invite(nextInvite++, me, to, days, playAs, "", ""));
			return "SUCCESS:";
		}
		String min = p.getOrDefault("minrating", "");
		String max = p.getOrDefault("maxrating", "");
		for (Invite s : invites) {
			if (s.to == null && s.from != me && (s.playAs == 0 || s.playAs != playAs)
					&& inRange(me.rating, s.min, s.max) && inRange(s.from.rating, min, max)) {
				invites.remove(s);
				return "SUCCESS:" + start(s, me).id;
			}
		}
		invites.add(new Invite(nextInvite++, me, null, days, playAs, min, max));
		return "SUCCESS:";
	}

	static boolean inRange(String rating, String min, String max) {
		int r = Integer.parseInt(rating.trim());
		return (!min.matches("\\d+") || r >= Integer.parseInt(min)) && (!max.matches("\\d+") || r <= Integer.parseInt(max));
	}

	String openInvites(Player me, String accept) {
		if (accept != null) {
			Invite found = null;
			for (Invite i : invites) {
				if (String.valueOf(i.id).equals(accept) && i.from != me && (i.to == null || i.to == me)) {
					found = i;
				}
			}
			if (found == null) {
				return "ERROR:This challenge is no longer open.";
			}
			invites.remove(found);
			start(found, me);
		}
		return invites(me, false);
	}

	/** Open seeks of other players, or the challenges to me, as the records the app parses. */
	String invites(Player me, boolean challenges) {
		StringBuilder sb = new StringBuilder("SUCCESS:");
		for (Invite i : invites) {
			if (i.from != me && (challenges ? i.to == me : i.to == null)) {
				// the colour the viewer would play
				int viewer = i.playAs == 0 ? 0 : 3 - i.playAs;
				sb.append('|').append(i.id).append(':').append(i.from.name).append(':').append(i.from.rating)
						.append(':').append(i.min.isEmpty() ? "-" : i.min).append(':').append(i.max.isEmpty() ? "-" : i.max)
						.append(":0:").append(viewer).append(':').append(i.days).append(":1:0");
			}
		}
		return sb.toString();
	}

	Game start(Invite i, Player other) {
		boolean makerWhite = i.playAs == 1 || (i.playAs == 0 && random.nextBoolean());
		return newGame(makerWhite ? i.from : other, makerWhite ? other : i.from, false, i.days);
	}

	static char[][] board(String fen) {
		char[][] b = new char[8][8];
		String[] rows = fen.split(" ")[0].split("/");
		for (int r = 0; r < 8; r++) {
			int f = 0;
			for (char c : rows[7 - r].toCharArray()) {
				if (Character.isDigit(c)) {
					for (int k = 0; k < c - '0'; k++) {
						b[r][f++] = '.';
					}
				} else {
					b[r][f++] = c;
				}
			}
		}
		return b;
	}

	/** Applies a move such as e2e4, g7g8=Q, e1g1 or (Chess960) the king's square then its rook's. */
	static void move(Game g, String m) {
		String[] f = g.fen.split(" ");
		char[][] b = board(g.fen);
		int ff = m.charAt(0) - 'a', fr = m.charAt(1) - '1', tf = m.charAt(2) - 'a', tr = m.charAt(3) - '1';
		char p = b[fr][ff];
		char target = b[tr][tf];
		boolean white = Character.isUpperCase(p);
		char kind = Character.toLowerCase(p);
		String castling = f[2];
		String ep = "-";
		boolean reset = kind == 'p' || target != '.';
		b[fr][ff] = '.';
		if (kind == 'k' && target != '.' && Character.toLowerCase(target) == 'r' && Character.isUpperCase(target) == white) {
			// Chess960 castling: the king goes to the c or g file, the rook beside it
			reset = false;
			b[tr][tf] = '.';
			b[tr][tf > ff ? 6 : 2] = p;
			b[tr][tf > ff ? 5 : 3] = target;
		} else if (kind == 'k' && !g.chess960 && Math.abs(tf - ff) == 2) {
			b[tr][tf] = p;
			b[tr][tf > ff ? 5 : 3] = b[tr][tf > ff ? 7 : 0];
			b[tr][tf > ff ? 7 : 0] = '.';
		} else {
			if (kind == 'p' && tf != ff && target == '.') {
				b[fr][tf] = '.'; // en passant
			}
			b[tr][tf] = m.length() > 4 ? (white ? m.charAt(5) : Character.toLowerCase(m.charAt(5))) : p;
			if (kind == 'p' && Math.abs(tr - fr) == 2) {
				ep = "" + (char) ('a' + ff) + (char) ('1' + (fr + tr) / 2);
			}
		}
		if (kind == 'k') {
			castling = castling.replaceAll(white ? "[A-Z]" : "[a-z]", "");
		}
		if (kind == 'r' && fr == (white ? 0 : 7)) {
			castling = castling.replace(castlingLetter(ff, white), "");
		}
		if (Character.toLowerCase(target) == 'r' && tr == (white ? 7 : 0)) {
			castling = castling.replace(castlingLetter(tf, !white), "");
		}
		StringBuilder pl = new StringBuilder();
		for (int r = 7; r >= 0; r--) {
			int empty = 0;
			for (int c = 0; c < 8; c++) {
				if (b[r][c] == '.') {
					empty++;
				} else {
					pl.append(empty > 0 ? String.valueOf(empty) : "").append(b[r][c]);
					empty = 0;
				}
			}
			pl.append(empty > 0 ? String.valueOf(empty) : "").append(r > 0 ? "/" : "");
		}
		int half = reset ? 0 : Integer.parseInt(f[4]) + 1;
		int full = Integer.parseInt(f[5]) + (white ? 0 : 1);
		g.fen = pl + " " + (white ? "b" : "w") + " " + (castling.isEmpty() ? "-" : castling) + " " + ep + " " + half + " " + full;
		g.moves.add(m);
		g.lastMove[white ? 0 : 1] = new String[] {m.substring(0, 2), m.substring(2, 4)};
		g.lastMoveTime = System.currentTimeMillis() / 1000;
	}

	/** K and Q for the rooks on the h and a files, the file's letter for any other rook. */
	static String castlingLetter(int file, boolean white) {
		String letter = file == 7 ? "K" : file == 0 ? "Q" : String.valueOf((char) ('A' + file));
		return white ? letter : letter.toLowerCase();
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	void serve(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/api/".length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply = handle(name, form(body));
		byte[] out = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		ChessServer server = new ChessServer(args.length > 1 ? args[1] : "2.7");
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", server::serve);
		http.start();
		System.out.println("Chess server stand-in on http://127.0.0.1:" + port + ", version " + server.version);
	}
}
