/*
 * Fetches the games list, all games or not as viewAllGames selects, and hands it to setChessGames.
 * An IOException sets failed and errorMessage instead; gettingGames is cleared in either case,
 * marking the refresh finished.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.screens.GamesListScreen;

import java.io.IOException;

public class RefreshThread extends Thread {

    private ChesscomCanvas canvas;
    private GamesListScreen gamesListScreen;

    public RefreshThread(ChesscomCanvas canvas, GamesListScreen gamesListScreen) {
        this.canvas = canvas;
        this.gamesListScreen = gamesListScreen;
    }

    public void run() {
        try {
            gamesListScreen.setChessGames(canvas.midlet.internet.getChessGamesList(gamesListScreen.viewAllGames));
        }
        catch (IOException e) {
            System.out.println("Cannot get games... " + e);
            gamesListScreen.errorMessage = e.getMessage();
            gamesListScreen.failed = true;
        }
        finally {
            gamesListScreen.gettingGames = false;
        }
    }
}
