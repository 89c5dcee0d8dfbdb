/*
 * Opens and configures an HTTP POST connection without sending data, to find out whether network
 * access is permitted. The result goes into message: it stays null when the connection opened,
 * otherwise it holds a text chosen by the kind of failure. The finally block closes any opened
 * connection, clears running, wakes threads waiting on this object and calls the midlet's
 * resumeRequest.
 */
package com.dorvolio.internet;

import com.dorvolio.ChesscomMIDlet;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SecurityCheckThread extends Thread {

    public boolean running;
    private ChesscomMIDlet midlet;
    public String message = null;

    public SecurityCheckThread(ChesscomMIDlet midlet) {
        this.running = true;
        this.midlet = midlet;
    }

    public void run() {

        System.out.println("Checking security...");
        HttpConnection httpConnection = null;
        try {
            httpConnection = (HttpConnection) Connector.open("http://www.game-server.example/api/login", Connector.READ_WRITE);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Connection", "close");

            System.out.println("Security check completed...");
        }
        catch (SecurityException e) {
            this.message = "You must allow http connection.";
        }
        catch (IOException e) {
            this.message = "Cannot establish http connection.";
        }
        catch (Throwable t) {
            // Any other failure keeps its own message, which may be null.
            this.message = t.getMessage();
        }
        finally {
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
                httpConnection = null;
            }
            catch (IOException e) {
            }
            // running is cleared before notifyAll, so a woken waiter already finds it false.
            running = false;
            synchronized (this) {
                this.notifyAll();
            }
            midlet.resumeRequest();
        }
    }
}
