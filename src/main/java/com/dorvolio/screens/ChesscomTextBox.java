/*
 * Holds six text-entry boxes, each with its own Done command, and routes what is typed back into
 * the canvas's screens. The boxes are public so callers can show one as the displayable. On Done,
 * commandAction finds which box finished by matching its command, writes the value into the login,
 * message or create-game screen, and returns the display to the canvas.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChesscomTextBox implements CommandListener
{
  public ChesscomMIDlet midlet;

  public TextBox textUserName;
  public Command userNameDone;

  public TextBox textPassword;
  public Command passwordDone;

  public TextBox textMessage;
  public Command messageDone;

  public TextBox textOpponentName;
  public Command opponentDone;

  public TextBox textMin;
  public Command minDone;

  public TextBox textMax;
  public Command maxDone;

  public ChesscomTextBox(ChesscomMIDlet midlet)
  {
    this.midlet = midlet;

    // Each box accepts up to 100 characters.
    textUserName = new TextBox("Username", "", 100, TextField.ANY);
    userNameDone = new Command("Done", Command.OK, 1);
    textUserName.addCommand(userNameDone);
    textUserName.setCommandListener(this);

    textPassword = new TextBox("Password", "", 100, TextField.PASSWORD);
    passwordDone = new Command("Done", Command.OK, 1);
    textPassword.addCommand(passwordDone);
    textPassword.setCommandListener(this);

    textMessage = new TextBox("Message", "", 100, TextField.ANY);
    messageDone = new Command("Done", Command.OK, 1);
    textMessage.addCommand(messageDone);
    textMessage.setCommandListener(this);

    textOpponentName = new TextBox("Opponent Name", "", 100, TextField.ANY);
    opponentDone = new Command("Done", Command.OK, 1);
    textOpponentName.addCommand(opponentDone);
    textOpponentName.setCommandListener(this);

    // NUMERIC limits input to digits, but the value is still passed on as a String.
    textMin = new TextBox("Min Rating", "", 100, TextField.NUMERIC);
    minDone = new Command("Done", Command.OK, 1);
    textMin.addCommand(minDone);
    textMin.setCommandListener(this);

    textMax = new TextBox("Max Rating", "", 100, TextField.NUMERIC);
    maxDone = new Command("Done", Command.OK, 1);
    textMax.addCommand(maxDone);
    textMax.setCommandListener(this);
  }

  /**
   * Pre-fills the username box.
   */
  public void setUserName(String userName)
  {
    textUserName.setString(userName);
  }

  public void commandAction(Command command, Displayable disp)
  {
    // Command does not override equals, so this is an identity test; each box has its own Done
    // object, so the six commands stay distinct despite the same label.
    if (command.equals(userNameDone))
    {
      midlet.canvas.loginScreen.screenUserName = textUserName.getString();

      midlet.setDisplayable(midlet.canvas);
    }
    else if (command.equals(passwordDone))
    {
      // Only a fixed mask is stored for display; the typed text stays in textPassword.
      midlet.canvas.loginScreen.screenPassword = "******";

      midlet.setDisplayable(midlet.canvas);
    }
    else if (command.equals(messageDone))
    {
      midlet.canvas.messageScreen.message = textMessage.getString();
      // Flags the message screen that new text is waiting.
      midlet.canvas.messageScreen.messageReady = true;

      midlet.setDisplayable(midlet.canvas);
    }
    else if (command.equals(opponentDone))
    {
      midlet.canvas.createGameScreen.setOpponentName(textOpponentName.getString());

      midlet.setDisplayable(midlet.canvas);
    }
    else if (command.equals(minDone))
    {
      midlet.canvas.createGameScreen.setMin(textMin.getString());

      midlet.setDisplayable(midlet.canvas);
    }
    else if (command.equals(maxDone))
    {
      midlet.canvas.createGameScreen.setMax(textMax.getString());

      midlet.setDisplayable(midlet.canvas);
    }
  }
}
