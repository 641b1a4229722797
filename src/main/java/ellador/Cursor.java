/*
 * Holds the cursor's row i and column j on the 9x9 board; a zero move or one that leaves rows and
 * columns 0 to 8 is ignored, otherwise both the old and new squares are marked dirty so the next
 * paint redraws them.
 */
package ellador;

public class Cursor {

    public MainForm owner;
    public byte i;
    public byte j;

    public Cursor(MainForm owner, byte i, byte j) {
        this.owner = owner;
        this.i = i;
        this.j = j;
    }

    public void move(int dI, int dJ){
        if ((dI == 0 && dJ ==0) || (i + dI < 0) || (i + dI > 8) || (j + dJ < 0) || (j + dJ > 8)) return;
        owner.sudoku.board[i][j].dirty = true;
        i += dI;
        j += dJ;
        owner.sudoku.board[i][j].dirty = true;
    }

}
