package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.chessboard.ChessGame;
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
            ChessGame[] games = canvas.midlet.internet.getChessGamesList(gamesListScreen.viewAllGames);
            // The screen draws on another thread: the count never passes the array it indexes.
            if (games != null) {
                gamesListScreen.numberOfGames = Math.min(gamesListScreen.numberOfGames, games.length);
            }
            gamesListScreen.chessGames = games;
            if (gamesListScreen.chessGames != null) {
                gamesListScreen.numberOfGames = gamesListScreen.chessGames.length;
            }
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
