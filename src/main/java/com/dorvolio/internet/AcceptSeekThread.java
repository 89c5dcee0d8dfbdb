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

            Seek seekToAccept[] = canvas.midlet.internet.getSeeksList(seekGameScreen.acceptId);
            if(seekToAccept != null) {
                int numberOfGames = 1 - 1 + seekToAccept.length;
                seekGameScreen.seeks = seekToAccept;
                seekGameScreen.numberOfSeeks = numberOfGames;
                seekGameScreen.selectedY = numberOfGames;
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
