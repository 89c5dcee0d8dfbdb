/*
 * Sends the screen's pending message and fetches the message list for its chessId and timeStamp in
 * one call, passing the result to setMessages. Failures set failed and errorMessage. The finally
 * block always clears gettingMessages and, when a send was in progress, clears sendingMessage too.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.screens.MessageScreen;

import java.io.IOException;

public class MessageThread extends Thread {
    
    private ChesscomCanvas canvas;
    private MessageScreen messageScreen;

    public MessageThread(ChesscomCanvas canvas, MessageScreen messageScreen) {
        this.canvas = canvas;
        this.messageScreen = messageScreen;
    }

     public void run() {
        try {
            String messages[] = canvas.midlet.internet.message(messageScreen.chessId, messageScreen.message, messageScreen.timeStamp);
            messageScreen.setMessages(messages);
        }
        catch (IOException e) {
            System.out.println("Cannot get messages... " + e);
            messageScreen.errorMessage = e.getMessage();
            messageScreen.failed = true;
        }
        finally {
            // Only a send clears its own flag; a plain fetch leaves message and messageReady as
            // they are.
            if (messageScreen.sendingMessage) {
                // A message that could not be sent stays, for Enter to send again.
                if (!messageScreen.failed) {
                    messageScreen.message = null;
                    messageScreen.messageReady = false;
                }
                messageScreen.sendingMessage = false;
            }
            messageScreen.gettingMessages = false;
        }
    }
}
