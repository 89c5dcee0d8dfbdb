/*
 * Holds the pressed state of seven game and menu keys; copy returns a separate object with all
 * seven flags duplicated, and reset sets every flag back to false.
 */
package com.dorvolio.input;

public class Keys {

    public boolean up;
    public boolean down;
    public boolean right;
    public boolean left;
    public boolean fire;
    public boolean menuLeft;
    public boolean menuRight;

    public Keys copy() {
        Keys k = new Keys();
        k.up = up;
        k.down = down;
        k.right = right;
        k.left = left;
        k.fire = fire;
        k.menuRight = menuRight;
        k.menuLeft = menuLeft;
        return k;
    }

    public void reset() {
        up = false;
        down = false;
        right = false;
        left = false;
        fire = false;
        menuRight = false;
        menuLeft = false;
    }
}
