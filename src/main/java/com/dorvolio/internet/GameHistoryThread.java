/*
 * Fetches the history of the game named by chessId, which must be set before start, and stores the
 * returned description on the board's game. A null result or an IOException leaves lastDesc
 * unchanged; failure is only printed.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.screens.BoardScreen;

import java.io.IOException;

public class GameHistoryThread extends Thread {

    private ChesscomCanvas canvas;
    private BoardScreen boardScreen;
    public String chessId;

    public GameHistoryThread(ChesscomCanvas canvas, BoardScreen boardScreen) {
        this.canvas = canvas;
        this.boardScreen = boardScreen;
    }

    public void run() {
        try {
            String lastDescription = canvas.midlet.internet.getGameHistory(chessId);
            if(lastDescription != null) {
                boardScreen.chessGame.lastDesc = lastDescription;
            }
        }
        catch (IOException e) {
            System.out.println("Cannot get game history... " + e);
        }
    }
}
