/*
 * Sends one command, using the public chessId, newMove and timeStamp fields set before start, and
 * reports through boardScreen.command: OK on success, the exception message on IOException.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.screens.BoardScreen;

import java.io.IOException;

public class CommandThread extends Thread {

    private ChesscomCanvas canvas;
    private BoardScreen boardScreen;
    public String command = "";
    public String chessId = "";
    public String newMove = "";
    public String timeStamp = "";
    public static final String OK = "OK";

    public CommandThread(ChesscomCanvas canvas, BoardScreen boardScreen) {
        this.canvas = canvas;
        this.boardScreen = boardScreen;
    }

    public void run() {
        boolean result = false;
        try {
            result = canvas.midlet.internet.sendCommand(command, chessId, newMove, timeStamp);
        }
        catch (IOException e) {
            boardScreen.command = e.getMessage();
        }

        // A false result without an exception leaves command unchanged; only a success records the
        // submit time for the membership level.
        if (result) {
            boardScreen.command = OK;
            canvas.midlet.store.setSubmitTime(canvas.boardScreen.membershipLevel);
        }
    }
}
