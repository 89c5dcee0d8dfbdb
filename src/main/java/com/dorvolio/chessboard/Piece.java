/*
 * Holds one piece's type letter and board coordinates; the predicates accept either case of the
 * letter, and copy builds a new Piece with the same three fields.
 */
package com.dorvolio.chessboard;

public class Piece {

    public char type;
    public int x;
    public int y;

    public Piece(char type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public boolean isPawn() {
        return type == 'p' || type == 'P';
    }

    public boolean isRook() {
        return type == 'r' || type == 'R';
    }

    public boolean isKing() {
        return type == 'k' || type == 'K';
    }

    public Piece copy() {
        return new Piece(type,x,y);
    }
}
