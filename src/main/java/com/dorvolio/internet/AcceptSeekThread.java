/*
 * Background thread that fetches the seek list for the screen's acceptId and reports back only
 * through the screen's public fields. On success it stores the list and sets seekAccepted; on
 * IOException it sets errorMessage and failed instead. acceptingSeek is cleared in every case, so
 * it marks the request as in progress.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.Seek;
import com.dorvolio.screens.SeekGameScreen;

import java.io.IOException;

public class AcceptSeekThread extends Thread {
    
    private ChesscomCanvas canvas;
    private SeekGameScreen seekGameScreen;

    public AcceptSeekThread(ChesscomCanvas canvas, SeekGameScreen seekGameScreen) {
        this.canvas = canvas;
        this.seekGameScreen = seekGameScreen;
    }

    public void run() {
        try {
            System.out.println("Accepting game with id=" + seekGameScreen.acceptId);

            Seek seeks[] = canvas.midlet.internet.getSeeksList(seekGameScreen.acceptId);
            if(seeks != null) {
                int numberOfSeeks = seeks.length;
                seekGameScreen.seeks = seeks;
                seekGameScreen.numberOfSeeks = numberOfSeeks;
                // selectedY gets an index equal to the count, one past the last seek: with 4 seeks
                // (0 to 3) it becomes 4.
                seekGameScreen.selectedY = numberOfSeeks;
            }
            seekGameScreen.seekAccepted = true;
        }
        catch (IOException e) {
            System.out.println("Cannot get games... " + e);
            seekGameScreen.errorMessage = e.getMessage();
            seekGameScreen.failed = true;
        }
        finally {
            seekGameScreen.acceptingSeek = false;
        }
    }
}
