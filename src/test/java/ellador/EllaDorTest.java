/*
 * Drives EllaDor through MicroEmulator the way a player would, and checks the results by reading
 * the MIDlet's public fields by reflection. openPhone launches the emulator once for the whole
 * class. startMidlet then gives each test a fresh MainForm in the field form. The helpers press
 * keys and fire commands on the current displayable, then read the board, cursor, status and flags
 * back from form.sudoku.board. Any helper that replaces the current form, and any test that does
 * so, must store the new displayable in form, because every later read goes through that field.
 */
package ellador;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * The game played as a player plays it: EllaDor started by MicroEmulator, keys and commands sent
 * through the phone's display, and the MIDlet's own objects read back. The MIDlet's classes come
 * from the emulator's class loader, so their public fields are read by reflection.
 */
public class EllaDorTest {

    /**
     * Boards are given row by row as 81 digits, with 0 for an empty square. Row 4 of EASY is
     * 000608002, so the start cursor at (4,3) sits on a given 6 and the square to its right is
     * empty.
     */
    static final String EASY = "000802003040013080000040000085000690000608002090025000002500900700300500000200301";
    static final String EASY_SOLVED = "179852463546713289823946715285137694437698152691425837362571948714389526958264371";
    static final String HARD = "009100040040306700073040000000004005010000003490605000000900000038000100020000806";
    static final String HARD_SOLVED = "659127348842356719173849652386214975215798463497635281761983524538462197924571836";
    /**
     * These are the labels an ordinary game shows. assertCommands sorts them before comparing, so
     * their order here does not matter.
     */
    static final String[] USUAL_COMMANDS = {"Load another", "Reduce", "Solve", "Reset", "Learn", "Exit"};
    /**
     * These are the key codes passed to keyPressed for the arrow keys; the cursor tests show the
     * MIDlet moving the cursor on them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * These are the values of MainForm.status that the tests expect in each state.
     */
    static final int GAMING = 1, HINTING = 2, HINT_REMAINING = 3, SOLVED = 4, LEARNING = 5;

    static Common emulator;
    static Class<?> midletClass;
    DisplayAccess display;
    Object form;

    @BeforeClass
    public static void openPhone() throws Exception {
        // The emulator is launched with the MIDlet's class name, and it starts the MIDlet as part
        // of launch.
        Main.main(new String[] {"ellador.EllaDor"});
        // The emulator instance is taken from a static field that MIDletBridge does not expose, so
        // setAccessible is needed before get(null) can read it.
        Field f = MIDletBridge.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(null);
        // The class is taken from the running MIDlet rather than named in code, so it is the one
        // loaded by the emulator's class loader.
        midletClass = MIDletBridge.getCurrentMIDlet().getClass();
    }

    /** Each test gets a new EllaDor, started by the emulator as its launcher starts one. */
    @Before
    public void startMidlet() {
        // Restarting from the same class and access object replaces the MIDlet, so no board state
        // carries over from the previous test.
        emulator.startMidlet(midletClass, MIDletBridge.getMIDletAccess());
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        form = display.getCurrent();
        assertEquals("ellador.MainForm", form.getClass().getName());
    }

    static Object field(Object o, String name) throws Exception {
        // getField finds public fields only, inherited ones included; a non-public field makes
        // this throw NoSuchFieldException.
        return o.getClass().getField(name).get(o);
    }

    int number(Object o, String name) throws Exception {
        // Going through Number lets this read a byte, short or int field alike.
        return ((Number) field(o, name)).intValue();
    }

    Object square(int i, int j) throws Exception {
        // The element type of board belongs to the emulator's loader, so the array is read as
        // Object[][], which array covariance allows for any array of references.
        return ((Object[][]) field(field(form, "sudoku"), "board"))[i][j];
    }

    int value(int i, int j) throws Exception {
        return number(square(i, j), "value");
    }

    boolean flag(int i, int j, String name) throws Exception {
        return ((Boolean) field(square(i, j), name)).booleanValue();
    }

    String board() throws Exception {
        StringBuilder b = new StringBuilder();
        // Squares are read in row-major order, index i giving row i/9 and column i%9, the same
        // layout as EASY. This assumes each value is a single digit.
        for (int i = 0; i < 81; i++) b.append(value(i / 9, i % 9));
        return b.toString();
    }

    void assertCursor(int i, int j) throws Exception {
        Object cursor = field(form, "cursor");
        assertEquals(i + "," + j, number(cursor, "i") + "," + number(cursor, "j"));
    }

    void press(int... keys) {
        for (int key : keys) {
            // Each key gets both press and release, because some behaviour is tied to the release,
            // such as the star and pound hints ending.
            display.keyPressed(key);
            display.keyReleased(key);
        }
    }

    void pressDigit(int digit) {
        // MIDP numbers KEY_NUM0 to KEY_NUM9 consecutively, so adding the digit picks its key.
        press(Canvas.KEY_NUM0 + digit);
    }

    Vector<?> shownCommands() throws Exception {
        // getCommands is not part of the public Displayable API, so it is looked up as a declared
        // method and opened by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(display.getCurrent());
    }

    void command(String label) throws Exception {
        // Only the first command with a matching label fires; the test fails if the current screen
        // shows none.
        for (Object c : shownCommands()) {
            if (((Command) c).getLabel().equals(label)) {
                display.commandAction((Command) c);
                return;
            }
        }
        fail("no command " + label);
    }

    void assertCommands(String... labels) throws Exception {
        List<String> shown = new ArrayList<String>();
        for (Object c : shownCommands()) shown.add(((Command) c).getLabel());
        // Both lists are sorted before comparing, so order is ignored but duplicate labels and
        // extra commands still fail the check.
        Collections.sort(shown);
        List<String> expected = new ArrayList<String>(Arrays.asList(labels));
        Collections.sort(expected);
        assertEquals(expected, shown);
    }

    void choosePuzzle(int index) throws Exception {
        command("Load another");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) display.getCurrent();
        // Selecting and then firing SELECT_COMMAND mirrors a user picking an entry from an
        // implicit List.
        list.setSelectedIndex(index, true);
        display.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND);
        // Choosing a puzzle shows a new form, so the field is moved to it.
        form = display.getCurrent();
    }

    @Test
    public void startShowsTheFirstListedPuzzle() throws Exception {
        assertEquals(EASY, board());
        // Each given, and only a given, is read-only.
        for (int i = 0; i < 81; i++) assertEquals(value(i / 9, i % 9) > 0, flag(i / 9, i % 9, "readonly"));
        assertCursor(4, 3);
        assertEquals(GAMING, number(form, "status"));
        assertCommands(USUAL_COMMANDS);
    }

    @Test
    public void arrowsMoveTheCursorWithinTheBoard() throws Exception {
        press(UP);
        assertCursor(3, 3);
        press(LEFT);
        assertCursor(3, 2);
        press(DOWN);
        assertCursor(4, 2);
        press(RIGHT);
        assertCursor(4, 3);
        // The cursor stops at column 0 after three presses, so the fourth LEFT and the extra UP
        // and DOWN presses below check that it clamps at the edge rather than wrapping.
        press(LEFT, LEFT, LEFT, LEFT);
        assertCursor(4, 0);
        press(UP, UP, UP, UP, UP);
        assertCursor(0, 0);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertCursor(8, 0);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertCursor(8, 8);
    }

    @Test
    public void digitsAreStoredAndCheckedAgainstRowColumnAndBox() throws Exception {
        // The cursor is on the given 6, so the digit is ignored and the 6 stays.
        pressDigit(5);
        assertEquals(6, value(4, 3));
        press(RIGHT);
        pressDigit(3);
        assertEquals(3, value(4, 4));
        assertFalse(flag(4, 4, "ilegal"));
        // Each digit below goes into the empty square (4,4). 8 clashes with the 8 at (4,5) in the
        // same row, 1 with the 1 at (1,4) in the column, and 5 with the 5 at (5,5) in the centre
        // box. Pressing 0 empties the square.
        pressDigit(8);
        assertEquals(8, value(4, 4));
        assertTrue(flag(4, 4, "ilegal"));
        pressDigit(1);
        assertTrue("1 is in the column", flag(4, 4, "ilegal"));
        pressDigit(5);
        assertTrue("5 is in the box", flag(4, 4, "ilegal"));
        pressDigit(0);
        assertEquals(0, value(4, 4));
    }

    @Test
    public void starHeldHintsTheCursorSquare() throws Exception {
        display.keyPressed(Canvas.KEY_STAR);
        assertEquals(HINTING, number(form, "status"));
        display.keyReleased(Canvas.KEY_STAR);
        assertEquals(GAMING, number(form, "status"));
    }

    @Test
    public void poundHeldCountsEverySquaresCandidates() throws Exception {
        display.keyPressed(Canvas.KEY_POUND);
        assertEquals(HINT_REMAINING, number(form, "status"));
        // Square (4,4) loses 6, 8 and 2 to its row, 1 and 4 to its column, and 5 to its box,
        // leaving 3, 7 and 9. A given such as (4,3) has none. Square (0,0) loses 8, 2, 3, 7 and 4,
        // leaving 4 candidates.
        assertEquals(3, number(square(4, 4), "remaining"));
        assertEquals(0, number(square(4, 3), "remaining"));
        assertEquals(4, number(square(0, 0), "remaining"));
        display.keyReleased(Canvas.KEY_POUND);
        assertEquals(GAMING, number(form, "status"));
    }

    @Test
    public void lastCorrectDigitSolvesAndSolvedStartsAgain() throws Exception {
        press(RIGHT);
        // Reduce fills the whole easy board, as reduceFinishesTheEasyPuzzle shows. Clearing (4,4)
        // then leaves exactly one square to play, and entering its solution digit, 9, solves the
        // game.
        command("Reduce");
        pressDigit(0);
        assertEquals(GAMING, number(form, "status"));
        pressDigit(EASY_SOLVED.charAt(40) - '0');
        assertEquals(SOLVED, number(form, "status"));
        assertCommands("Exit", "Solved!");
        Object solved = form;
        command("Solved!");
        form = display.getCurrent();
        // Solved! starts the first listed puzzle again on a new form rather than resetting the old
        // one.
        assertNotSame(solved, form);
        assertEquals(EASY, board());
        assertCommands(USUAL_COMMANDS);
    }

    @Test
    public void loadAnotherListsThePuzzlesAndCancelKeepsTheBoard() throws Exception {
        press(RIGHT);
        pressDigit(3);
        command("Load another");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) display.getCurrent();
        assertEquals(2, list.size());
        assertEquals("easy", list.getString(0));
        assertEquals("hard", list.getString(1));
        // Cancel returns to the same form with the typed 3 still at (4,4).
        command("Cancel");
        assertSame(form, display.getCurrent());
        assertEquals(3, value(4, 4));
        choosePuzzle(1);
        assertEquals("hard", field(form, "sudokuName"));
        assertEquals(HARD, board());
    }

    @Test
    public void reduceFinishesTheEasyPuzzle() throws Exception {
        command("Reduce");
        assertEquals(EASY_SOLVED, board());
    }

    @Test
    public void solveFindsTheHardSolutionAndReportsAClash() throws Exception {
        press(RIGHT);
        // An 8 typed at (4,4) clashes with the 8 in its row, so Solve cannot complete the board
        // and reports so in an Alert.
        pressDigit(8);
        command("Solve");
        assertTrue(((Alert) display.getCurrent()).getString().startsWith("Solution not found or too complex!"));
        display.commandAction(Alert.DISMISS_COMMAND);
        assertSame(form, display.getCurrent());
        choosePuzzle(1);
        command("Reduce");
        // Reduce alone does not finish the hard puzzle, so the full solution below comes from
        // Solve.
        assertFalse(HARD_SOLVED.equals(board()));
        command("Solve");
        assertTrue(((Alert) display.getCurrent()).getString().startsWith("Solution found!"));
        assertEquals(HARD_SOLVED, board());
    }

    @Test
    public void resetKeepsOnlyTheGivens() throws Exception {
        press(RIGHT);
        pressDigit(3);
        command("Reset");
        // Reset shows a different displayable, so form has to follow it.
        form = display.getCurrent();
        assertEquals(EASY, board());
        assertEquals(GAMING, number(form, "status"));
    }

    @Test
    public void learnedDigitsBecomeGivens() throws Exception {
        command("Learn");
        assertEquals(LEARNING, number(form, "status"));
        assertCommands("Exit", "Finished");
        // In learning mode, digits go into empty squares as new givens, and pressing 0 on the
        // given at (4,3) leaves it unchanged, as the later check shows.
        pressDigit(0);
        press(RIGHT);
        pressDigit(3);
        assertTrue(flag(4, 4, "readonly"));
        command("Finished");
        assertEquals(GAMING, number(form, "status"));
        assertCommands(USUAL_COMMANDS);
        command("Reset");
        form = display.getCurrent();
        // Reset keeps the learned 3 as a read-only given and leaves the square cleared during
        // learning empty.
        assertEquals(3, value(4, 4));
        assertTrue(flag(4, 4, "readonly"));
        assertEquals(0, value(4, 3));
        assertFalse(flag(4, 3, "readonly"));
    }

    @Test
    public void resumeKeepsTheGameInPlay() throws Exception {
        press(RIGHT);
        pressDigit(3);
        // Pausing and then starting again must keep the same form and board rather than building a
        // new game.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(form, display.getCurrent());
        assertEquals(3, value(4, 4));
        assertEquals(GAMING, number(form, "status"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        command("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // After Exit, the emulator no longer runs any EllaDor instance.
        assertFalse(midletClass.isInstance(MIDletBridge.getCurrentMIDlet()));
    }
}
