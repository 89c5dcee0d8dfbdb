/*
 * Shows a conversation and an entry box, fetching and sending through a MessageThread that is
 * handed this screen. setMessages wraps each raw message, whose first character marks the sender,
 * into lines that fit the width and stores them newest first. draw lays those lines out from the
 * bottom of the box upward, offset by startLine. Each draw call also handles input, unless a fetch
 * or send is under way, in which case a progress popup shows instead. Selection covers two scroll
 * arrows, the entry box and an Enter/Back menu; init resets everything and starts a fetch.
 */
package com.dorvolio.screens;

import com.dorvolio.ChesscomCanvas;
import com.dorvolio.input.Keys;
import com.dorvolio.internet.MessageThread;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is responsible for displaying the message screen.
 */
public class MessageScreen implements IScreen
{

    private ChesscomCanvas canvas;

    /**
     * Header icon drawn beside the "Messages" title, and the icon for the error popup.
     */
    private Image messageicon;
    private Image errorMark;

    // Information for this screen.
    public String chessId;
    public String timeStamp;
    public String opponentName;
    public String myName;

    private Font smallBoldFont;
    private Font smallFont;

    /**
     * selectedY rows: 0 up arrow, 1 down arrow, 2 entry box, 3 bottom menu. selectedX picks Enter
     * (0) or Back (1) on row 3.
     */
    private int selectedX = 0;
    private int selectedY = 0;

    /**
     * Gates Enter: while it is false, Enter is greyed and neither the soft key nor the menu cell
     * submits.
     */
    public boolean messageReady = false;
    /**
     * Set by draw when there are more lines than fit; it enables the arrows and the arrow rows in
     * handleInput.
     */
    private boolean scroll = false;
    public String message;

    /**
     * Wrapped lines, with index 0 the newest and drawn at the bottom; startLine is how many of the
     * newest lines are skipped.
     */
    public String lines[];
    public int startLine = 0;

    /**
     * While either flag is set, input is ignored and a progress popup shows; the popup label
     * depends on which flag is set.
     */
    public boolean gettingMessages = false;
    public boolean sendingMessage = false;

    public String errorMessage;
    public boolean failed = false;

    /**
     * MARGIN insets the boxes and BORDER insets the text inside them; wrap and truncation widths
     * are canvas.width minus 2 * BORDER.
     */
    private final static int BORDER = 8;
    private final static int MARGIN = 5;

    /**
     * MessageScreen constructor.
     * @param canvas The parent canvas.
     */
    public MessageScreen(ChesscomCanvas canvas) throws IOException
    {
        this.canvas = canvas;

        messageicon = Image.createImage("/res/messageicon.png");
        errorMark = Image.createImage("/res/errormark.png");
    }

    /**
     * Method which draws the message screen.
     * @param g The graphics context.
     */
    public void draw(Graphics g, long time)
    {
        g.setColor(255,255,255);
        g.fillRect(0, 0, canvas.width, canvas.height);

        // Input is skipped during a fetch or send, so key presses in that time are dropped.
        if (!gettingMessages && !sendingMessage)
        {
            handleInput();
        }

        final int fontHeight = smallBoldFont.getHeight();
        final int labelHeight = 3 * fontHeight/2;

        //Draw the top fader
        Theme.drawFader(canvas, g, 0, labelHeight - 4);

        //icon and string
        int width = smallBoldFont.stringWidth("Messages") + 20;
        g.drawImage(messageicon, canvas.width/2 - width/2, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0,0,0);
        g.setFont(smallBoldFont);
        g.drawString("Messages", canvas.width/2 - width/2 + 18, 2,
                Graphics.TOP | Graphics.LEFT);

        // Box height is what remains after the header, arrow and entry strips. With height 320 and
        // fontHeight 14, labelHeight is 21 and messageHeight is 320 - 26 - 30 - 31 - 18 = 215,
        // with the box starting at y 35.
        final int messageHeight = canvas.height - (labelHeight + 5) - (labelHeight + 9) -
                (labelHeight + 10) - 18;

        g.drawRect(MARGIN, labelHeight + 5 + 9, canvas.width - 10, messageHeight);

        if (lines != null && lines.length > 0)
        {
            final int messageAreaY =
                    labelHeight + 5 + 9 + messageHeight - fontHeight - 2;
            final int maxLines = messageHeight / fontHeight;

            // startLine is clamped so the window never runs past the oldest line: 20 lines with 15
            // visible allow startLine up to 5. When all lines fit, scrolling turns off and the
            // offset resets.
            if (maxLines < lines.length)
            {
                scroll = true;
                if (maxLines + startLine > lines.length)
                {
                    startLine = lines.length - maxLines;
                }
            }
            else
            {
                scroll = false;
                startLine = 0;
            }

            for (int i = 0; i < maxLines; i++)
            {
                if (i < lines.length)
                {
                    String line = lines[i + startLine];
                    if (line != null)
                    {
                        g.setFont(smallBoldFont);

                        int boldWidth = 0;
                        int y = messageAreaY - i * fontHeight;

                        String opponent = opponentName + ": ";
                        String me = myName + ": ";

                        // A line longer than a "name: " prefix that starts with it gets the prefix
                        // in bold, grey for the opponent and blue for this user, with the rest
                        // drawn plain after it; continuation lines carry no prefix.
                        if (line.length() > opponent.length() &&
                                opponent.equals(line.substring(0, opponent.length())))
                        {
                            boldWidth = smallBoldFont.stringWidth(opponent);
                            g.setColor(132, 132, 132);
                            g.drawString(opponent, BORDER, y,
                                Graphics.TOP | Graphics.LEFT);

                            line = line.substring(opponent.length());
                        }
                        else if (line.length() > me.length() &&
                                me.equals(line.substring(0, me.length())))
                        {
                            boldWidth = smallBoldFont.stringWidth(me);
                            g.setColor(0, 51, 129);
                            g.drawString(me, BORDER, y,
                                Graphics.TOP | Graphics.LEFT);

                            line = line.substring(me.length());
                        }

                        g.setColor(0,0,0);
                        g.setFont(smallFont);
                        g.drawString(line, BORDER + boldWidth, y,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setColor(205, 205, 185);
        if (selectedY == 0)
        {
            // Small bars under the arrows mark rows 0 and 1; row 2 shades the whole entry strip.
            g.fillRect(canvas.width / 2 - 7, labelHeight + 4, 14, 8);
        }
        else if (selectedY == 1)
        {
            g.fillRect(canvas.width / 2 - 7, labelHeight + 5 + 9 + messageHeight + 2, 14, 8);
        }
        else if (selectedY == 2)
        {
            g.fillRect(2, labelHeight + 5 + 9 + 9 + messageHeight + 3,
                canvas.width - 4, fontHeight + 6);
        }

        if (scroll)
        {
            g.setColor(0,0,0);

            //up arrow
            g.drawLine(canvas.width / 2, labelHeight + 5,
                canvas.width / 2 - 6, labelHeight + 5 + 6);
            g.drawLine(canvas.width / 2, labelHeight + 5,
                canvas.width / 2 + 6, labelHeight + 5 + 6);
            g.drawLine(canvas.width / 2 - 6, labelHeight + 5 + 6,
                canvas.width / 2 + 6, labelHeight + 5 + 6);

            //down arrow
            g.drawLine(canvas.width / 2, labelHeight + 5 + 9 + messageHeight + 9,
                canvas.width / 2 - 6, labelHeight + 5 + 9 + messageHeight + 3);
            g.drawLine(canvas.width / 2, labelHeight + 5 + 9 + messageHeight + 9,
                canvas.width / 2 + 6, labelHeight + 5 + 9 + messageHeight + 3);
            g.drawLine(canvas.width / 2 - 6, labelHeight + 5 + 9 + messageHeight + 3,
                canvas.width / 2 + 6, labelHeight + 5 + 9 + messageHeight + 3);
        }

        g.setColor(0,0,0);
        g.drawRect(MARGIN, labelHeight + 5 + 18 + messageHeight + 5, canvas.width - 10, fontHeight);
        if (message != null)
        {
            // Overlong text is cut 4 characters at a time until it fits, with cut kept at least 1,
            // and then shown with "..." appended; for a 40-character message the tries are 36, 32
            // and so on.
            if (smallFont.stringWidth(message) > canvas.width - BORDER*2)
            {
                int cut = message.length() - 4;
                String sub = message.substring(0, cut);
                while (smallFont.stringWidth(sub) > canvas.width - BORDER*2)
                {
                    cut -= 4;
                    if (cut <= 0)
                    {
                        cut = 1;
                        break;
                    }
                    sub = message.substring(0, cut);
                }

                g.drawString(message.substring(0, cut) + "...", BORDER, labelHeight + 5 + 18 +
                        messageHeight + 5, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawString(message, BORDER, labelHeight + 5 + 18 + messageHeight + 5,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        //Draw the progress popup
        if (gettingMessages || sendingMessage)
        {
            // Same dot animation as the login screen: time / 500 % 3 adds one to three dots,
            // positioned on the two-dot width.
            String string = "Getting Messages";
            if (!gettingMessages)
            {
                string = "Sending Message";
            }
            g.setFont(smallBoldFont);

            int width2 = smallBoldFont.stringWidth(string + "..");
            if (time / 500 % 3 == 0)
            {
                Theme.drawConfirmation(canvas, g, string + ".", canvas.width/2 - width2/2, null);
            }
            else if (time / 500 % 3 == 1)
            {
                Theme.drawConfirmation(canvas, g, string + "..", canvas.width/2 - width2/2, null);
            }
            else if (time / 500 % 3 == 2)
            {
                Theme.drawConfirmation(canvas, g, string + "...", canvas.width/2 - width2/2, null);
            }
        }

        if (failed)
        {
            Theme.drawErrorCentered(canvas, g, errorMessage, errorMark);
        }

        //Faders, text
        Theme.drawFader(canvas, g, canvas.height -
                3*fontHeight/2 + 4, 3*fontHeight/2 - 4);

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
        // With an error, the left label reads Cancel and Back is hidden, matching handleRightMenu,
        // which does nothing while failed.
        if (failed)
        {
            g.drawString("Cancel", 5, canvas.height - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            if (!messageReady)
            {
                g.setColor(170, 170, 170);
            }
            g.drawString("Enter", 5, canvas.height - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0, 0, 0);
            g.drawString("Back", canvas.width - 5, canvas.height - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Wraps one raw message into display lines. The first character is a sender flag that is not
     * shown, and the first line is prefixed with "name: ", whose bold width is taken from that
     * line's room.
     */
    private String[] getLines(String text)
    {
        int fontWidth = smallFont.stringWidth(text.substring(1));

        String name = getName(text);
        String bold = name + ": ";

        int width = smallBoldFont.stringWidth(bold) + fontWidth;

        // This estimates the line count from the total width. For example, a width of 500 with 224
        // usable gives 500 / 224 + 1 = 3. Lines break between characters and so fall short of the
        // full width: the loop adds a line while text is left.
        int numLines = width / (canvas.width - BORDER*2);
        numLines++;

        String[] lines = new String[numLines];

        int start = 0;
        int end = 1;

        for (int i = 0; i < numLines; i++)
        {
            int boldWidth = 0;
            if (i == 0)
            {
                boldWidth = smallBoldFont.stringWidth(bold);
            }

            // end grows until the slice from start reaches the usable width or passes the end of
            // the text; the character that crossed the limit is left for the next line by cutting
            // at end - 1.
            while (smallFont.stringWidth(text.substring(start, end)) <
                    (canvas.width - BORDER*2 - boldWidth))
            {
                end++;
                if (end > text.length())
                {
                    break;
                }
            }
            if (i == 0)
            {
                lines[0] = name + ": " + text.substring(1, end - 1);
            }
            else
            {
                lines[i] = text.substring(start, end - 1);
            }

            // When the estimate runs short, the array grows by one and numLines rises, so the loop
            // runs another pass; a planned 3 lines with text left after the third becomes 4.
            start = end - 1;
            if ((i == numLines - 1) && (start < text.length()))
            {
                String[] more = new String[++numLines];
                System.arraycopy(lines, 0, more, 0, i + 1);
                lines = more;
            }
        }

        return lines;
    }

    /**
     * A first character "0" marks this user's message; anything else is the opponent's.
     */
    private String getName(String line)
    {
        String name = null;
        if ("0".equals(line.substring(0,1)))
        {
            name = myName;
        }
        else
        {
            name = opponentName;
        }
        return name;
    }

    private void handleInput()
    {
        // Only one direction is taken per frame. Without scrolling, up jumps to the entry box and
        // down jumps to the menu, skipping the arrow rows; with scrolling, each press moves one
        // row, clamped to 0..3.
        Keys keys = canvas.getKeys();

        if (keys.up)
        {
            if (scroll)
            {
                selectedY--;
                if (selectedY < 0)
                {
                    selectedY = 0;
                }
            }
            else
            {
                selectedY = 2;
            }
        }
        else if (keys.down)
        {
            if (scroll)
            {
                selectedY++;
                if (selectedY > 3)
                {
                    selectedY = 3;
                }
            }
            else
            {
                selectedY = 3;
            }
            // With no message ready, moving down lands on Back, since Enter would do nothing; left
            // reaches Enter only when a message is ready.
            if (!messageReady)
            {
                selectedX = 1;
            }
        }
        else if (keys.left)
        {
            if (selectedY == 3 && messageReady)
            {
                selectedX = 0;
            }
        }
        else if (keys.right)
        {
            selectedX = 1;
        }

        // Fire while an error shows dismisses it and clears its text; otherwise it activates the
        // selected row.
        if (keys.fire)
        {
            if (failed)
            {
               failed = false;
               errorMessage = null;
            }
            else
            {
                handlePressed();
            }
        }

        if (keys.menuLeft)
        {
            handleLeftMenu();
        }
        else if (keys.menuRight)
        {
            handleRightMenu();
        }
    }

    /**
     * Back leaves for the board screen, but not while an error shows.
     */
    private void handleRightMenu()
    {
        if (!failed)
        {
            gotoBoardScreen();
        }
    }

    /**
     * Dismisses an error if one shows; otherwise it submits, but only when a message is ready.
     */
    private void handleLeftMenu()
    {
        if (failed)
        {
            failed = false;
            errorMessage = null;
        }
        else if (messageReady)
        {
            submit();
        }
    }

    /**
     * sendingMessage is set before the thread starts, so from the next frame draw labels the popup
     * "Sending Message" and blocks input; init starts the same thread type to fetch.
     */
    private void submit()
    {
        sendingMessage = true;
        getMessages();
    }

    private void getMessages()
    {
        MessageThread messageThread = new MessageThread(canvas, this);
        messageThread.start();
    }

    /**
     * Wraps each message twice, once to count lines and once to fill, writing from the last slot
     * backward. With two messages of 2 and 1 lines, message 0 fills slots 2 and 1 and message 1
     * fills slot 0, so the last message is drawn at the bottom and each first line sits above its
     * continuation. A null argument leaves the old lines.
     */
    public void setMessages(String[] strings)
    {
        if (strings != null)
        {
            int numlines = 0;
            for (int i = 0; i < strings.length; i++)
            {
                numlines = numlines + getLines(strings[i]).length;
            }

            lines = new String[numlines];
            int pos = numlines - 1;
            for (int i = 0; i < strings.length; i++)
            {
                String[] tempLines = getLines(strings[i]);
                for (int j = 0; j < tempLines.length; j++)
                {
                    lines[pos] = tempLines[j];
                    pos--;
                }
            }
        }
    }

    private void handlePressed()
    {
        if (selectedY == 3)
        {
            if (selectedX == 0)
            {
                handleLeftMenu();
            }
            else
            {
                handleRightMenu();
            }
        }
        else if (selectedY == 0)
        {
            // The up arrow raises startLine to show older lines; draw clamps the top end, and the
            // down arrow clamps at 0 here.
            startLine++;
        }
        else if (selectedY == 1)
        {
            startLine--;
            if (startLine < 0)
            {
                startLine = 0;
            }
        }
        else
        {
            // Row 2 opens the message text box seeded with the current text.
            canvas.setMessageDisplayable(message);
        }
    }

    private void gotoBoardScreen()
    {
        canvas.setScreen(canvas.boardScreen);
    }

    /**
     * This method is called from the canvas when the screen is entered.
     */
    public void init(Graphics g)
    {
        // Resets all state each time the screen is entered and then starts a fetch. The fonts are
        // first assigned here, so init must run before draw; the selection starts on the entry
        // box.
        g.setColor(255,255,255);
        g.fillRect(0, 0, canvas.width, canvas.height);

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        selectedX = 0;
        selectedY = 2;

        messageReady = false;
        message = null;

        lines = null;
        scroll = false;

        gettingMessages = false;
        sendingMessage = false;

        errorMessage = null;
        failed = false;

        // gettingMessages is set again after the reset, so the fetch shows its popup and input
        // stays blocked until the flag is cleared.
        gettingMessages = true;
        getMessages();
    }
}
