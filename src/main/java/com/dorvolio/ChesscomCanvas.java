/*
 * Runs the full-screen drawing surface of the app. It holds the current screen and draws it each
 * time the MIDlet's game thread calls draw. It also collects key and pointer input from the UI
 * thread into shared Keys and Pointer objects, which screens poll through getKeys and getPointer.
 * setScreen swaps screens, so the next draw re-runs the new screen's init and restarts its
 * elapsed-time clock. The set*Displayable methods hand focus to the MIDlet's text boxes for typed
 * input, and setScreen brings the canvas back.
 */
package com.dorvolio;

import com.dorvolio.input.Keys;
import com.dorvolio.input.Pointer;
import com.dorvolio.screens.AnalysisScreen;
import com.dorvolio.screens.BoardScreen;
import com.dorvolio.screens.CreateGameScreen;
import com.dorvolio.screens.GamesListScreen;
import com.dorvolio.screens.IScreen;
import com.dorvolio.screens.LoginScreen;
import com.dorvolio.screens.MessageScreen;
import com.dorvolio.screens.SeekGameScreen;
import com.dorvolio.screens.SettingsScreen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class ChesscomCanvas extends GameCanvas {

  public ChesscomMIDlet midlet;
  private Keys keys;
  private Pointer pointer;
  /**
   * Fetched again in showNotify, because the canvas can be hidden and shown again.
   */
  private Graphics screenGfx;
  public int width;
  public int height;
  private IScreen screen;
  /**
   * Time of the last screen switch or resetTime; draw passes the milliseconds since then to the
   * screen.
   */
  private long displayTimeCounter = 0;
  /**
   * False until the current screen's init has run; setScreen clears it so each new screen
   * initialises on its first draw.
   */
  private boolean init = false;

  public GamesListScreen gamesListScreen;
  public BoardScreen boardScreen;
  public AnalysisScreen analysisScreen;
  public LoginScreen loginScreen;
  public SettingsScreen settingsScreen;
  public MessageScreen messageScreen;
  public CreateGameScreen createGameScreen;
  public SeekGameScreen seekGameScreen;

  // used to learn custom left/right soft key codes on the login screen
  private int customLeftCounter = 0;
  /**
   * -6 and -7 are the default left and right soft key codes; the Temp fields hold the candidate
   * key and the Counter fields how many times in a row it was pressed.
   */
  private int customLeftTemp = -6;
  public int customLeftKey = -6;
  private boolean customLeftKeySet = false;
  private int customRightCounter = 0;
  public int customRightKey = -7;
  private int customRightTemp = -6;
  /**
   * Starts true so learning begins with the left key; the two Set flags then swap, so only one
   * side is learned at a time.
   */
  private boolean customRightKeySet = true;

  public ChesscomCanvas(ChesscomMIDlet midlet) throws IOException {
    // Passing false keeps key events flowing to keyPressed and keyRepeated.
    super(false);
    this.midlet = midlet;
    setFullScreenMode(true);
    this.width = getWidth();
    this.height = getHeight();
    this.keys = new Keys();
    this.pointer = new Pointer();
    this.screenGfx = getGraphics();
    this.loginScreen = new LoginScreen(this);
    // The app always opens on the login screen, which is also the only screen where soft keys are
    // learned.
    this.screen = this.loginScreen;
    this.displayTimeCounter= System.currentTimeMillis();
  }

  /**
   * Called from the game thread's loop; it paints the current screen into the off-screen buffer
   * and flushes it to the display, telling the screen how long it has been showing.
   */
  public void draw() {
    if (!init){
      screen.init(screenGfx);
      init = true;
    }
    screen.draw(screenGfx, System.currentTimeMillis() - displayTimeCounter);
    repaint();
    serviceRepaints();
    flushGraphics();
  }

  protected void keyPressed(int keyCode) {
    translateKeys(keyCode, true);
  }

  /**
   * Flags are only ever set here; getKeys clears them after each read, so a held key gives one
   * press per repeat event.
   */
  protected void keyRepeated(int keyCode) {
    translateKeys(keyCode, true);
  }

  /**
   * Only the latest tap is kept; a second tap before getPointer runs overwrites the coordinates.
   */
  protected synchronized void pointerPressed(int x, int y) {
    pointer.x = x;
    pointer.y = y;
    pointer.fire = true;
  }

  /**
   * Maps a raw key code to the Keys flags in three steps: game actions, then soft key codes, then
   * '5' as fire if nothing matched. A key still unmatched is offered to soft key learning.
   */
  private synchronized void translateKeys(int keyCode, boolean pressed) {
    boolean ok = false;
    // getGameAction throws IllegalArgumentException for codes that are not valid keys; those fall
    // through to the soft key checks.
    try {
      switch (getGameAction(keyCode)) {
        case GameCanvas.DOWN:
          this.keys.down = pressed;
          ok = true;
          break;
        case GameCanvas.UP:
          this.keys.up = pressed;
          ok = true;
          break;
        case GameCanvas.LEFT:
          this.keys.left = pressed;
          ok = true;
          break;
        case GameCanvas.RIGHT:
          this.keys.right = pressed;
          ok = true;
          break;
        case GameCanvas.FIRE:
          this.keys.fire = pressed;
          ok = true;
          break;
      }
    } catch (IllegalArgumentException ex){
      // ignore
    }
    // soft key codes used by various handsets, plus the learned custom keys
    if (keyCode == -6 || keyCode == -21 ||
        keyCode == customLeftKey || keyCode == 113) {
      this.keys.menuLeft = pressed;
      ok = true;
    } else if (keyCode == -7 || keyCode == -22 ||
               keyCode == customRightKey || keyCode == 111) {
      this.keys.menuRight = pressed;
      ok = true;
    }
    if (!ok){
      // Compared as a char, so this matches key code 53, the '5' digit key, and only when no game
      // action or soft key matched.
      if ('5' == keyCode){
        this.keys.fire = pressed;
        ok = true;
      }
    }
    // Learning stops once a right key has been learned, because customRightKey then no longer
    // holds -7; a key already mapped above never reaches this.
    if (!ok && customRightKey == -7 && screen.equals(loginScreen)){
      setCustomKey(keyCode);
    } 
  }

  /**
   * Learns the left key first: the same unmapped key pressed three times in a row, e.g. X, X, X,
   * sets customLeftKey to X, and then the right key is learned the same way. A different key in
   * between resets the counter to 0, and that key is dropped rather than starting a new count.
   */
  private void setCustomKey(int key) {
    if (customRightKeySet){
      if (customLeftCounter==0){
        if (key != customRightKey){
          customLeftTemp = key;
          customLeftCounter++;
        }
      } else if (customLeftCounter > 0 && key == customLeftTemp){
        customLeftCounter++;
        if (customLeftCounter >= 3){
          // Ok success
          customLeftKey = customLeftTemp;
          customLeftKeySet = true;
          customRightKeySet = false;
          System.out.println("Left key set to " + key);
        }
      } else {
        // reset
        customLeftCounter = 0;
      }
    } else if (customLeftKeySet){
      if (customRightCounter==0){
        if (key != customLeftKey){
          customRightTemp = key;
          customRightCounter++;
        }
      } else if (customRightCounter > 0 && key == customRightTemp){
        customRightCounter++;
        if (customRightCounter >= 3){
          // Ok success
          customRightKey = customRightTemp;
          customRightKeySet = true;
          customLeftKeySet = false;
          System.out.println("Right key set to " + key);
        }
      } else {
        // reset
        customRightCounter = 0;
      }
    }
  }

  /**
   * Switching screens restarts the elapsed time, re-runs init on the next draw, and puts the
   * canvas back on the display if a text box was showing.
   */
  public void setScreen(IScreen screen){
    resetTime();
    this.screen = screen;
    this.init = false;
    this.midlet.setDisplayable(this.midlet.canvas);
  }

  /**
   * Each of these text boxes is filled with the given value before it is shown, so the user edits
   * the previous entry.
   */
  public void setUserNameDisplayable(String previousUserName) {
    this.midlet.textBox.textUserName.setString(previousUserName);
    this.midlet.setDisplayable(this.midlet.textBox.textUserName);
  }

  public void setPasswordDisplayable() {
    this.midlet.setDisplayable(this.midlet.textBox.textPassword);
  }

  public void setMessageDisplayable(String to) {
    // The host's TextBox throws on null, so no draft opens the box empty.
    this.midlet.textBox.textMessage.setString(to == null ? "" : to);
    this.midlet.setDisplayable(this.midlet.textBox.textMessage);
  }

  public void setOpponentDisplayable(String previousOpponent) {
    this.midlet.textBox.textOpponentName.setString(previousOpponent);
    this.midlet.setDisplayable(this.midlet.textBox.textOpponentName);
  }

  public void setMinDisplayable(String min) {
    this.midlet.textBox.textMin.setString(min);
    this.midlet.setDisplayable(this.midlet.textBox.textMin);
  }

  public void setMaxDisplayable(String max) {
    this.midlet.textBox.textMax.setString(max);
    this.midlet.setDisplayable(this.midlet.textBox.textMax);
  }

  public void resetTime() {
    this.displayTimeCounter = System.currentTimeMillis();
  }

  /**
   * Returns a snapshot and clears the live flags, so each press is consumed only once. Input
   * arrives on another thread, so both sides hold the canvas lock.
   */
  public synchronized Keys getKeys() {
    Keys k = keys.copy();
    keys.reset();
    return k;
  }

  /**
   * Same snapshot-and-clear as getKeys, so each tap is handled once.
   */
  public synchronized Pointer getPointer() {
    Pointer p = this.pointer.copy();
    this.pointer.reset();
    return p;
  }

  /**
   * Drops references to some screens and the MIDlet; showNotify and hideNotify check midlet for
   * null so they leave it alone after this.
   */
  public void destroy(){
    this.gamesListScreen = null;
    this.boardScreen = null;
    this.loginScreen = null;
    this.midlet = null;
  }

  protected void showNotify() {
    // refresh the screen graphics
    screenGfx = getGraphics();
    // The clip is set to the whole canvas so later drawing covers the full screen.
    screenGfx.setClip(0, 0, width, height);
    // Being shown or hidden flips the MIDlet's paused flag, which the game thread's loop waits on.
    if (this.midlet != null) this.midlet.paused = false;
  }

  protected void hideNotify() {
    if (this.midlet != null) this.midlet.paused = true;
  }

}
