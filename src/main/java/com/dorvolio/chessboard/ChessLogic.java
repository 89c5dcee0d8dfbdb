/*
 * Decides whether a piece may move to a square on an 8×8 board held in ChessGame, where uppercase
 * types are white and lowercase black, and myMove true means the player's side, whose pawns move
 * toward lower y. validateMove sends the move to a per-type validator with checkOnly false. It
 * then places the piece on the target for a moment and asks validateCheck whether the mover's king
 * is attacked. validateCheck reuses the same validators with checkOnly true, turning them into
 * attack tests that ignore target ownership and flip pawn direction. Validation changes the game:
 * accepted captures call game.removePiece, and accepted castling moves the rook and fills the
 * game's castling fields before the check test runs.
 */
package com.dorvolio.chessboard;

public class ChessLogic {

    /**
     * Checks the move's shape for the piece type, then whether the mover's king would be attacked.
     * Squares off the board and unknown types give false. myMove is true for a move of the player's
     * own side, which plays up the board.
     */
    public static boolean validateMove(ChessGame game, Piece piece, int x, int y, boolean myMove) {
        boolean valid = false;
        // Off-board targets reach no validator, so valid stays false and no capture or castling
        // side effect happens.
        if (x >= 0 && x <= 7 && y >= 0 && y <= 7) {
            switch (piece.type) {
                case 'p':
                case 'P':
                    valid = validatePawnMove(game,piece,x,y,false,myMove);
                    break;
                case 'r':
                case 'R':
                    valid = validateRookMove(game,piece,x,y,false,myMove);
                    break;
                case 'k':
                case 'K':
                    valid = validateKingMove(game,piece,x,y,false,myMove);
                    break;
                case 'b':
                case 'B':
                    valid = validateBishopMove(game,piece,x,y,false,myMove);
                    break;
                case 'n':
                case 'N':
                    valid = validateKnightMove(game,piece,x,y,false,myMove);
                    break;
                case 'q':
                case 'Q':
                    valid = validateQueenMove(game,piece,x,y,false,myMove);
                    break;
            }
            // BC and AC print the result before and after the king-safety test.
            System.out.println("BC" + valid);
            if (valid) {
                // The piece stands on the target so validateCheck sees the position after the
                // move; any capture was already made through game.removePiece. Its coordinates are
                // restored afterwards, so the piece itself is left where it was.
                int fromX = piece.x;
                int fromY = piece.y;
                piece.x = x;
                piece.y = y;
                valid = validateCheck(game, fromX, fromY,myMove);
                piece.x = fromX;
                piece.y = fromY;
            }
            System.out.println("AC" + valid);
        }
        return valid;
    }

    /**
     * Accepts moves along one file or rank whose squares strictly between start and target are
     * empty. With checkOnly it answers true once the path is clear, whatever stands on the target;
     * otherwise validateTarget decides and may capture. A zero move, or one changing both x and y,
     * gives false.
     */
    private static boolean validateRookMove(ChessGame game, Piece piece, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = false;
        if (x == piece.x) { //Vertical
            if (y > piece.y) { //Move up
                boolean noBarriers = true;
                // Example: a rook at y=2 moving to y=6 checks y=3, 4 and 5; the target square is
                // left to validateTarget.
                for (int i=piece.y+1;i<y;i++) {
                    if (game.getPieceIdAt(x,i) != -1) {
                        noBarriers = false;
                        break;
                    }
                }
                if (noBarriers) {
                    if (checkOnly) {
                        return true;
                    }
                    valid = validateTarget(game,x,y,myMove);
                }
            } else if(y < piece.y) { //Move Down
                boolean noBarriers = true;
                for (int i=piece.y-1;i>y;i--) {
                    if (game.getPieceIdAt(x,i) != -1) {
                        noBarriers = false;
                        break;
                    }
                }
                if (noBarriers) {
                    if (checkOnly) {
                        return true;
                    }
                    valid = validateTarget(game,x,y,myMove);
                }
            }
        } else if (y == piece.y) { //Horizontal
            if (x > piece.x) { //Move right
                boolean noBarriers = true;
                for (int i=piece.x+1;i<x;i++) {
                    if (game.getPieceIdAt(i,y) != -1) {
                        noBarriers = false;
                        break;
                    }
                }
                if (noBarriers) {
                    if (checkOnly) {
                        return true;
                    }
                    valid = validateTarget(game,x,y,myMove);
                }
            } else if(x < piece.x) { //Move left
                boolean noBarriers = true;
                for (int i=piece.x-1;i>x;i--) {
                    if (game.getPieceIdAt(i,y) != -1) {
                        noBarriers = false;
                        break;
                    }
                }
                if (noBarriers) {
                    if (checkOnly) {
                        return true;
                    }
                    valid = validateTarget(game,x,y,myMove);
                }
            }
        }
        return  valid;
    }

    /**
     * Needs equal |dx| and |dy|; each of the four branches walks the diagonal squares strictly
     * between start and target. A zero move passes the diagonal test but enters no branch, so it
     * gives false.
     */
    private static boolean validateBishopMove(ChessGame game, Piece piece, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = false;
        if (Math.abs(x - piece.x) == Math.abs(y - piece.y)) {
            if (x > piece.x) { // Right
                if (y > piece.y) { //Up
                    boolean noBarriers = true;
                    // Example: from (2,2) to (5,5) checks (3,3) and (4,4); only j bounds the loop
                    // because i moves in step with it.
                    for (int i = piece.x + 1, j = piece.y + 1; j < y; i++, j++) {
                        if (game.getPieceIdAt(i, j) != -1) {
                            noBarriers = false;
                            break;
                        }
                    }
                    if (noBarriers) {
                        if (checkOnly) {
                            return true;
                        }
                        valid = validateTarget(game, x, y,myMove);
                    }
                } else if (y < piece.y) { //Down
                    boolean noBarriers = true;
                    for (int i = piece.x + 1, j = piece.y - 1; j > y; i++, j--) {
                        if (game.getPieceIdAt(i, j) != -1) {
                            noBarriers = false;
                            break;
                        }
                    }
                    if (noBarriers) {
                        if (checkOnly) {
                            return true;
                        }
                        valid = validateTarget(game, x, y,myMove);
                    }
                }
            } else if (x < piece.x) { //Left
                if (y > piece.y) { //Up
                    boolean noBarriers = true;
                    for (int i = piece.x - 1, j = piece.y + 1; j < y; i--, j++) {
                        if (game.getPieceIdAt(i, j) != -1) {
                            noBarriers = false;
                            break;
                        }
                    }
                    if (noBarriers) {
                        if (checkOnly) {
                            return true;
                        }
                        valid = validateTarget(game, x, y,myMove);
                    }
                } else if (y < piece.y) { //Down
                    boolean noBarriers = true;
                    for (int i = piece.x - 1, j = piece.y - 1; j > y; i--, j--) {
                        if (game.getPieceIdAt(i, j) != -1) {
                            noBarriers = false;
                            break;
                        }
                    }
                    if (noBarriers) {
                        if (checkOnly) {
                            return true;
                        }
                        valid = validateTarget(game, x, y,myMove);
                    }
                }
            }
        }
        return  valid;
    }

    /**
     * Accepts the eight L-shaped offsets and never looks at squares in between; checkOnly skips
     * the target test.
     */
    private static boolean validateKnightMove(ChessGame game, Piece piece, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = false;
        if (((Math.abs(x - piece.x) == 1) && (Math.abs(y - piece.y) == 2))
                || ((Math.abs(x - piece.x) == 2) && (Math.abs(y - piece.y) == 1))) {
            if (checkOnly) {
                valid = true;
            } else {
                valid = validateTarget(game, x, y,myMove);
            }
        }
        return valid;
    }

    private static boolean validateQueenMove(ChessGame game, Piece queen, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = false;
        // Moves changing both coordinates must be exact diagonals, else false; any move keeping x
        // or y goes to the rook check, which itself rejects the zero move.
        if (x != queen.x && y != queen.y) { //Diagonal
            if (Math.abs(x - queen.x) == Math.abs(y - queen.y)) {
                valid = validateBishopMove(game, queen, x, y, checkOnly,myMove);
            }
        } else { //Horizontal & Vertical
            valid = validateRookMove(game, queen, x, y, checkOnly,myMove);
        }
        return valid;
    }

    /**
     * Three cases: in chess960, a king on row 0 or 7 moving onto a rook of its own side in the
     * same row is castling; otherwise any one-square step; otherwise, outside chess960, a two-file
     * move along row 0 or 7 is castling.
     */
    private static boolean validateKingMove(ChessGame game, Piece piece, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = false;

        int targetId = game.getPieceIdAt(x,y);

        // Java binds ^ tighter than &&, so the ownership term is myMove ^ !pieceIdBelongToPlayer,
        // which is true when the rook belongs to the player on the player's move and to the
        // opponent otherwise.
        if (game.chess960 && targetId != -1 && game.pieces[targetId].isRook() && myMove ^ !game.pieceIdBelongToPlayer(targetId) && (piece.y == 7 || piece.y == 0)
                && Math.abs(y - piece.y) == 0) {

            valid = validate960Castling(game,piece,targetId,x,y,checkOnly,myMove);
        } else {
            // The >= 0 tests always hold, so this accepts any step of at most one square in each
            // direction.
            if (Math.abs(x - piece.x) >= 0 && Math.abs(x - piece.x) <= 1 && Math.abs(y - piece.y) >= 0 && Math.abs(y - piece.y) <= 1) {
                if (checkOnly) {
                    valid = true;
                } else {
                    valid = validateTarget(game, x, y,myMove);
                }
            }
            else if (!game.chess960 && Math.abs(x - piece.x) == 2 && y == piece.y && (piece.y == 7 || piece.y == 0)) { //Castling
                String castlingType = "H";
                int rookCol = 0;
                int rookNewCol = 0;
                int dir = 0;
                if (x < piece.x) {
                    // Uppercase rights are used when myMove ^ playAsWhite is false, that is, when
                    // white moves. When the mover's home row is 0 the board is seen mirrored, so
                    // moving left is king side there and queen side on row 7.
                    castlingType = myMove ^ game.playAsWhite ? piece.y == 0?"q":"k":piece.y == 0?"K":"Q";
                    rookCol = 0;
                    // Rook destinations depend only on playAsWhite, as the whole board is mirrored
                    // when playing black: 3 or 5 against 2 or 4.
                    rookNewCol = game.playAsWhite ? 3:2;
                    dir = -1;
                } else if (x > piece.x) {
                    castlingType = myMove ^ game.playAsWhite ? piece.y == 0?"k":"q":piece.y == 0?"Q":"K";
                    rookCol = 7;
                    rookNewCol = game.playAsWhite ? 5:4;
                    dir = 1;
                }
                if (game.castlingAllowed(castlingType)) {
                    boolean pass = true;
                    // Checks every square between the king and the corner, with both corners left
                    // out. Example: a king at 4 moving right checks 5 and 6, and moving left
                    // checks 3, 2 and 1.
                    for (int i = piece.x+dir; i > 0 && i < 7; i+=dir) {
                        if (game.getPieceIdAt(i,piece.y) != -1) {
                             pass = false;
                             break;
                        }
                    }
                    if (pass) {
                        valid = true;
                        // The rook's x changes here, before validateCheck runs, and the recorded
                        // castling fields are what validateCheck reads to test the squares the
                        // king crosses.
                        int rookId = game.getPieceIdAt(rookCol, piece.y);
                        game.pieces[rookId].x = rookNewCol;

                        game.rookCastlingX = rookCol;
                        game.kingCastlingX = piece.x;
                        game.kingCastlingXE = x;
                        game.rookCastlingId = rookId;
                        game.kingCastlingId = game.getPieceIdAt(piece.x, piece.y);
                    }
                }
            }
        }

        return valid;
    }

    /**
     * The castling side comes from which side of the king the rook stands on. Destination columns
     * follow the same mirroring as standard castling: king to 2 or 6 when playing white, to 1 or 5
     * otherwise.
     */
    private static boolean validate960Castling(ChessGame game, Piece piece, int pieceId, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = true;
        System.out.println("960 Castling...");

        Piece rook = game.pieces[pieceId];
        String castlingType = "Z";
        int rookNewCol = 0;
        int kingNewCol = 0;
        if (rook.x < piece.x) {
            castlingType = myMove ^ game.playAsWhite ? piece.y == 0?"q":"k":piece.y == 0?"K":"Q";
            rookNewCol = game.playAsWhite ? 3:2;
            kingNewCol = game.playAsWhite ? 2:1;
        } else {
            castlingType = myMove ^ game.playAsWhite ? piece.y == 0?"k":"q":piece.y == 0?"Q":"K";
            rookNewCol = game.playAsWhite ? 5:4;
            kingNewCol = game.playAsWhite ? 6:5;
        }
        String rookFile = game.getLetterX(rook.x);

        // When the rook is on neither an a nor an h file, the right is named by the rook's file
        // letter instead: uppercase when the computed type was K or Q (white moving), lowercase
        // otherwise.
        if (!"a".equals(rookFile) && !"A".equals(rookFile) && !"h".equals(rookFile) && !"H".equals(rookFile)) {
            if (!"K".equals(castlingType) && !"Q".equals(castlingType)) {
                castlingType = rookFile.toLowerCase();
            } else {
                castlingType = rookFile.toUpperCase();
            }
        }

        // If castlingAllowed refuses, valid turns false without any square scan.
        if (game.castlingAllowed(castlingType)) {
            int kingId = game.getPieceIdAt(piece.x,piece.y);

            // Every square from the rook to its destination, and then from the king to its
            // destination, both inclusive, must be empty or hold only the castling king or rook.
            // Example playing white: king at 5 and rook at 7 give a rook span of 5..7 and a king
            // span of 5..6.
            int min = Math.min(rook.x,rookNewCol);
            int max = Math.max(rook.x,rookNewCol);
            for (int i=min;i<=max;i++) {
                int cp = game.getPieceIdAt(i,rook.y);
                if (cp != -1 && cp != pieceId && cp != kingId) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                min = Math.min(piece.x, kingNewCol);
                max = Math.max(piece.x, kingNewCol);
                for (int i=min;i<=max;i++) {
                    int cp = game.getPieceIdAt(i,rook.y);
                    if (cp != -1 && cp != pieceId && cp != kingId) {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                // The rook's original x is saved before the rook is moved to its destination
                // during validation.
                game.rookCastlingX = game.pieces[pieceId].x;
                game.pieces[pieceId].x = rookNewCol;
                game.kingCastlingX = piece.x;
                game.kingCastlingXE = kingNewCol;

                game.rookCastlingId = pieceId;
                game.kingCastlingId = kingId;
            }
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * Returns false if any enemy piece reaches the king's square under checkOnly rules. When
     * castling fields are set, it also returns false if any square from kingCastlingX to
     * kingCastlingXE inclusive on the king's row is reachable. It relies on validateMove having
     * already placed the moving piece on its target.
     */
    private static boolean validateCheck(ChessGame game, int fromX, int fromY, boolean myMove) {
        boolean valid = true;

        // getKing must find a king, since king.x and king.y are read below without a null test.
        Piece king = getKing(game, myMove);
        // Attackers are white exactly when getKing looks for the lowercase king. Example:
        // playAsWhite and myMove both true give black attackers and king 'K'.
        boolean whiteAttackers = game.playAsWhite ^ myMove;
        for (int i=0;i<game.pieces.length;i++) {
            Piece piece = game.pieces[i];
            if (piece != null && ((!whiteAttackers && Character.isLowerCase(piece.type)) || (whiteAttackers && Character.isUpperCase(piece.type)))) {
                if (validateCheckMove(game, piece, king.x, king.y,myMove)) {
                    valid = false;
                    break;
                }

                // rookCastlingId != -1 marks a castling set up by validateKingMove or
                // validate960Castling.
                if (game.rookCastlingId != -1) {
                    boolean check = false;
                    if (game.kingCastlingX > game.kingCastlingXE) {
                        for (int x=game.kingCastlingX;x>=game.kingCastlingXE;x--) {
                            check = check || validateCheckMove(game,piece,x,king.y,myMove);
                        }
                    } else {
                        for (int x=game.kingCastlingX;x<=game.kingCastlingXE;x++) {
                            check = check || validateCheckMove(game,piece,x,king.y,myMove);
                        }
                    }
                    if (check) {
                        valid = false;
                        break;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Looks for lowercase 'k' when playAsWhite differs from myMove, uppercase otherwise. The
     * first match in pieces wins.
     */
    private static Piece getKing(ChessGame game,boolean myMove) {
        Piece piece = null;
        for (int i=0;i<game.pieces.length;i++) {
            Piece candidate = game.pieces[i];
            int type = game.playAsWhite ^ myMove ? 'k':'K';
            if (candidate != null && candidate.type == type) {
                piece = candidate;
                break;
            }
        }
        return piece;
    }

    /**
     * The same per-type choice as validateMove, but with checkOnly true, so it answers whether the
     * piece attacks the square whatever stands on it.
     */
    private static boolean validateCheckMove(ChessGame game, Piece piece, int x, int y,boolean myMove) {
        boolean valid = false;
        switch (piece.type) {
            case 'p':
            case 'P':
                valid = validatePawnMove(game,piece,x,y,true,myMove);
                break;
            case 'r':
            case 'R':
                valid = validateRookMove(game,piece,x,y,true,myMove);
                break;
            case 'k':
            case 'K':
                valid = validateKingMove(game, piece, x, y, true,myMove);
                break;
            case 'b':
            case 'B':
                valid = validateBishopMove(game,piece,x,y,true,myMove);
                break;
            case 'n':
            case 'N':
                valid = validateKnightMove(game, piece, x, y, true,myMove);
                break;
            case 'q':
            case 'Q':
                valid = validateQueenMove(game, piece, x, y, true,myMove);
                break;
        }
        return valid;
    }

    private static boolean validatePawnMove(ChessGame game, Piece piece, int x, int y, boolean checkOnly, boolean myMove) {
        boolean valid = false;
        int dir = -1;
        // The direction flips with checkOnly. A real move goes -1 (up the board) on the player's
        // move and +1 otherwise. Check mode scans the opposing pawns, so on the player's move it
        // uses +1.
        if (!(checkOnly ^ myMove)) {
            dir = 1;
        }
        if (x == piece.x) { //Straight
            if (y == piece.y + dir) { //1 Step
                if (game.getPieceIdAt(x, y) == -1) {
                    valid = true;
                }
            } else if (y == piece.y + (2*dir)) { //Two steps
                // The two-step start row is 6 for the player's pawns and 1 for the other side's.
                // Example: a player pawn moving from y=6 to y=4 needs y=4 and the middle square
                // y=5 (y - dir) empty.
                int pawnLine = myMove ? 6:1;
                if (piece.y == pawnLine && game.getPieceIdAt(x, y) == -1
                        && game.getPieceIdAt(x, y - dir) == -1) {
                    valid = true;
                }
            }
        } else if (Math.abs(x - piece.x) == 1 && y == piece.y + dir) { // Attack moves
            // In check mode any forward diagonal counts as an attack, even onto an empty square.
            if (checkOnly) {
                valid = true;
            } else {
                int cp = game.getPieceIdAt(x, y);
                if (cp != -1) {
                    // A capture needs a piece of the side not moving, and it is removed here at
                    // once.
                    if (!(myMove ^ (!game.pieceIdBelongToPlayer(cp)))) {
                        valid = true;
                        game.removePiece(cp);
                    }
                } else {
                   // enPassant must hold at least one character, or substring throws. Its first
                   // character names the file. The captured pawn stands on the capturing pawn's
                   // start row: 3 when the player's pawn lands on row 2, and 4 when the other side's
                   // lands on row 5.
                   int enPassantX = game.getX(game.enPassant.substring(0,1));
                   // A -1 from getX leaves a diagonal move onto an empty square invalid.
                   if (enPassantX != -1 && x == enPassantX) { //Enpassant
                       if ((myMove && y == 2) || (!myMove && y == 5)) {
                           cp = 3;
                           if (!myMove) {
                               cp = 4;
                           }
                           game.removePiece(game.getPieceIdAt(x, cp));
                           valid = true;
                       }
                   }
                }
            }
        }
        return valid;
    }

    /**
     * Empty targets pass. An occupied target passes only if it holds the side not moving, and that
     * piece is removed at once, before any check test.
     */
    private static boolean validateTarget(ChessGame game, int x, int y,boolean myMove) {
        boolean valid = false;
        int cp = game.getPieceIdAt(x, y);
        if (cp != -1) {
            if (!(myMove ^ (!game.pieceIdBelongToPlayer(cp)))) {
                valid = true;
                game.removePiece(cp);
            }
        } else {
            valid = true;
        }
        return valid;
    }

}
