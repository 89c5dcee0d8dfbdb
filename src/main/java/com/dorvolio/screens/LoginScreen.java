/*
 * Shows the sign-in form and drives login from inside the per-frame draw call, which reads input,
 * picks a view from a set of flags and draws it. Stored account details load in init, and the form
 * edits them through text boxes held by the midlet while the screen keeps display copies. Logging
 * in goes through login, which first waits across frames for the midlet's security check and then
 * starts a LoginThread handed this screen. The connecting, connected, failed and errorMessage
 * fields are public, and draw checks them each frame to choose what to show. Once connected, the
 * text box values are saved and the games list screen takes over.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.input.Keys;
import com.dorvolio.input.Pointer;
import com.dorvolio.internet.LoginThread;
import com.dorvolio.rms.StoreData;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is responsible for displaying the login screen.
 */
public class LoginScreen implements IScreen
{

    /**
     * Parent canvas supplying the screen size, input state, the midlet and the other screens;
     * every draw and input step reads it.
     */
    private ChesscomCanvas canvas;

    //Splash logo.
    public Image logo;
    /**
     * Checkbox images for the auto-login row: unchecked is always drawn, and checked is drawn over
     * it when screenAutoLogin is set.
     */
    private Image checked;
    private Image unchecked;
    /**
     * Icon passed to both error popups, the failed-login one and the security one.
     */
    private Image errorMark;

    /**
     * Both fonts are first assigned in init, not in the constructor, so init must run before draw
     * or handleInput use them.
     */
    private Font smallBoldFont;
    private Font smallFont;

    /** The current selected Y (row) of the screen. */
    private int selectedY = 0;
    /** The current selected X (column) of the screen. */
    private int selectedX = 0;

    /** The auto login value stored on the screen. */
    public boolean screenAutoLogin = false;

    /**
     * Texts shown in the username and password boxes. After stored details load, the password box
     * shows "******" while the real strings live in the midlet's text boxes, which is what
     * gotoGamesListScreen saves from.
     */
    public String screenUserName = "";
    public String screenPassword = "";

    /** Whether auto login is currently enabled. */
    public boolean autoLogin = false;

    // Whether we are returning from the games list screen.
    public boolean backFromGamesList = false;

    /**
     * Milliseconds each menu-key confirmation stays visible, compared against the time passed to
     * draw.
     */
    private static final long DISPLAY_TIME = 2000;
    /**
     * Set the first time each custom-key message is triggered and never cleared, so each message
     * shows at most once per LoginScreen instance.
     */
    private boolean displayLeftKeyMessage = false;
    private boolean displayRightKeyMessage = false;

    /** Whether we are currently trying to connect to the server. */
    public boolean connecting = false;

    /** Whether we are currently logged into the server. */
    public boolean connected = false;

    /** Whether we attempted to connect and failed. */
    public boolean failed = false;
    
    /** The error message to print when connection fails. */
    public String errorMessage = null;

    /**
     * True while login waits for the midlet's security check; draw calls login again each frame
     * until the check is done and the thread starts.
     */
    private boolean loginInProgress = false;

    /**
     * LoginScreen constructor.
     * @param canvas The parent canvas.
     */
    public LoginScreen(ChesscomCanvas canvas) throws IOException
    {
        // All images load eagerly, so a missing resource makes Image.createImage throw IOException
        // out of the constructor.
        this.canvas = canvas;
        this.logo = Image.createImage("/res/ccmobile.png");

        checked = Image.createImage("/res/checked.png");
        unchecked = Image.createImage("/res/unchecked.png");
        errorMark = Image.createImage("/res/errormark.png");
    }

    /**
     * Method which draws the login screen.
     * @param g The graphics context.
     */
    public void draw(Graphics g, long time)
    {
        // A non-null security message overrides everything else: only the error and an Exit button
        // are shown.
        if (canvas.midlet.securityMessage == null)
        {
            // Branch order sets priority: a pending security check, then an active connection,
            // then the form, then the switch to the games list.
            if (loginInProgress)
            {
                login(g);
            }
            else if (connecting)
            {
                g.setFont(smallBoldFont);
                int width = smallBoldFont.stringWidth("Connecting..");
                // time / 500 % 3 steps through 0, 1, 2 every half second, adding one dot per step;
                // for example, time 1200 gives 2 and "Connecting...". The x position centers the
                // two-dot width, so the text's left edge stays fixed as the dots change.
                if (time / 500 % 3 == 0)
                {
                    Theme.drawConfirmation(canvas, g, "Connecting.", canvas.width/2 - width/2, null);
                }
                else if (time / 500 % 3 == 1)
                {
                    Theme.drawConfirmation(canvas, g, "Connecting..", canvas.width/2 - width/2, null);
                }
                else if (time / 500 % 3 == 2)
                {
                    Theme.drawConfirmation(canvas, g, "Connecting...", canvas.width/2 - width/2, null);
                }
            }
            else if (!connected)
            {
                // Stored auto-login starts a connection without showing the form, but not after a
                // failure, so a failed attempt falls through to the form and its error.
                if (autoLogin && !failed)
                {
                    login(g);
                }
                else
                {
                    g.setColor(255,255,255);
                    g.fillRect(0, 0, canvas.width, canvas.height);

                    // Input is read before the form is drawn, so a change of row shows in the same
                    // frame; login may be started from here, which is why g is passed along.
                    handleInput(g);

                    int fontHeight = smallBoldFont.getHeight();
                    // Fixed top of the form below the logo. Rows are labelHeight apart, 1.5 font
                    // heights; with fontHeight 14, labelHeight is 21 and the text rows start at y
                    // 73, 94 and 115.
                    final int startY = 65;

                    //Logo
                    g.drawImage(logo, canvas.width/2 - 71, 2, Graphics.TOP | Graphics.LEFT);

                    final int labelHeight = 3 * fontHeight/2;

                    //Selected cell background
                    if (selectedY < 3)
                    {
                        // Rows 0 to 2 get a highlight bar starting 5 pixels below the row top;
                        // with fontHeight 14, row 1 spans y 91 to 109. Row 3 is the bottom menu
                        // and is shaded further down.
                        g.setColor(205, 205, 185);
                        g.fillRect(2, startY + 5 + selectedY * labelHeight, canvas.width - 4, fontHeight + 5);
                    }

                    g.setColor(0, 0, 0);

                    //Username, password, autologin
                    g.setFont(smallBoldFont);
                    // Value boxes line up after this label width: text starts 15 pixels past it,
                    // and the outline starts 10 pixels past it and runs to 5 pixels from the right
                    // edge.
                    int leftWidth = smallBoldFont.stringWidth("Auto Login:");

                    //Username
                    g.drawString("Username:", 5, startY + 8, Graphics.TOP | Graphics.LEFT);
                    g.drawString(screenUserName, 5 + leftWidth + 15, startY + 8,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawRect(5 + leftWidth + 10, startY + 7, canvas.width - 5 -
                            (5 + leftWidth + 10), fontHeight);

                    //Password
                    g.drawString("Password:", 5, startY + 8 + labelHeight,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString(screenPassword, 5 + leftWidth + 15, startY + 8 + labelHeight,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawRect(5 + leftWidth + 10, startY + 7 + labelHeight,
                            canvas.width - 5 - (5 + leftWidth + 10), fontHeight);


                    //Auto login
                    g.drawString("Auto login:", 5, startY + 8 + labelHeight + labelHeight,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawImage(unchecked, 5 + leftWidth + 10, startY + 8 + labelHeight +
                            labelHeight, Graphics.TOP | Graphics.LEFT);
                    if (screenAutoLogin)
                    {
                        g.drawImage(checked, 5 + leftWidth + 10, startY + 8 + labelHeight +
                                labelHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    //Faders, text
                    Theme.drawFader(canvas, g, canvas.height -
                            3*fontHeight/2 + 4, 3*fontHeight/2 - 4);

                    // On the menu row, selectedX picks the left third (Login or Cancel) or the
                    // right third (Exit) to shade.
                    if (selectedY == 3)
                    {
                        g.setColor(185, 185, 165);
                        if (selectedX == 0)
                        {
                            g.fillRect(1, canvas.height -
                                    3*fontHeight/2 + 6, canvas.width / 3, fontHeight);
                        }
                        else
                        {
                            g.fillRect(canvas.width - canvas.width/3 - 1, canvas.height -
                                    3*fontHeight/2 + 6, canvas.width/3, fontHeight);
                        }
                    }

                    g.setColor(0, 0, 0);
                    g.setFont(smallBoldFont);
                    // While an error shows, the left label reads Cancel, matching handleLeftMenu,
                    // which then clears the error instead of logging in.
                    if (failed)
                    {
                        g.drawString("Cancel", 5, canvas.height - 2,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawString("Login", 5, canvas.height - 2,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    g.drawString("Exit", canvas.width - 5, canvas.height - 2,
                            Graphics.BOTTOM | Graphics.RIGHT);

                    g.setFont(smallFont);
                    g.drawString("Signup at www.Chess.com",
                            canvas.width/2, canvas.height - 3 * fontHeight + 1,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawString("for FREE online & mobile play!",
                            canvas.width/2, canvas.height - 2 * fontHeight, Graphics.HCENTER |
                            Graphics.BOTTOM);

                    //If the left/right keys have changed show a confirmation message
                    if (canvas.customLeftKey != -6 && !displayLeftKeyMessage)
                    {
                        displayLeftKeyMessage = true;
                        canvas.resetTime();
                    }
                    if (displayLeftKeyMessage && time < DISPLAY_TIME)
                    {
                        Theme.drawConfirmationCentered(canvas, g, "Left menu key set to " + canvas.customLeftKey, null);
                    }

                    if (canvas.customRightKey != -7 && !displayRightKeyMessage)
                    {
                        displayRightKeyMessage = true;
                        canvas.resetTime();
                    }
                    if (displayRightKeyMessage && time < DISPLAY_TIME)
                    {
                        Theme.drawConfirmationCentered(canvas, g, "Right menu key set to " + canvas.customRightKey, null);
                    }

                    // The error popup is drawn last, so it sits above the form and the key
                    // messages.
                    if (failed)
                    {
                        Theme.drawErrorCentered(canvas, g, errorMessage, errorMark);
                    }
                }
            }
            else if (connected)
            {
                // Reached on any frame where connected is set; gotoGamesListScreen saves the
                // details and switches screens.
                gotoGamesListScreen();
            }
        }
        else
        {
            g.setColor(255,255,255);
            g.fillRect(0, 0, canvas.width, canvas.height);

            final int fontHeight = smallBoldFont.getHeight();

            // Only exit input is handled here, so the form cannot be reached while the security
            // message shows.
            handleExitInput();

            //Security error message and exit button
            Theme.drawErrorCentered(canvas, g, canvas.midlet.securityMessage, errorMark);

            // The Exit area is always shaded, since it is the only control.
            g.setColor(185, 185, 165);
            g.fillRect(canvas.width - canvas.width/3 - 1, canvas.height -
                3*fontHeight/2 + 6, canvas.width/3, fontHeight);

            g.setColor(0, 0, 0);
            g.setFont(smallBoldFont);
            g.drawString("Exit", canvas.width - 5, canvas.height - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);

        }
    }

    /**
     * Right soft key, fire or any pointer tap exits the application; a tap anywhere counts.
     */
    private void handleExitInput()
    {
        Keys keys = canvas.getKeys();
        Pointer pointer = canvas.getPointer();

        if (keys.menuRight || keys.fire || pointer.fire)
        {
            canvas.midlet.destroy();
        }
    }

    /**
     * Method which handles key and pointer input for the login screen.
     */
    private void handleInput(Graphics g)
    {
        Keys keys = canvas.getKeys();
        Pointer pointer = canvas.getPointer();

        // Up and down move one row per frame, clamped to 0..3, where 3 is the bottom menu; left
        // and right are clamped to 0..1 and only matter on row 3.
        if (keys.up)
        {
            selectedY--;
        }
        if (keys.down)
        {
            selectedY++;
        }
        if (selectedY < 0)
        {
            selectedY = 0;
        }
        if (selectedY > 3)
        {
            selectedY = 3;
        }

        if (keys.left)
        {
            selectedX--;
        }
        if (keys.right)
        {
            selectedX++;
        }
        if (selectedX < 0)
        {
            selectedX = 0;
        }
        if (selectedX > 1)
        {
            selectedX = 1;
        }

        if (keys.fire || pointer.fire)
        {
            // A press while an error shows only dismisses it; the selection is not acted on.
            if (failed)
            {
               failed = false;
            }
            else
            {
                // When both pointer coordinates are -1, the keyboard selection is used as it is;
                // otherwise the tap position picks the row before acting.
                if (pointer.x != -1 || pointer.y != -1)
                {
                    int fontHeight = smallBoldFont.getHeight();
                    final int startY = 65;
                    final int labelHeight = 3 * fontHeight/2;

                    // A tap in the bottom strip picks the menu row, and the half of the screen
                    // picks Login or Exit. Above the strip the row bounds are strict, so a tap
                    // exactly on a row edge (y 94 with fontHeight 14) or outside the three rows
                    // keeps the previous selection.
                    if (pointer.y > canvas.height - 3*fontHeight/2 + 4)
                    {
                        selectedY = 3;
                        if (pointer.x > canvas.width/2)
                        {
                            selectedX = 1;
                        }
                        else
                        {
                            selectedX = 0;
                        }
                    }
                    else
                    {
                        if (pointer.y > (startY + 8) &&
                            pointer.y < (startY + 8 + labelHeight))
                        {
                            selectedY = 0;
                        }
                        else if (pointer.y > (startY + 8 + labelHeight) &&
                            pointer.y < (startY + 8 + labelHeight + labelHeight))
                        {
                            selectedY = 1;
                        }
                        else if (pointer.y > (startY + 8 + labelHeight + labelHeight) &&
                            pointer.y < (startY + 8 + labelHeight + labelHeight + labelHeight))
                        {
                            selectedY = 2;
                        }
                    }
                }
                // The action for the chosen row runs right away, so one tap both selects and
                // activates.
                handlePressed(g);
            }
        }

        // Soft keys act regardless of the selected row.
        if (keys.menuLeft)
        {
            handleLeftMenu(g);
        }
        else if (keys.menuRight)
        {
            canvas.midlet.destroy();
        }
    }

    /**
     * Shared by the left soft key and the left menu cell: dismiss an error if one shows, otherwise
     * start logging in.
     */
    private void handleLeftMenu(Graphics g)
    {
        if (failed)
        {
            failed = false;
        }
        else
        {
            login(g);
        }
    }

    /**
     * Method which is called when an option is pressed on the screen.
     */
    private void handlePressed(Graphics g)
    {
        //Go to the appropriate screen.
        switch (selectedY)
        {
            // Row 0 opens the username text box seeded with the shown name, and row 1 opens the
            // password box. Row 2 only flips the on-screen checkbox; its value is saved when the
            // login succeeds.
            case 0:
                canvas.setUserNameDisplayable(screenUserName);
            break;
            case 1:
                canvas.setPasswordDisplayable();
            break;
            case 2:
                screenAutoLogin = !screenAutoLogin;
            break;
            case 3:
                if (selectedX == 0)
                {
                    handleLeftMenu(g);
                }
                else
                {
                    canvas.midlet.destroy();
                }
            break;
        }
    }

    /**
     * The first call sets loginInProgress. Until the midlet reports securityChecked, it only draws
     * a notice and raises requestSecurityCheck, and draw calls back in each frame. Once checked,
     * the flag is dropped, connecting is set so draw shows the animation, and a LoginThread is
     * started with this screen.
     */
    private void login(Graphics g)
    {
        loginInProgress = true;
        if (!canvas.midlet.securityChecked)
        {
            g.setFont(smallBoldFont);
            Theme.drawConfirmationCentered(canvas, g, "Connecting..", null);
            canvas.midlet.requestSecurityCheck = true;
        }
        else
        {
            connecting = true;
            loginInProgress = false;
            LoginThread loginThread = new LoginThread(canvas, this);
            loginThread.start();
        }
    }

    /**
     * This method is called from the canvas when the screen is entered.
     */
    public void init(Graphics g)
    {
        // Connection flags and the selection are reset every time the screen is entered.
        g.setColor(255,255,255);
        g.fillRect(0, 0, canvas.width, canvas.height);

        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        connecting = false;
        connected = false;
        failed = false;

        selectedY = 0;
        selectedX = 0;

        // On first entry, the games list screen is built ahead of time and stored account details
        // are loaded. When returning from the games list, autoLogin is cleared so the screen does
        // not log straight back in.
        if (!backFromGamesList)
        {
            try
            {
                //Create the games list screen now
                canvas.gamesListScreen = new GamesListScreen(canvas);

                //Load in login details
                StoreData data = canvas.midlet.store.loadAccountInfo();

                if (data.valid)
                {
                    screenUserName = data.userName;
                    // The box shows a mask while the real password goes into the text box, which
                    // is what gotoGamesListScreen saves.
                    screenPassword = "******";
                    screenAutoLogin = data.autoLogin;

                    //Set these values for the TextBox screen as well,
                    //so if the user presses login it remains the same
                    canvas.midlet.textBox.textUserName.setString(data.userName);
                    canvas.midlet.textBox.textPassword.setString(data.password);

                    autoLogin = data.autoLogin;
                }
            }
            catch (IOException e)
            {
                // An exception is only printed; the rest of the block is skipped, so later steps
                // such as loading details may not happen.
                System.out.println("Could not create games list screen " + e);
            }
        }
        else
        {
            autoLogin = false;
        }
    }

    /**
     * This method saves the account details, and then passes to the games list screen.
     */
    private void gotoGamesListScreen()
    {
        // Saves the text box contents rather than the screen fields, since the password field may
        // hold only the mask.
        StoreData data = new StoreData();
        data.userName = canvas.midlet.textBox.textUserName.getString();
        data.password = canvas.midlet.textBox.textPassword.getString();
        data.autoLogin = screenAutoLogin;
        canvas.midlet.store.saveAccountInfo(data);

        canvas.setScreen(canvas.gamesListScreen);
    }
}
