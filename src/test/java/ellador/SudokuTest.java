/*
 * Tests Sudoku directly: parsing board text, finding the candidates for a square, deciding when a
 * board is solved, and writing the givens back as a template. The boards come from EllaDorTest's
 * strings, or from rows of digits joined by the rows helper.
 */
package ellador;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules that the game rests on, in Sudoku itself. */
public class SudokuTest {

    static Sudoku rows(String... rows) {
        // Rows are joined with newlines, the same layout as the text that
        // boardTextMaySetOffItsRowsAndBoxesWithLines builds.
        return Sudoku.fromString(String.join("\n", rows), null);
    }

    @Test
    public void boardTextMaySetOffItsRowsAndBoxesWithLines() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 81; i += 9) {
            String row = EllaDorTest.EASY.substring(i, i + 9);
            text.append(row, 0, 3).append('|').append(row, 3, 6).append('|').append(row, 6, 9).append('\n');
            // A separator line follows rows 2 and 5, so the text is split into three bands of
            // three rows.
            if (i == 18 || i == 45) text.append("---+---+---\n");
        }
        Sudoku s = Sudoku.fromString(text.toString(), null);
        assertEquals(1, s.board[8][8].value);
        assertTrue(s.board[8][8].readonly);
        // Square (8,8) is the last digit of EASY, a 1, and unnamed.Board must read the same text
        // the same way.
        assertEquals(1, unnamed.Board.fromString(text.toString(), null).grid[8][8].value);
    }

    @Test
    public void candidatesLeaveOutTheRowColumnAndBox() {
        Sudoku s = rows("000000001", "000000000", "003000000", "000000000", "000000000",
                "000004000", "000000000", "000000000", "200000000");
        Vector<?> values = s.getAvailableValues((byte) 0, (byte) 0);
        // The row's 1, the column's 2 at (8,0) and the box's 3 at (2,2) are removed. The 4 at
        // (5,5) shares nothing with (0,0), so it stays.
        assertEquals("[4, 5, 6, 7, 8, 9]", values.toString());
        assertTrue(s.getAvailableValues((byte) 0, (byte) 8).isEmpty());
    }

    @Test
    public void gameSolvedNeedsEverySquareFilledAndEveryBoxComplete() {
        String solved = EllaDorTest.EASY_SOLVED;
        assertTrue(Sudoku.fromString(solved, null).gameSolved());
        assertFalse(Sudoku.fromString("0" + solved.substring(1), null).gameSolved());
        // Each row is the one above shifted left by one, so rows and columns are complete while
        // the top-left box repeats digits, for example 2 and 3.
        Sudoku latin = rows("123456789", "234567891", "345678912", "456789123", "567891234",
                "678912345", "789123456", "891234567", "912345678");
        assertFalse("rows and columns hold 1 to 9, boxes repeat", latin.gameSolved());
    }

    @Test
    public void templateKeepsOnlyTheGivens() {
        Sudoku s = Sudoku.fromString(EllaDorTest.EASY, null);
        s.board[4][4].value = 3;
        StringBuilder givens = new StringBuilder();
        // The template is one line per row, with a space for each empty square, and the 3 set at
        // (4,4) is left out because it is not read-only.
        for (int i = 0; i < 81; i += 9) givens.append(EllaDorTest.EASY.substring(i, i + 9).replace('0', ' ')).append('\n');
        assertEquals(givens.toString(), s.getTemplate());
    }
}
