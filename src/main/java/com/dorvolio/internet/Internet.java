/*
 * Client for a game server's plain-text HTTP API: it logs in, lists the user's games, reads a
 * game's last move, sends game commands and chat, creates games, and lists open seeks and
 * challenges. Each public call runs a private request method inside a retry loop that makes at
 * most three attempts. The loop stops at once on an IOException, which carries server-reported,
 * permission or login errors, and retries any other exception, which stands for a connection
 * failure or an unreadable reply. Login has to succeed first, because it stores the session id and
 * sets the logged-in flag that later requests use. Replies start with or contain SUCCESS or ERROR,
 * and the private parse methods cut the payload into ChessGame and Seek objects or strings by
 * colons and fixed character offsets.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomMIDlet;
import com.dorvolio.Seek;
import com.dorvolio.chessboard.ChessGame;
import com.dorvolio.screens.LoginScreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Internet {
	private static final String SUCCESS = "SUCCESS";
	/**
	 * Total attempts, not extra ones: each retry loop counts an attempt after every failure and
	 * leaves once the count reaches 3.
	 */
	private static final int RETRY = 3;

	/**
	 * Scheme, host and port of the server: the dorvolio.server system property where it is set,
	 * for example http://127.0.0.1:8765.
	 */
	private static final String SERVER = System.getProperty("dorvolio.server") != null
			? System.getProperty("dorvolio.server") : "https://www.dorvolio.com";

	/**
	 * Every endpoint below is called with a form-encoded POST body and answers with plain text.
	 */
	public static final String LOGIN_URL = SERVER + "/api/login";
	private static final String GAMESLIST_URL = SERVER + "/api/get_echess_current_games";
	private static final String COMMAND_URL = SERVER + "/api/submit_echess_action";

	private static final String NEWGAME_URL = SERVER + "/api/echess_new_game";
	private static final String SEEK_URL = SERVER + "/api/echess_open_invites";
	private static final String CHALLENGES_URL = SERVER + "/api/echess_challenges";
	private static final String GAMESHISTORY_URL = SERVER + "/api/get_game";

	/**
	 * Session id from the last successful login, stored already URL-encoded so it can be appended
	 * as id= without further encoding; it stays empty until login succeeds.
	 */
	private String id = "";
	/**
	 * Set only by a successful login; the game list and game history requests refuse to run while
	 * it is false.
	 */
	private boolean loggedIn = false;
	public boolean redraw = true;
	public boolean wait = true;

	public Internet() {
	}

	/**
	 * Returns the one-character flag that follows SUCCESS: in the login reply and, as a side
	 * effect, stores the session id and the version string; failures come back as an IOException
	 * holding the last error message.
	 */
	public String login(String username, String password, LoginScreen loginScreen) throws IOException {
		int retries = 0;
		String ret = "0";
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				ret = loginImpl(username, password, loginScreen);
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (ok) {
			return ret;
		} else
			throw new IOException(err);
	}
	
	/**
	 * Sends the CHAT command for one game and returns the messages from the reply, decoded. With a
	 * null message no message field is sent, but the reply is still parsed and returned.
	 */
	public String [] message(String chessid, String message, String timestamp) throws IOException {
		int retries = 0;
		String ret = null;
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				ret = messageImpl(chessid, message, timestamp);
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (ok) {
			return parseMessagesResponse(ret);
		} else
			throw new IOException(err);
	}

	/**
	 * Returns everything after SUCCESS plus one separator character. SUCCESS may appear anywhere
	 * in the reply, unlike login, which requires it at the start.
	 */
	private String messageImpl(String chessid, String message, String timestamp) throws IOException, Exception {
		String logged = null;
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean err = false;
		String errStr = null;
		try {
			connection = (HttpConnection) Connector.open(COMMAND_URL,
					Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// Asks the server to close the connection after this single request; closeAll then
			// releases the streams and the connection.
			connection.setRequestProperty("Connection", "close");

			os = connection.openOutputStream();
			// Only the message is encoded here; id was encoded at login, while chessid and
			// timestamp are written exactly as the caller passes them.
			os.write(("id=" + id).getBytes());
			os.write(("&chessid=" + chessid).getBytes());
			os.write(("&command=" + "CHAT").getBytes());
			os.write(("&timestamp=" + timestamp).getBytes());
			if (message != null) {
				os.write(("&message=" + urlEncode(message)).getBytes());
			}

			is = connection.openInputStream();
			// The input stream is opened before the status is read, so the body can be drained
			// straight away when the status is 200.
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				String read = new String(baos.toByteArray());
				baos.close();
				read = read.trim();
				System.out.println("RES=" + read);
				int seIdx = read.toUpperCase().indexOf(SUCCESS);
				if (seIdx >= 0) {
					logged = read.substring(seIdx + SUCCESS.length() + 1);
				} else {
					// Error text is whatever follows ERROR and one separator character, so
					// ERROR:Game over becomes Game over; a reply with neither keyword is shown
					// whole.
					int erIdx = read.toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = read.substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = read;
					err = true;
				}
			} else {
				// For a non-200 status the HTTP reason phrase is searched for ERROR in the same
				// way; otherwise a generic message is used.
				if (connection.getResponseMessage() != null) {
					int erIdx = connection.getResponseMessage().toUpperCase()
							.indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = connection.getResponseMessage().substring(
								erIdx + "ERROR".length() + 1);
					} else
						errStr = "Connection failed. Try again.";
				} else
					errStr = "Connection failed. Try again.";
				err = true;
			}
		} catch (SecurityException e) {
			// A denied connection permission is rethrown as IOException so the caller stops
			// instead of retrying.
			throw new IOException("Please allow internet connection.");
		} catch (InterruptedIOException e) {
			// Network-level IOExceptions are turned into plain Exceptions, which the caller's loop
			// retries.
			throw new Exception("Connection failed. Try again.");
		} catch (IOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (Throwable e) {
			throw new Exception("Unexpected server reply."
					+ e.getMessage());
		} finally {
			// Runs on every path, including the rethrows above, so streams and the connection are
			// closed even after a failed request.
			closeAll(connection, os, is);
		}
		// A server-side error is thrown only after cleanup and as IOException, which makes it
		// final for the caller.
		if (err) {
			throw new IOException(errStr);
		} else
			return logged;
	}

	/**
	 * Expects the reply to begin with SUCCESS. The flag, the version and the session id are cut at
	 * fixed offsets from the end of that word, so the flag must be exactly one character and the
	 * version exactly three.
	 */
	private String loginImpl(String username, String password, LoginScreen loginScreen) throws IOException, Exception {
		String logged = "0";
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean err = false;
		String errStr = null;
		try {
			connection = (HttpConnection) Connector.open(LOGIN_URL,
					Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");

			os = connection.openOutputStream();
			os.write(("username=" + username).getBytes());
			// Only the password is URL-encoded; the username goes into the body as typed.
			os.write(("&password=" + urlEncode(password)).getBytes());

			is = connection.openInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				String read = new String(baos.toByteArray());
				baos.close();
				read = read.trim();
				// reply: SUCCESS:<flag>:<version>:<session id>
				if (SUCCESS.equals(read.toUpperCase().substring(0,
						SUCCESS.length()))) {
					// Worked example: for SUCCESS:1:2.0:abc the flag is the character at 8 (1),
					// the version is characters 10 to 12 (2.0), and the id is everything from 14
					// on (abc).
					logged = read.substring(SUCCESS.length() + 1,
							SUCCESS.length() + 2);
					ChesscomMIDlet.version = read.substring(
							SUCCESS.length() + "1".length() + 2,
							SUCCESS.length() + "1".length() + 5);
					id = urlEncode(read.substring(SUCCESS.length()
							+ "1".length() + "x.x.x".length() + 1));
					loggedIn = true;
				} else {
					int erIdx = read.toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = read.substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = read;
					err = true;
				}
			} else {
				if (connection.getResponseMessage() != null) {
					int erIdx = connection.getResponseMessage().toUpperCase()
							.indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = connection.getResponseMessage().substring(
								erIdx + "ERROR".length() + 1);
					} else
						errStr = "Connection failed. Try again.";
				} else
					errStr = "Connection failed. Try again.";
				err = true;
			}
		} catch (SecurityException e) {
			throw new IOException("Please allow internet connection.");
		} catch (InterruptedIOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (IOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (Throwable e) {
			throw new Exception("Unexpected server reply."
					+ e.getMessage());
		} finally {
			closeAll(connection, os, is);
		}
		if (err) {
			throw new IOException(errStr);
		} else
			return logged;
	}

	/**
	 * Closes input, output and connection, each in its own try, so a null argument or a failed
	 * close does not stop the remaining resources from being closed.
	 */
	private void closeAll(HttpConnection connection, OutputStream os,
			InputStream is) {
		try {
			is.close();
			is = null;
		} catch (Exception exe) {
		}
		try {
			os.close();
			os = null;
		} catch (Exception exe) {
		}
		try {
			connection.close();
			connection = null;
		} catch (Exception exe) {
		}
	}

	/**
	 * Synchronized on this instance, so two list fetches cannot overlap; the other request methods
	 * are not synchronized. Passing true sends all=1 and false sends all=0.
	 */
	public synchronized ChessGame[] getChessGamesList(boolean all)
			throws IOException {
		ChessGame[] games = null;

		int retries = 0;
		String glist = null;
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				glist = getGamesData(all);
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (ok) {
			// Parsing runs outside the retry loop, so malformed data fails at once with Server
			// sent invalid data.
			games = parseResponse(glist);
		}
		else
			throw new IOException(err);
		return games;
	}

	/**
	 * Returns the reply text after the SUCCESS: prefix, starting with the game count that
	 * parseResponse reads.
	 */
	private String getGamesData(boolean all) throws IOException, Exception {
		String gamelist = null;
		if (loggedIn) {
			HttpConnection connection = null;
			OutputStream os = null;
			InputStream is = null;
			boolean err = false;
			String errStr = null;

			try {
				connection = (HttpConnection) Connector.open(GAMESLIST_URL,
						Connector.READ_WRITE, true);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Connection", "close");

				os = connection.openOutputStream();
				os.write(("id=" + id).getBytes());
				os.write(("&all=" + (all ? "1" : "0")).getBytes());

				is = connection.openInputStream();
				if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int ch;
					while ((ch = is.read()) != -1) {
						baos.write(ch);
					}
					String read = new String(baos.toByteArray());
					baos.close();
					read = read.trim();
					System.out.println("RES=" + read);
					if (SUCCESS.equals(read.toUpperCase().substring(0,
							SUCCESS.length()))) {
						gamelist = read.substring(SUCCESS.length() + 1);
					} else {
						int erIdx = read.toUpperCase().indexOf("ERROR");
						if (erIdx >= 0) {
							errStr = read.substring(erIdx + "ERROR".length() + 1);
						} else
							errStr = read;
						err = true;
					}
				} else {
					if (connection.getResponseMessage() != null) {
						int erIdx = connection.getResponseMessage()
								.toUpperCase().indexOf("ERROR");
						if (erIdx >= 0) {
							errStr = connection.getResponseMessage()
									.substring(erIdx + "ERROR".length() + 1);
						} else
							errStr = "Connection failed. Try again.";
					} else
						errStr = "Connection failed. Try again.";
					err = true;
				}
			} catch (SecurityException e) {
				throw new IOException("Please allow internet connection.");
			} catch (InterruptedIOException e) {
				throw new Exception("Connection failed. Try again.");
			} catch (IOException e) {
				// Unlike most requests, this one keeps the original network error message instead
				// of replacing it with the generic text, and it is still retried.
				throw new Exception(e.getMessage());
			} catch (Throwable e) {
				throw new Exception("Unexpected server reply."
						+ e.getMessage());
			} finally {
				closeAll(connection, os, is);
			}
			if (err) {
				throw new IOException(errStr);
			}
		} else {
			// Not being logged in is an IOException, so the caller gives up without retrying.
			throw new IOException("You are not logged in...");
		}
		return gamelist;
	}

	/**
	 * Returns the last move of the game as a single word, or null when the history field before
	 * the sixth colon is empty.
	 */
	public String getGameHistory(String chessid) throws IOException {
		String ret = null;
		int retries = 0;
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				ret = getGameHistoryImpl(chessid);
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (ok) {
			ret = parseHistoryResponse(ret);
		} else
			throw new IOException(err);
		return ret;
	}

	private String getGameHistoryImpl(String chessid) throws IOException, Exception {
		String data = null;
		if (loggedIn) {
			HttpConnection connection = null;
			OutputStream os = null;
			InputStream is = null;
			boolean err = false;
			String errStr = null;
			try {
				connection = (HttpConnection) Connector.open(GAMESHISTORY_URL,
						Connector.READ_WRITE, true);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Connection", "close");

				os = connection.openOutputStream();
				System.out.println("ChessId='" + chessid + "'");
				// The body carries the game id in the id field; the session id is not sent with
				// this request.
				os.write(("id=" + chessid).getBytes());

				is = connection.openInputStream();
				if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int ch;
					while ((ch = is.read()) != -1) {
						baos.write(ch);
					}
					String read = new String(baos.toByteArray());
					baos.close();
					read = read.trim();
					System.out.println("RES=" + read);
					if (SUCCESS.equals(read.toUpperCase().substring(0,
							SUCCESS.length()))) {
						data = read.substring(SUCCESS.length() + 1);
					} else {
						int erIdx = read.toUpperCase().indexOf("ERROR");
						if (erIdx >= 0) {
							errStr = read.substring(erIdx + "ERROR".length() + 1);
						} else
							errStr = read;
						err = true;
					}
				} else {
					if (connection.getResponseMessage() != null) {
						int erIdx = connection.getResponseMessage()
								.toUpperCase().indexOf("ERROR");
						if (erIdx >= 0) {
							errStr = connection.getResponseMessage()
									.substring(erIdx + "ERROR".length() + 1);
						} else
							errStr = "Connection failed. Try again.";
					} else
						errStr = "Connection failed. Try again.";
					err = true;
				}
			} catch (SecurityException e) {
				throw new IOException("Please allow internet connection.");
			} catch (InterruptedIOException e) {
				throw new Exception("Connection failed. Try again.");
			} catch (IOException e) {
				throw new Exception(e.getMessage());
			} catch (Throwable e) {
				// Unlike the other requests, unexpected faults here are reported with the
				// exception message alone.
				throw new Exception(e.getMessage());
			} finally {
				closeAll(connection, os, is);
			}
			if (err) {
				throw new IOException(errStr);
			}
		} else {
			throw new IOException("You are not logged in...");
		}
		return data;
	}

	/**
	 * Sends command, move and timestamp for one game. It returns true when the server replies with
	 * SUCCESS, and server errors arrive as an IOException.
	 */
	public boolean sendCommand(String command, String chessid,
			String newMove, String timestamp) throws IOException {
		boolean ret = false;
		int retries = 0;
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				ret = sendCommandImpl(command, chessid, newMove, timestamp);
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (!ok) {
			throw new IOException(err);
		}
		return ret;
	}

	private boolean sendCommandImpl(String command, String chessid,
			String newMove, String timestamp) throws IOException, Exception {
		boolean suc = false;
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean err = false;
		String errStr = null;
		try {
			// Opened without the timeout flag that the other requests pass to Connector.open.
			connection = (HttpConnection) Connector.open(COMMAND_URL,
					Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");

			os = connection.openOutputStream();
			os.write(("id=" + id).getBytes());
			os.write(("&chessid=" + chessid).getBytes());
			os.write(("&command=" + command).getBytes());
			// newMove and command are written unencoded, so any characters that matter in form
			// data must already be encoded by the caller.
			os.write(("&newmove=" + newMove).getBytes());
			os.write(("&timestamp=" + timestamp).getBytes());

			System.out.println("newMove=" + newMove);
			is = connection.openInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				String read = new String(baos.toByteArray());
				baos.close();
				read = read.trim();
				System.out.println("CR=" + read);
				// SUCCESS is accepted anywhere in the reply; no payload is read from it.
				int seIdx = read.toUpperCase().indexOf(SUCCESS);
				if (seIdx >= 0) {
					suc = true;
				} else {
					int erIdx = read.toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = read.substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = read;
					err = true;
				}
			} else {
				if (connection.getResponseMessage() != null) {
					int erIdx = connection.getResponseMessage().toUpperCase()
							.indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = connection.getResponseMessage().substring(
								erIdx + "ERROR".length() + 1);
					} else
						errStr = "Connection failed. Try again.";
				} else
					errStr = "Connection failed. Try again.";
				err = true;
			}
		} catch (SecurityException e) {
			throw new IOException("Please allow internet connection.");
		} catch (InterruptedIOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (IOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (Throwable e) {
			throw new Exception("Unexpected server reply."
					+ e.getMessage());
		} finally {
			closeAll(connection, os, is);
		}
		if (err) {
			throw new IOException(errStr);
		}
		return suc;
	}

	/**
	 * Treats each colon as the start of a message: the count of colons sets the array size and
	 * each entry runs to the next colon or the end. Example: ":hi:a+b" gives hi and a b. The first
	 * character is always skipped as a separator.
	 */
	private String[] parseMessagesResponse(String st) throws IOException {
		System.out.println("MES=" + st);
		try {
			int msgCount = 0;
			int index = st.indexOf(":");
			while (index >= 0) {
				msgCount++;
				index = st.indexOf(":", index + 1);
			}
			System.out.println("MC=" + msgCount);
			String messages[] = new String[msgCount];
			index = 0;
			for (int i = 0; i < msgCount; i++) {
				int lastIndex = st.indexOf(":", index + 1);
				if (lastIndex == -1)
					lastIndex = st.length();
				messages[i] = st.substring(index + 1, lastIndex);
				messages[i] = urlDecode(messages[i]);
				index = lastIndex;
			}
			return messages;
		} catch (Exception exe) {
			System.out.println("Parse error " + exe);
			throw new IOException("Server sent invalid data.");
		}
	}
	
	/**
	 * Builds one Seek per record from the combined invites and challenges text.
	 */
	private Seek[] parseSeeksResponse(String st) throws IOException {
		System.out.println("SEEKS=" + st);
		try {
			int colonCount = 0;
			int index = st.indexOf(":");
			while (index >= 0) {
				colonCount++;
				index = st.indexOf(":", index + 1);
			}
			// each seek record holds nine colon-separated fields and ends with '|'
			int games = colonCount / 9;
			Seek[] seeks = new Seek[games];
			// Parsing starts at 1, so the character at position 0 is skipped. After each record
			// the position moves to just past its closing bar.
			index = 1;
			for (int j = 0; j < games; j++) {
				Seek seek = new Seek();
				int idEnd = st.indexOf(":", index + 1);
				int nameEnd = st.indexOf(":", idEnd + 1);
				int ratingEnd = st.indexOf(":", nameEnd + 1);
				int skipped1End = st.indexOf(":", ratingEnd + 1);
				int skipped2End = st.indexOf(":", skipped1End + 1);
				int skipped3End = st.indexOf(":", skipped2End + 1);
				int playAsEnd = st.indexOf(":", skipped3End + 1);
				int perMoveEnd = st.indexOf(":", playAsEnd + 1);
				// The search starts two characters past the last colon, stepping over the
				// single-character variant flag.
				int recordEnd = st.indexOf("|", perMoveEnd + 2);
				
				seek.id = Integer.parseInt(st.substring(index, idEnd));
				// Opponent is shown as name(rating), for example al(1500).
				seek.opponent = st.substring(idEnd + 1, nameEnd) + "(" + st.substring(nameEnd + 1, ratingEnd) + ")";
				int playAsCode = Integer.parseInt(st.substring(skipped3End + 1, playAsEnd));
				// Play-as code 1 becomes White, 2 becomes Black and 0 becomes Random; any other
				// code leaves iPlayAs unset.
				if (playAsCode == 0) {
					seek.iPlayAs = "Random";
				} else if (playAsCode == 1) {
					seek.iPlayAs = "White";
				} else if (playAsCode == 2) {
					seek.iPlayAs = "Black";
				}
				// For example, 3 becomes 3 days.
				seek.perMove = st.substring(playAsEnd + 1, perMoveEnd) + " days";
				// The variant flag is one character, and only 2 marks a Chess960 seek.
				seek.chess960 = "2".equals(st.substring(perMoveEnd + 1, perMoveEnd + 2));
				index = recordEnd + 1;
				seeks[j] = seek;
			}
			return seeks;
		} catch (Exception exe) {
			System.out.println("Parse error " + exe);
			throw new IOException("Server sent invalid data.");
		}
	}
		
	/**
	 * Reads a count prefix N: and then N records whose fields sit at fixed offsets from the record
	 * start. Only the opponent name and the FEN have variable width, each announced by a two-digit
	 * length.
	 */
	private ChessGame[] parseResponse(String st) throws IOException {
		System.out.println("GD=" + st);
		try {
			int i = st.indexOf(":");
			// A prefix of 0 yields an empty array, and a missing colon or a non-number fails as
			// invalid data.
			ChessGame[] games = new ChessGame[Integer.parseInt(st.substring(0, i))];
			int index = i + 1;
			// fixed-width records; opponent name and FEN are preceded by two-digit lengths
			for (int j = 0; j < games.length; j++) {
				ChessGame game = new ChessGame();
				// The id is 12 characters. It is followed by the colour at 13 (w means white) and
				// the variant flag at 15 (2 means Chess960).
				game.id = st.substring(index, index + 12);
				game.playAsWhite = "w".equals(st.substring(index + 13, index + 14));
				game.chess960 = "2".equals(st.substring(index + 15, index + 16));
				// The name length is at offsets 17 and 18 and the name starts at 20. With length
				// 05 the name is 20 to 24, the rating is 26 to 29, and the time-left digits start
				// at 31.
				game.opponent = st.substring(index + 20, index + 20 + Integer.parseInt(st.substring(index + 17, index + 19)));
				game.opponent += (" (" + st.substring(index + 21 + Integer.parseInt(st.substring(index + 17, index + 19)), index + 25 + Integer.parseInt(st.substring(index + 17, index + 19))) + ")");
				// The time-left number has variable width and ends at the next colon; the unit
				// character after it is d for days, and anything else means hours.
				int time = st.indexOf(":", index + 26 + Integer.parseInt(st.substring(index + 17, index + 19)));
				int timeLeft = Integer.parseInt(st.substring(index + 26 + Integer.parseInt(st.substring(index + 17, index + 19)), time));
				game.timeLeft = "" + timeLeft + " " + ("d".equals(st.substring(time + 1, time + 2)) ? "days" : "hours");
				// The FEN length is at time+3 and time+4 and the FEN starts at time+6. index is
				// moved to time plus that length, so the FEN ends at index+6. Example: time 40 and
				// length 56 give index 96 and a FEN spanning 46 to 101.
				index = time + Integer.parseInt(st.substring(time + 3, time + 5));
				game.setFEN(st.substring(time + 6, index + 6));
				// The timestamp is 10 characters, starting one separator after the FEN.
				game.timeStamp = st.substring(index + 7, index + 17);
				// The last move is stored as from-file and from-rank, then to-file and to-rank. A
				// blank rank leaves that coordinate unchanged on the new game.
				game.lastFromX = game.getX(st.substring(index + 18, index + 19));
				String lfy = st.substring(index + 19, index + 20);
				if (!" ".equals(lfy)) {
					game.lastFromY = game.getY(Integer.parseInt(lfy));
				}
				game.lastToX = game.getX(st.substring(index + 21, index + 22));
				String lty = st.substring(index + 22, index + 23);
				if (!" ".equals(lty)) {
					game.lastToY = game.getY(Integer.parseInt(lty));
				}
				// Single-character flags: p for a pending draw offer, and 1 for opponent online
				// and for the user's turn.
				game.pendingDrawOffer = "p".equals(st.substring(index + 24, index + 25));
				game.online = "1".equals(st.substring(index + 26, index + 27));
				game.myMove = "1".equals(st.substring(index + 28, index + 29));
				games[j] = game;
				// The record ends one separator after the turn flag, so the next record begins 30
				// characters past index.
				index += 30;
			}
			return games;
		} catch (Exception exe) {
			throw new IOException("Server sent invalid data.");
		}
	}
	
	/**
	 * Finds the sixth colon in the history text and returns the space-delimited word that ends one
	 * character before it. For x e5 :, where a space comes before the colon, the result is e5.
	 */
	private String parseHistoryResponse(String st) throws IOException {
		System.out.println("GD=" + st);
		try {
			// the last move is the word just before the sixth colon
			int index = st.indexOf(":", st.indexOf(":", st.indexOf(":", st.indexOf(":", st.indexOf(":", st.indexOf(":") + 1) + 1) + 1) + 1) + 1);
			String lastMove = null;
			int start = index - 1;
			// If the character before the sixth colon is another colon, that field is empty and
			// null is returned.
			if (!":".equals(st.substring(index - 1, index))) {
				// Walks left until a space comes before start, so start lands on the first letter
				// of the move.
				while (!" ".equals(st.substring(start - 1, start)))
					start--;
				lastMove = st.substring(start, index - 1);
			}
			System.out.println("LD='" + lastMove + "'");
			return lastMove;
		} catch (Exception exe) {
			throw new IOException("Server sent invalid data.");
		}
	}

	/**
	 * Scans character codes upward and returns the first one whose base-16 value equals digit. For
	 * 11 that is B, because uppercase letters come before lowercase ones, and for 0 to 9 it is the
	 * digit itself.
	 */
	private char forDigit(final int digit) {
		char ch = 0;
		for (int i = 0; i < 255; i++) {
			char c = (char) i;
			if (Character.digit(c, 16) == digit) {
				ch = c;
				break;
			}
		}
		return ch;
	}

	/**
	 * Form-encodes a string. Letters, digits and - _ . * are kept, a space becomes +, and every
	 * other character becomes its UTF-8 bytes as %XX; for example @ becomes %40 and é becomes
	 * %C3%A9. A null input returns null.
	 */
	private String urlEncode(final String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z'))
					|| ((c >= 'a') && (c <= 'z')) || (c == ' ') || (c == '-')
					|| (c == '_') || (c == '.') || (c == '*')) {
				if (c == ' ') {
					sb.append('+');
				} else {
					sb.append(c);
				}
			} else {
				// Each character is encoded on its own, falling back to the platform charset if
				// UTF-8 is not supported.
				String ss = String.valueOf(c);
				byte b[] = null;
				try {
					b = ss.getBytes("UTF-8");
				} catch (UnsupportedEncodingException uee) {
					b = ss.getBytes();
				}
				for (int j = 0; j < b.length; j++) {
					sb.append('%');
					// Masking with 0xF after the shift keeps the high nibble positive for bytes
					// above 127, so C3 gives C and 3 rather than a negative value.
					sb.append(forDigit((b[j] >> 4) & 0xF));
					sb.append(forDigit(b[j] & 0xF));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses form encoding. A + becomes a space, and each run of consecutive %XX groups is
	 * collected into bytes and decoded together as UTF-8, so a multi-byte character split over
	 * several groups comes back whole.
	 */
	private String urlDecode(final String s) {
		boolean needToChange = false;
		int numChars = s.length();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		byte[] bytes = null;
		while (i < numChars) {
			char c = s.charAt(i);
			switch (c) {
			case '+':
				sb.append(' ');
				i++;
				needToChange = true;
				break;
			case '%':
				try {
					int NEW_BYTES = 3;
					if (bytes == null) {
						// Allocated once at the first %, with room for (remaining characters)/3
						// bytes, which is the most %XX groups the rest of the string can hold;
						// later runs reuse it.
						bytes = new byte[(numChars - i) / NEW_BYTES];
					}
					int pos = 0;
					// Needs two characters after the %. The run stops at the first non-hex pair,
					// and that % is handled again by the outer loop.
					while (((i + 2) < numChars) && (c == '%')) {
						int v;
						try {
							v = Integer.parseInt(s.substring(i + 1, i + 3), 16);
						} catch (NumberFormatException e) {
							break;
						}
						bytes[pos++] = (byte) v;
						i += 3;
						if (i < numChars) {
							c = s.charAt(i);
						}
					}
					if (pos == 0) {
						// A '%' without two hex digits after it is kept as it stands.
						sb.append(c);
						i++;
					}
					try {
						// Decodes only the pos bytes from this run, so leftovers from an earlier
						// run are never reused.
						sb.append(new String(bytes, 0, pos, "UTF-8"));
					} catch (UnsupportedEncodingException uee) {
						sb.append(new String(bytes, 0, pos));
					}
				} catch (NumberFormatException e) {
				}
				needToChange = true;
				break;
			default:
				sb.append(c);
				i++;
				break;
			}
		}
		// When nothing was decoded, the original instance is returned unchanged.
		return needToChange ? sb.toString() : s;
	}

	/**
	 * Creates a game and returns true when the server's success reply carries a non-empty payload.
	 */
	public boolean createGame(String timePerMove, String playAs, String opponentUsername, String minRating, String maxRating, boolean chess960) throws IOException {
		boolean ret = false;
		int retries = 0;
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				ret = createGameImpl(timePerMove, playAs, opponentUsername, minRating, maxRating, chess960);
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (!ok) {
			throw new IOException(err);
		}
		return ret;
	}

	/**
	 * With no opponent name the request carries a rating range for an open seek; with a name it
	 * names that opponent and leaves out the range.
	 */
	private boolean createGameImpl(String timePerMove, String playAs, String opponentUsername, String minRating, String maxRating, boolean chess960) throws IOException, Exception {
		boolean ret = false;
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean err = false;
		String errStr = null;
		try {
			connection = (HttpConnection) Connector.open(NEWGAME_URL, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");

			os = connection.openOutputStream();
			os.write(("id=" + id).getBytes());
			os.write(("&timepermove=" + timePerMove).getBytes());
			os.write(("&iplayas=" + playAs).getBytes());
			if (opponentUsername == null || "".equals(opponentUsername)) {
				os.write(("&minrating=" + minRating).getBytes());
				os.write(("&maxrating=" + maxRating).getBytes());
			}
			else {
				os.write(("&opponent=" + opponentUsername).getBytes());
			}

			is = connection.openInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				String read = new String(baos.toByteArray());
				baos.close();
				read = read.trim();
				System.out.println("RES=" + read);
				int seIdx = read.toUpperCase().indexOf(SUCCESS);
				if (seIdx >= 0) {
					// True only if some text follows SUCCESS and its separator.
					ret = (read.substring(seIdx + SUCCESS.length() + 1).length() > 0);
				} else {
					int erIdx = read.toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = read.substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = read;
					err = true;
				}
			} else {
				if (connection.getResponseMessage() != null) {
					int erIdx = connection.getResponseMessage().toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = connection.getResponseMessage().substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = "Connection failed. Try again.";
				} else
					errStr = "Connection failed. Try again.";
				err = true;
			}
		} catch (SecurityException e) {
			throw new IOException("Please allow internet connection.");
		} catch (InterruptedIOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (IOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (Throwable e) {
			throw new Exception("Unexpected server reply." + e.getMessage());
		} finally {
			closeAll(connection, os, is);
		}
		if (err) {
			throw new IOException(errStr);
		}
		return ret;
	}

	/**
	 * Fetches open invites and then challenges, joins both replies into one string, and parses the
	 * result as seek records. A retry repeats both requests.
	 */
	public Seek[] getSeeksList(int acceptInviteId) throws IOException {
		String seeksList = null;
		int retries = 0;
		boolean ok = false;
		String err = null;
		while (!ok) {
			try {
				seeksList = getSeeksListImpl(acceptInviteId);
				// The challenges text is appended straight after the invites text with no
				// separator, so the record parser sees one continuous stream.
				seeksList += getChallengesListImpl();
				ok = true;
			} catch (IOException e) {
				err = e.getMessage();
				break;
			} catch (Exception e) {
				err = e.getMessage();
			}
			retries++;
			if (retries >= RETRY) {
				break;
			}
		}
		if (ok) {
			return parseSeeksResponse(seeksList);
		} else
			throw new IOException(err);
	}

	/**
	 * An acceptInviteId of -1 means none, and the acceptinviteid field is left out; any other
	 * value sends that id with the request.
	 */
	private String getSeeksListImpl(int acceptInviteId) throws IOException, Exception {
		String seeksList = null;
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean err = false;
		String errStr = null;
		try {
			connection = (HttpConnection) Connector.open(SEEK_URL, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");

			os = connection.openOutputStream();
			os.write(("id=" + id).getBytes());
			if (acceptInviteId != -1)
				os.write(("&acceptinviteid=" + acceptInviteId).getBytes());

			is = connection.openInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				String read = new String(baos.toByteArray());
				baos.close();
				read = read.trim();
				System.out.println("RES=" + read);
				int seIdx = read.toUpperCase().indexOf(SUCCESS);
				if (seIdx >= 0) {
					// Returns the text after SUCCESS plus one character, the same cut used for the
					// challenges reply.
					seeksList = read.substring(seIdx + SUCCESS.length() + 1);
				} else {
					int erIdx = read.toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = read.substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = read;
					err = true;
				}
			} else {
				if (connection.getResponseMessage() != null) {
					int erIdx = connection.getResponseMessage().toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = connection.getResponseMessage().substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = "Connection failed. Try again.";
				} else
					errStr = "Connection failed. Try again.";
				err = true;
			}
		} catch (SecurityException e) {
			throw new IOException("Please allow internet connection.");
		} catch (InterruptedIOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (IOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (Throwable e) {
			throw new Exception("Unexpected server reply." + e.getMessage());
		} finally {
			closeAll(connection, os, is);
		}
		if (err) {
			throw new IOException(errStr);
		}
		return seeksList;
	}

	/**
	 * Posts only the session id and returns the text after SUCCESS plus one character, to be
	 * appended to the invites list.
	 */
	private String getChallengesListImpl() throws IOException, Exception {
		String seeksList = null;
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		boolean err = false;
		String errStr = null;
		try {
			connection = (HttpConnection) Connector.open(CHALLENGES_URL, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");

			os = connection.openOutputStream();
			os.write(("id=" + id).getBytes());
			is = connection.openInputStream();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				String read = new String(baos.toByteArray());
				baos.close();
				read = read.trim();
				System.out.println("RES=" + read);
				int seIdx = read.toUpperCase().indexOf(SUCCESS);
				if (seIdx >= 0) {
					seeksList = read.substring(seIdx + SUCCESS.length() + 1);
				} else {
					int erIdx = read.toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = read.substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = read;
					err = true;
				}
			} else {
				if (connection.getResponseMessage() != null) {
					int erIdx = connection.getResponseMessage().toUpperCase().indexOf("ERROR");
					if (erIdx >= 0) {
						errStr = connection.getResponseMessage().substring(erIdx + "ERROR".length() + 1);
					} else
						errStr = "Connection failed. Try again.";
				} else
					errStr = "Connection failed. Try again.";
				err = true;
			}
		} catch (SecurityException e) {
			throw new IOException("Please allow internet connection.");
		} catch (InterruptedIOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (IOException e) {
			throw new Exception("Connection failed. Try again.");
		} catch (Throwable e) {
			throw new Exception("Unexpected server reply." + e.getMessage());
		} finally {
			closeAll(connection, os, is);
		}
		if (err) {
			throw new IOException(errStr);
		}
		return seeksList;
	}
}
