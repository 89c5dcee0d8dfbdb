/*
 * Pointer position and fire flag; -1 in x and y marks no position, which reset restores.
 */
package com.dorvolio.input;

public class Pointer {

    public int x = -1;
    public int y = -1;
    public boolean fire;

    public Pointer copy() {
        Pointer p = new Pointer();
        p.x = x;
        p.y = y;
        p.fire = fire;
        return p;
    }

    public void reset() {
        x = -1;
        y = -1;
        fire = false;
    }
}
