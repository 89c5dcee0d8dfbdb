/*
 * Reads the options chosen on the create-game screen, asks the server connection to create a game,
 * and reports back through the screen's flags. creatingGame is cleared in every case; on
 * IOException failed and errorMessage are set and createGameDone is left as it was.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.screens.CreateGameScreen;

import java.io.IOException;

public class CreateGameThread extends Thread {

    private ChesscomCanvas canvas;
    private CreateGameScreen createGameScreen;

    public CreateGameThread(ChesscomCanvas canvas, CreateGameScreen createGameScreen) {
        this.canvas = canvas;
        this.createGameScreen = createGameScreen;
    }

    public void run() {
        try {
            // timeCounter indexes timeVals, so it must lie inside the array; the chosen value is
            // sent as text.
            String timePerMove = "" + createGameScreen.timeVals[createGameScreen.timeCounter];
            String color = createGameScreen.playAsCounter + "";
            // An opponent name is sent only for a direct challenge, otherwise an empty string.
            String opponent = createGameScreen.direct ? createGameScreen.opponentName : "";
            String minRating = createGameScreen.min;
            String maxRating = createGameScreen.max;
            boolean chess960 = createGameScreen.chess960;
            createGameScreen.gameStarted = canvas.midlet.internet.createGame(timePerMove, color, opponent, minRating, maxRating, chess960);
            // createGameDone is set only after gameStarted holds the server's answer.
            createGameScreen.createGameDone = true;
        }
        catch (IOException e) {
            System.out.println("Cannot create new game... " + e);
            createGameScreen.failed = true;
            createGameScreen.errorMessage = e.getMessage();
        }
        finally {
            createGameScreen.creatingGame = false;
        }
    }
}
