/*
 * Logs in with the user name and password read from the text boxes, stores the returned membership
 * level on the games list screen, and signals the login screen through its connected, connecting
 * and failed flags. Any difference between the two version strings sets showVersion on the games
 * list screen.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.ChesscomMIDlet;
import com.dorvolio.screens.LoginScreen;

import java.io.IOException;

public class LoginThread extends Thread {

    private ChesscomCanvas canvas;
    private LoginScreen loginScreen;

    public LoginThread(ChesscomCanvas canvas, LoginScreen loginScreen) {
        this.canvas = canvas;
        this.loginScreen = loginScreen;
    }

    public void run() {
        try {
            System.out.println("Connecting start...");
            String username = canvas.midlet.textBox.textUserName.getString();
            String password = canvas.midlet.textBox.textPassword.getString();

            canvas.gamesListScreen.membershipLevel = canvas.midlet.internet.login(username, password, this.loginScreen);
            System.out.println("MembershipLevel=" + canvas.gamesListScreen.membershipLevel);
            // equals is case-sensitive, so strings differing only in letter case also set
            // showVersion.
            if (!ChesscomMIDlet.VERSION.equals(ChesscomMIDlet.version)) {
                canvas.gamesListScreen.showVersion = true;
            }
            // connected is set before connecting is cleared, so a screen that sees connecting
            // false already has the result.
            loginScreen.connected = true;
            loginScreen.connecting = false;
            System.out.println("Connecting end...");

        }
        catch (IOException e) {
            System.out.println("Could not connect. " + e.getMessage());
            setErrorMessage(e.getMessage());
        }
    }

    /**
     * Clears both progress flags and both auto-login flags, so a failed login also turns
     * auto-login off.
     */
    private void setErrorMessage(String s) {
        loginScreen.errorMessage = s;
        loginScreen.failed = true;
        loginScreen.connected = false;
        loginScreen.connecting = false;
        loginScreen.autoLogin = false;
        loginScreen.screenAutoLogin = false;
    }
}
