package com.dorvolio;

import static org.junit.Assert.fail;

import com.dorvolio.internet.Internet;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator set up headless as the host (the phone of start.sh, with its RMS in
 * memory), the stand-in server from stubs/ on a free loopback port reached through the
 * dorvolio.server setting, and the MIDlet driven the way its worker thread drives it: key and
 * pointer events on the canvas, then a frame of ChesscomCanvas.draw. Every string a frame draws
 * is kept, so a test reads the screen.
 */
public class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static final int PORT;
	static final Common HOST;
	static final List<String> drawn = new ArrayList<>();
	static Process server;

	static {
		try (ServerSocket s = new ServerSocket(0)) {
			PORT = s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("dorvolio.server", "http://127.0.0.1:" + PORT);
		HOST = new Common(new EmulatorContext() {
			private final InputMethod input = new J2SEInputMethod();
			private final FontManager fonts = new J2SEFontManager();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this) {
				public Image createImage(int width, int height) {
					return new RecordingImage(width, height);
				}
			};
			private final DisplayComponent component = new DisplayComponent() {
				public void addDisplayRepaintListener(DisplayRepaintListener l) {}
				public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
				public MutableImage getDisplayImage() {
					return null;
				}
				public void repaintRequest(int x, int y, int width, int height) {}
			};

			public DisplayComponent getDisplayComponent() {
				return component;
			}
			public InputMethod getDeviceInputMethod() {
				return input;
			}
			public DeviceDisplay getDeviceDisplay() {
				return display;
			}
			public FontManager getDeviceFontManager() {
				return fonts;
			}
		});
		HOST.initDevice(new ArrayList<>(Arrays.asList("--device", "org/microemu/device/default/fullscreen.xml")), null);
		Runtime.getRuntime().addShutdownHook(new Thread(Phone::stopServer));
	}

	/** An off-screen image whose Graphics keeps the strings drawn on it. */
	static class RecordingImage extends J2SEMutableImage {
		RecordingImage(int width, int height) {
			super(width, height);
		}

		public Graphics getGraphics() {
			Graphics g = new J2SEDisplayGraphics((Graphics2D) getImage().getGraphics(), this) {
				public void drawString(String str, int x, int y, int anchor) {
					synchronized (drawn) {
						drawn.add(str);
					}
					super.drawString(str, x, y, anchor);
				}
			};
			g.setClip(0, 0, getWidth(), getHeight());
			return g;
		}
	}

	/** A fresh server (its seeded players and games) and an empty RMS. */
	public static void reset(String... serverArgs) throws Exception {
		stopServer();
		File classes = new File("target/stub-classes");
		File source = new File("stubs/ChessServer.java");
		if (new File(classes, "ChessServer.class").lastModified() < source.lastModified()) {
			run(new ProcessBuilder(tool("javac"), "-d", classes.getPath(), source.getPath()));
		}
		List<String> cmd = new ArrayList<>(Arrays.asList(tool("java"), "-cp", classes.getPath(), "ChessServer", "" + PORT));
		cmd.addAll(Arrays.asList(serverArgs));
		server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		freshStore();
	}

	/** An empty RMS, for tests that need no server. */
	public static void freshStore() {
		HOST.setRecordStoreManager(new MemoryRecordStoreManager());
	}

	static void stopServer() {
		if (server != null) {
			server.destroy();
			try {
				server.waitFor();
			} catch (InterruptedException e) {
			}
			server = null;
		}
	}

	/** Pauses (STOP) or resumes (CONT) the stand-in server, as a server slow to answer. */
	static void signalServer(String signal) throws Exception {
		run(new ProcessBuilder("kill", "-" + signal, "" + server.pid()));
	}

	/** Another player (password: the name and 1), logged in through the app's own client. */
	public static Internet player(String name) throws IOException {
		Internet client = new Internet();
		client.login(name, name + "1", null);
		return client;
	}

	private static String tool(String name) {
		return System.getProperty("java.home") + "/bin/" + name;
	}

	private static void run(ProcessBuilder pb) throws Exception {
		if (pb.inheritIO().start().waitFor() != 0) throw new IllegalStateException("failed: " + pb.command());
	}

	final ChesscomMIDlet midlet;

	/** Starts the MIDlet as the host does, then stops its worker thread: the test draws the frames. */
	Phone() throws Exception {
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new ChesscomMIDlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		midlet.running = false;
		midlet.thread.join();
		frame();
	}

	ChesscomCanvas canvas() {
		return midlet.canvas;
	}

	/** One turn of ChesscomMIDlet.run: the pending security check, then a frame. */
	void frame() {
		synchronized (drawn) {
			drawn.clear();
		}
		if (midlet.requestSecurityCheck) {
			midlet.checkSecurity();
			midlet.requestSecurityCheck = false;
		}
		if (midlet.canvas != null && midlet.canvas.equals(midlet.displayable)) {
			midlet.canvas.draw();
		}
	}

	/**
	 * Each key pressed, then two frames: a screen reads its keys while it draws, and one that it
	 * opens first draws in the next frame.
	 */
	Phone press(int... keys) {
		for (int key : keys) {
			midlet.canvas.keyPressed(key);
			frame();
			frame();
		}
		return this;
	}

	Phone tap(int x, int y) {
		midlet.canvas.pointerPressed(x, y);
		frame();
		frame();
		return this;
	}

	/** Types into the text box on show, then its Done, as the host's command does. */
	Phone type(String text) {
		TextBox box = (TextBox) midlet.displayable;
		box.setString(text);
		Command done = box == midlet.textBox.textUserName ? midlet.textBox.userNameDone
				: box == midlet.textBox.textPassword ? midlet.textBox.passwordDone
				: box == midlet.textBox.textMessage ? midlet.textBox.messageDone
				: box == midlet.textBox.textOpponentName ? midlet.textBox.opponentDone
				: box == midlet.textBox.textMin ? midlet.textBox.minDone : midlet.textBox.maxDone;
		midlet.textBox.commandAction(done, box);
		frame();
		return this;
	}

	boolean shows(String text) {
		synchronized (drawn) {
			for (String s : drawn) {
				if (s.contains(text)) return true;
			}
		}
		return false;
	}

	/** Draws frames until one shows the text, as the worker thread would while a request runs. */
	Phone waitFor(String text) throws InterruptedException {
		return waitUntil(() -> shows(text), "'" + text + "' shown");
	}

	Phone waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				synchronized (drawn) {
					fail("not " + what + "; the screen shows " + drawn);
				}
			}
			frame();
		}
		return this;
	}

	/** Logs in through the login screen's text boxes and waits for the games list. */
	Phone login(String user, String password) throws InterruptedException {
		press(FIRE).type(user).press(DOWN, FIRE).type(password).press(SOFT_LEFT);
		return listed();
	}

	/** Waits for the games list to be on show and fetched. */
	Phone listed() throws InterruptedException {
		waitUntil(() -> shows("Opponent") && !canvas().gamesListScreen.gettingGames, "the games list").frame();
		return this;
	}
}
