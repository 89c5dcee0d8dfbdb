/*
 * Starts the app and owns its single game thread. startApp builds the store, network, canvas and
 * text boxes once, shows the canvas and starts run, which redraws the canvas about every 100 ms
 * while the canvas is the current displayable. The paused, requestSecurityCheck and destroy flags
 * are plain fields, set from other threads and platform callbacks and polled by that loop.
 * setDisplayable switches between the canvas and the text boxes, and destroy ends the loop, after
 * which the game thread itself calls destroyApp.
 */
package com.dorvolio;

import com.dorvolio.internet.Internet;
import com.dorvolio.internet.SecurityCheckThread;
import com.dorvolio.rms.PersistentStore;
import com.dorvolio.screens.ChesscomTextBox;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ChesscomMIDlet extends MIDlet implements Runnable {

  public static final String VERSION = "2.7";
  public static String version = "";
  public boolean running = false;
  public boolean paused = false;
  public boolean destroy = false;
  public Thread thread;
  public Display display;
  public Displayable displayable;
  public ChesscomCanvas canvas;
  public ChesscomTextBox textBox;
  public PersistentStore store;
  public Internet internet;
  public String securityMessage = null;
  public boolean requestSecurityCheck = false;
  public boolean securityChecked = false;

  /**
   * Everything here must exist before run starts, because the loop draws the canvas. An
   * IOException is turned into MIDletStateChangeException, which tells the platform the app could
   * not start.
   */
  private void initialize() throws MIDletStateChangeException {
    try {
      this.store = new PersistentStore();
      this.internet = new Internet();
      this.canvas = new ChesscomCanvas(this);
      this.textBox = new ChesscomTextBox(this);
      this.displayable = this.canvas;
      this.thread = new Thread(this);
      this.paused = false;
      this.running = true;
     } catch (IOException ex) {
       System.out.println("Got IOException " + ex);
       ex.printStackTrace();
       throw new MIDletStateChangeException();
     }
  }

  protected void startApp() throws MIDletStateChangeException {
    // A set paused flag marks a resume, so the existing objects and thread are reused instead of
    // initialising again.
    if (this.paused) {
      System.out.println("Returning from paused...");
      this.paused = false;
      this.display = Display.getDisplay(this);
      this.display.setCurrent(this.displayable);
      this.canvas.repaint();
    } else {
      System.out.println("Starting up...");
      initialize();
      this.display = Display.getDisplay(this);
      this.display.setCurrent(this.displayable);
      this.thread.start();
    }
  }

  public void run() {
    while (this.running) {
      // Idles in one-second steps while paused, so a resume can take up to a second to show.
      while (this.paused) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ex) {}
      }
      // The check runs on this thread and blocks drawing until it finishes; the flag is cleared
      // only afterwards.
      if (this.requestSecurityCheck){
        checkSecurity();
        this.requestSecurityCheck = false;
      }
      // Skips drawing while a text box is current, so the canvas does not repaint behind it.
      if (this.canvas != null && canvas.equals(displayable)) {
        this.canvas.draw();
      }
      sleep();
    }
    // destroyApp runs here after the loop has stopped, so the canvas is not drawn after its
    // references are nulled.
    if (this.destroy){
      try {
        this.destroyApp(true);
      } catch (MIDletStateChangeException ex2){}
    }
  }

  public void setDisplayable(Displayable displayable){
    this.displayable = displayable;
    this.display.setCurrent(this.displayable);
  }

  public void destroy(){
    this.destroy = true;
    this.running = false;
  }

  protected void pauseApp() {
    this.paused = true;
    this.notifyPaused();
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    System.out.println("Shutting down...");
    this.canvas.destroy();
    this.canvas = null;
    this.textBox = null;
    this.displayable = null;
    this.store = null;
    this.internet = null;
    this.notifyDestroyed();
  }

  /**
   * Runs at most once: starts SecurityCheckThread, polls it every 100 ms until it stops, keeps its
   * message, then makes the canvas current again.
   */
  public void checkSecurity(){
    if (!this.securityChecked){
      SecurityCheckThread st = new SecurityCheckThread(this);
      st.start();
      while (st.running){
        sleep();
      }
      this.securityMessage = st.message;
      st = null;
      this.display = Display.getDisplay(this);
      this.displayable = canvas;
      this.display.setCurrent(this.displayable);
      this.securityChecked = true;
    }
  }

  private void sleep() {
    try {
      Thread.sleep(100);
    } catch (InterruptedException ex) {
    }
  }
}
