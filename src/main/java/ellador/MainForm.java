/*
 * Draws the 9x9 puzzle on a canvas and drives play from key presses and menu commands. status
 * selects the mode: in gaming and learning mode digit keys write into the Square under the Cursor
 * and arrow codes move it, while star and pound show hint overlays only while held. Redrawing is
 * incremental: each Square's dirty flag marks it for repaint, and allDirty counts pending passes
 * that redraw the whole board. Commands hand control back to EllaDor to reset or load a puzzle,
 * open a Selector, or run the Sudoku solver and report its result in an alert.
 */
package ellador;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainForm  extends Canvas implements CommandListener {

    /**
     * Instance constants initialised with literals, so they can serve as case labels in the switch
     * statements below.
     */
    public final int STATUS_GAMING = 1;
    public final int STATUS_HINTING = 2;
    public final int STATUS_HINT_REMAINING = 3;
    public final int STATUS_SOLVED = 4;
    public final int STATUS_LEARNING = 5;
    public EllaDor owner;
    public Vector sudokuList;
    public String sudokuName;
    public Sudoku sudoku;
    public Cursor cursor;
    /**
     * While positive, the paint methods redraw the background and every square instead of only
     * dirty squares; paint passes count it down and event handlers raise it, some straight to 5 so
     * several later passes stay full.
     */
    public int allDirty;
    /**
     * Stays 0 only until the constructor sets gaming mode; paint's default branch covers that
     * value.
     */
    public int status = 0;

    private Command comExit = new Command("Exit", Command.EXIT, 100);
    private Command comSolved = new Command("Solved!", Command.OK, 1);
    private Command comSelect = new Command("Load another", Command.SCREEN, 1);
    private Command comReduce = new Command("Reduce", Command.SCREEN, 2);
    private Command comSolve = new Command("Solve", Command.SCREEN, 3);
    private Command comRestart = new Command("Reset", Command.SCREEN, 4);
    private Command comLearn = new Command("Learn", Command.SCREEN, 5);
    private Command comLearnFinished = new Command("Finished", Command.SCREEN, 5);

    private Font font;
    private int squareWidth;
    private int squareHeight;
    private int xOffset;
    private int yOffset;
    
    public MainForm(EllaDor owner, Vector sudokuList, String sudokuName, String template) {
        super();

        this.owner = owner;
        this.sudokuList = sudokuList;
        // With no name the first listed puzzle is used; Vector.firstElement throws
        // NoSuchElementException if the list is empty.
        if (sudokuName == null) sudokuName = (String)sudokuList.firstElement();
        this.sudokuName = sudokuName;
        if (template == null)
            sudoku = Sudoku.fromResource("/" + this.sudokuName + ".txt", this);
        else
            sudoku = Sudoku.fromString(template, this);

        // The cursor starts on row 4, column 3.
        this.cursor = new Cursor(this, (byte)4, (byte)3);
        
        // Forces the first paint to draw the grid and every square.
        allDirty++;
        status = STATUS_GAMING;

        this.addCommand(comExit);

        this.addCommand(comSelect);
        this.addCommand(comReduce);
        this.addCommand(comSolve);
        this.addCommand(comRestart);
        this.addCommand(comLearn);
            
        this.setCommandListener(this);

        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Integer division leaves any remainder as spare pixels at the right and bottom, e.g. a
        // 176-pixel width gives 19-pixel squares and 5 spare pixels.
        this.squareWidth = this.getWidth()/9;
        this.squareHeight = this.getHeight()/9;
        // Characters are drawn anchored at TOP | HCENTER, so xOffset is the square's horizontal
        // centre and yOffset centres the font's baseline height vertically.
        this.xOffset = this.squareWidth / 2;
        // Example: a 20-pixel square with baseline position 12 gives (20 - 12) / 2 + 1 = 5 pixels
        // below the square's top.
        this.yOffset = (this.squareHeight - this.font.getBaselinePosition()) / 2 + 1;
    }
    
    /**
     * Clears the canvas, draws the 81 light grey cell outlines, then the nine black box outlines
     * last so they lie on top of the grey lines.
     */
    private void paintBoardBackground(Graphics g) {
        int squareWidth = this.getWidth()/9;
        int squareHeight = this.getHeight()/9;

        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
            
        g.setColor(0xe6e6e6);
        for(int i=0; i<9; i++) {
            for(int j=0; j<9; j++) {
                g.drawRect(j*squareWidth, i*squareHeight, squareWidth, squareHeight);
            }
        }

        g.setColor(0x000000);                
        for(int i=0; i<3; i++) {
            for(int j=0; j<3; j++) {
                g.drawRect(3*j*squareWidth, 3*i*squareHeight, 3*squareWidth, 3*squareHeight);
            }
        }
    }

    private void paintBoardValues(Graphics g) {
        g.setFont(font);
        for(int i=0; i<9; i++) {
            for(int j=0; j<9; j++) {
                Square s = sudoku.board[i][j];
                // Only squares marked dirty are repainted unless a full pass is pending.
                if (s.dirty || allDirty > 0) {
                    if (i == cursor.i && j == cursor.j)
                        g.setColor(0x32ff32);
                    else if (status == STATUS_HINT_REMAINING)
                        g.setColor(256*s.remaining/9, 0, 0);
                    else
                        g.setColor(0xffffff);
                    // The fill is inset one pixel so the grid lines drawn by paintBoardBackground
                    // survive.
                    g.fillRect(j*squareWidth + 1, i*squareHeight + 1, squareWidth - 1, squareHeight - 1);

                    // black read only, red illegal, blue user entered
                    if (s.value > 0) {
                        if (s.readonly)
                            g.setColor(0x000000);
                        else if (s.ilegal)
                            g.setColor(0xff0000);
                        else if (i == cursor.i && j == cursor.j)
                            g.setColor(0x0000ff);
                        else
                            g.setColor(0x0000ff);
                        g.drawChar((char)('0'+sudoku.board[i][j].value), j*squareWidth + this.xOffset, i*squareHeight + this.yOffset, Graphics.TOP | Graphics.HCENTER);
                    }

                    // Cleared after drawing so the next incremental pass skips this square.
                    s.dirty = false;
                }
            }
        }
        if (allDirty > 0) allDirty--;        
    }

    /**
     * Shows a 30-pixel box listing the values getAvailableValues allows at the cursor; it goes at
     * the bottom for cursor rows 0 to 4 and at the top otherwise, in the half opposite the cursor
     * row.
     */
    private void paintHint(Graphics g) {
        int boxHeight = 30;
        int yBox;

        if (cursor.i < 5)
            yBox = this.getHeight() - boxHeight;
        else
            yBox = 0;

        g.setColor(0xffff80);
        g.fillRoundRect(0, yBox, this.getWidth() - 1, boxHeight - 1, 20, 20);

        g.setColor(0xff8000);
        g.drawRoundRect(0, yBox, this.getWidth() - 2, boxHeight - 2, 20, 20);

        StringBuffer availables = new StringBuffer();
        boolean firstIteration = true;
        // Values are joined by single spaces, e.g. "2 5 9".
        for(Enumeration e = sudoku.getAvailableValues(cursor.i, cursor.j).elements(); e.hasMoreElements();) {
            if (!firstIteration)
                availables.append(' ');
            else
                firstIteration = false;
            availables.append(e.nextElement());
        }
        g.setColor(0xff8000);
        g.drawString(availables.toString(), this.getWidth()/2, yBox + boxHeight/2,
                Graphics.HCENTER | Graphics.BASELINE);
        if (allDirty > 0) allDirty--;
    }

    /**
     * Shades each square by its remaining count, set by computeRemainingValues before this mode is
     * entered: 1 strong red, 2 and 3 paler red, more than 3 white; the count is written in white
     * on red squares, dark grey otherwise, and not at all when it is 0.
     */
    private void paintHintRemaining(Graphics g) {
        g.setFont(font);
        for(int i=0; i<9; i++) {
            for(int j=0; j<9; j++) {
                Square s = sudoku.board[i][j];
                if (s.dirty || allDirty > 0) {
                   if (s.remaining == 1)
                       g.setColor(0xff0000);
                   else if (s.remaining == 2)
                       g.setColor(0xff4040);
                   else if (s.remaining == 3)
                       g.setColor(0xff8080);
                   else
                       g.setColor(0xffffff);
                   g.fillRect(j*squareWidth + 1, i*squareHeight + 1, squareWidth - 1, squareHeight - 1);

                   if (s.remaining > 3) g.setColor(0x404040);
                   else g.setColor(0xffffff);
                   if (s.remaining > 0) g.drawChar((char)('0'+sudoku.board[i][j].remaining), j*squareWidth + this.xOffset, i*squareHeight + this.yOffset, Graphics.TOP | Graphics.HCENTER);
                    
                   s.dirty = false;
                }
            }
        }
        if (allDirty > 0) allDirty--;
    }

    protected void paint(Graphics g) {
        // Painting is skipped while another displayable, such as an alert or the Selector, is
        // current.
        if (Display.getDisplay(owner).getCurrent() != this) return;
        switch (status) {
            case STATUS_GAMING:
            case STATUS_SOLVED:
            case STATUS_LEARNING:
                // The background only needs redrawing on full passes; otherwise paintBoardValues
                // touches just the dirty squares.
                if (allDirty > 0) paintBoardBackground(g);
                paintBoardValues(g);
                if (allDirty > 0 && this.isShown()) allDirty--;
                break;
            case STATUS_HINTING:
                // Hint overlays draw only on full passes, which the key handlers trigger by
                // raising allDirty before repainting.
                if (allDirty > 0) paintHint(g);
                if (allDirty > 0 && this.isShown()) allDirty--;
                break;
            case STATUS_HINT_REMAINING:
                if (allDirty > 0) paintHintRemaining(g);
                if (allDirty > 0 && this.isShown()) allDirty--;
                break;
            default:
                paintBoardBackground(g);
                paintBoardValues(g);
                break;
        }
    }

    /**
     * Coming back into view, e.g. after an alert or the Selector closes, triggers a full redraw.
     */
    public void showNotify() {
         super.showNotify();
         notifyRepaint();
    }

    public void putNumber(int n) {
        Square s = sudoku.board[cursor.i][cursor.j];
        // A missing square is created as an empty editable one before being written.
        if (s == null) {
            s = new Square((byte)0, false);
            sudoku.board[cursor.i][cursor.j] = s;
        }
        switch (status) {
         	case STATUS_GAMING:
                if (s.readonly) return;
                // The value is cleared first, so the availability check runs with the cell empty
                // rather than holding its old digit.
                s.value = 0;
                boolean legalValue = false;
                Enumeration e = sudoku.getAvailableValues(cursor.i, cursor.j).elements();
                while (e.hasMoreElements()) legalValue |= ((Integer)e.nextElement()).intValue() == n;
                // The digit is stored even when it is not among the available values; it is then
                // flagged ilegal and drawn in red.
                s.value = (byte)n;
                s.dirty = true;
                s.ilegal = !legalValue;
                break;
            case STATUS_LEARNING:
                // Learning mode enters givens: a digit makes the square read-only and 0 clears it
                // back to editable, with no legality check.
                s.value = (byte)n;
                s.readonly = n != 0;
                s.dirty = true;
                s.ilegal = false;
                break;
        }
    }
    
    protected synchronized void keyPressed(int keyCode)  {
        // Raw codes -1 to -4 move the cursor up, down, left and right; i is the row, so -1 and -2
        // change i.
        if (status == STATUS_GAMING || status == STATUS_LEARNING ) {
            switch (keyCode) {
                case KEY_NUM0:
                    putNumber(0);
                    break;
                case KEY_NUM1:
                    putNumber(1);
                    break;
                case KEY_NUM2:
                    putNumber(2);
                    break;
                case KEY_NUM3:
                    putNumber(3);
                    break;
                case KEY_NUM4:
                    putNumber(4);
                    break;
                case KEY_NUM5:
                    putNumber(5);
                    break;
                case KEY_NUM6:
                    putNumber(6);
                    break;
                case KEY_NUM7:
                    putNumber(7);
                    break;
                case KEY_NUM8:
                    putNumber(8);
                    break;
                case KEY_NUM9:
                    putNumber(9);
                    break;
                case -1:
                    cursor.move(-1, 0);
                    break;
                case -2:
                    cursor.move(1, 0);
                    break;
                case -3:
                    cursor.move(0, -1);
                    break;
                case -4:
                    cursor.move(0, 1);
                    break;
            }
        }

        if (status == STATUS_GAMING) {
            switch (keyCode) {
            	// Either hint lasts only while the key is held, because keyReleased returns to
            	// STATUS_GAMING.
            	case KEY_STAR:
                    allDirty++;
                    status = STATUS_HINTING;
                    break;
                case KEY_POUND:
                    allDirty++;
                    status = STATUS_HINT_REMAINING;
                    sudoku.computeRemainingValues();
                    break;
            }
            // Checked after every key in gaming mode; once solved, the menu shrinks to Exit and
            // Solved!, and board input stops because digits are accepted only in gaming and
            // learning modes.
            if (sudoku.gameSolved()) {
                allDirty++;
                this.removeCommand(comSelect);
                this.removeCommand(comReduce);
                this.removeCommand(comSolve);
                this.removeCommand(comRestart);
                this.removeCommand(comLearn);
                this.addCommand(comSolved);
                status = STATUS_SOLVED;
            }


        }
        // serviceRepaints blocks until the pending paint has run, so the board is updated before
        // the handler returns.
        this.repaint(0, 0, this.getWidth(), this.getHeight());
        this.serviceRepaints();
	}
	
	/**
	 * Releasing any key ends a hint mode and raises allDirty so the full board is redrawn over the
	 * overlay.
	 */
	protected synchronized void keyReleased(int keyCode)  {
        switch (status) {
            case STATUS_HINTING:
            case STATUS_HINT_REMAINING:
                status = STATUS_GAMING;
                notifyRepaint();
                break;
        }
	}
    
    public void commandAction(Command c, Displayable d) {
        if (c == comExit) {
            owner.exit();
        } else if (c == comSolved) {
            owner.playAgain(this.sudokuName);
        } else if (c == comSelect) {
            // Five full passes are queued so the board is redrawn completely once the canvas is
            // shown again.
            Display.getDisplay(owner).setCurrent(new Selector(this, sudokuList));
            allDirty = 5;
        } else if (c == comReduce) {
            sudoku.reduce();
            notifyRepaint();
        } else if (c == comSolve) {
            try {
                if (sudoku.solve()) {
                    // numPaste and numCopy are counters kept by Sudoku, reported as they stand
                    // after solve returns.
                    Alert a = new Alert("Solve", "Solution found! (Tested " + sudoku.numPaste + " of " + sudoku.numCopy + ")", null, AlertType.INFO);
                    a.setTimeout(Alert.FOREVER);
                    Display.getDisplay(owner).setCurrent(a);
                } else {
                    Alert a = new Alert("Solve", "Solution not found or too complex! (Tested " + sudoku.numPaste + " of " + sudoku.numCopy + ")", null, AlertType.INFO);
                    a.setTimeout(Alert.FOREVER);
                    Display.getDisplay(owner).setCurrent(a);
                }
            } catch (OutOfMemoryError e) {
                Alert a = new Alert("Solve", "Sudoku too complex to find a solution! (Tested " + sudoku.numPaste + " of " + sudoku.numCopy + ")", null, AlertType.WARNING);
                a.setTimeout(Alert.FOREVER);
                Display.getDisplay(owner).setCurrent(a);
            }

            allDirty = 5;
        } else if (c == comRestart) {
            // playAgain finds this form current, so it rebuilds the board from getTemplate
            // whenever that returns a template.
            owner.playAgain(this.sudokuName);
        } else if (c == comLearn) {
            // Learning mode leaves only Exit and Finished in the menu; Finished restores the game
            // commands and returns to gaming mode.
            this.removeCommand(comSelect);
            this.removeCommand(comReduce);
            this.removeCommand(comSolve);
            this.removeCommand(comRestart);
            this.removeCommand(comLearn);
            this.addCommand(comLearnFinished);
            status = STATUS_LEARNING;
        } else if (c == comLearnFinished) {
            this.removeCommand(comLearnFinished);
            this.addCommand(comSelect);
            this.addCommand(comReduce);
            this.addCommand(comSolve);
            this.addCommand(comRestart);
            this.addCommand(comLearn);
            allDirty = 5;
            status = STATUS_GAMING;
        }

    }

    /**
     * Cancel passes null and returns to this form unchanged; a chosen name goes to playAgain,
     * which finds the Selector current, so the cast there fails and the named puzzle is loaded
     * from its resource.
     */
    public void notifySelected(String sudokuName) {
        if (sudokuName == null)
            Display.getDisplay(owner).setCurrent(this);
        else
            owner.playAgain(sudokuName);
    }

    /**
     * Raises allDirty and paints immediately, so this pass redraws the whole board.
     */
    public void notifyRepaint() {
        allDirty++;
        this.repaint(0, 0, this.getWidth(), this.getHeight());
        this.serviceRepaints();
    }
}
