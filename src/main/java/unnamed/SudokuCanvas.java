/*
 * Shows a 9x9 Sudoku board on an MIDP canvas, lets the user move a cursor and enter digits from
 * the keypad, and offers commands to load, reduce, solve, reset or enter a puzzle. The mode field
 * decides what paint draws and which keys act, and star or pound switch to a candidate view until
 * a key is released. The pendingRepaints counter forces full redraws: while it is positive every
 * cell is drawn whatever its dirty flag, otherwise only dirty cells are drawn. Commands hand
 * control to the EllaDor app through exit and playAgain, or to a PuzzleMenu.
 */
package unnamed;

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

import ellador.EllaDor;

public final class SudokuCanvas extends Canvas implements CommandListener {
	
	/**
	 * Values for mode. paint, keyPressed, keyReleased and setDigit each switch on them, and
	 * MODE_NONE only reaches paint's default branch.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_STATUS = 2;
	public static final int MODE_HINT = 3;
	public static final int MODE_SOLVED = 4;
	public static final int MODE_LEARN = 5;
	
	private final Command exitCommand = new Command("Exit", Command.EXIT, 100);
	/**
	 * Not added by the constructor; keyPressed swaps it in once the board is valid, and the learn
	 * command swaps in finishedCommand the same way.
	 */
	private final Command solvedCommand = new Command("Solved!", Command.OK, 1);
	private final Command loadCommand = new Command("Load another", Command.SCREEN, 1);
	private final Command reduceCommand = new Command("Reduce", Command.SCREEN, 2);
	private final Command solveCommand = new Command("Solve", Command.SCREEN, 3);
	private final Command resetCommand = new Command("Reset", Command.SCREEN, 4);
	private final Command learnCommand = new Command("Learn", Command.SCREEN, 5);
	private final Command finishedCommand = new Command("Finished", Command.SCREEN, 5);

	public String puzzleName;
	public Board board;
	public Cursor cursor;
	public int mode = MODE_NONE;
	public EllaDor app;
	/**
	 * Full redraws still owed. The draw helpers and paint each decrement it, so one increment is
	 * used up by a single paint, while a value of 5 lasts three paints (5 to 3, 3 to 1, 1 to 0).
	 */
	public int pendingRepaints;
	public Vector puzzleNames;

	private Font font;
	private int cellWidth;
	private int cellHeight;
	private int textX;
	private int textY;
	
	/**
	 * A null puzzle falls back to the first entry in puzzleNames, and a null puzzleText loads the
	 * resource "/<name>.txt" instead of parsing the text. pendingRepaints starts at 1 so the first
	 * paint draws the whole board.
	 */
	public SudokuCanvas(final EllaDor app, final Vector puzzleNames, 
						String puzzle, final String puzzleText) {
		super();
		this.app = app;
		this.puzzleNames = puzzleNames;
		
		if (puzzle == null)
			puzzle = (String)puzzleNames.firstElement();
		this.puzzleName = puzzle;
		
		if (puzzleText == null)
			this.board = Board.loadResource("/" + this.puzzleName + ".txt", this);
		else
			this.board = Board.fromString(puzzleText, this);
		
		this.cursor = new Cursor(this, (byte)4, (byte)3);
		this.pendingRepaints = 1;
		this.mode = MODE_EDIT;
		
		this.addCommand(this.exitCommand);
		this.addCommand(this.loadCommand);
		this.addCommand(this.reduceCommand);
		this.addCommand(this.solveCommand);
		this.addCommand(this.resetCommand);
		this.addCommand(this.learnCommand);
		this.setCommandListener(this);
		
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Integer division leaves leftover pixels unused: a width of 176 gives cells 19 wide,
		// covering 171 pixels. textY centres the baseline: a cellHeight of 20 with baseline 11
		// gives (20 - 11) / 2 + 1 = 5.
		this.cellWidth = this.getWidth() / 9;
		this.cellHeight = this.getHeight() / 9;
		this.textX = this.cellWidth / 2;
		this.textY = (this.cellHeight - this.font.getBaselinePosition()) / 2 + 1;
	}
	
	/**
	 * Clears the whole canvas to white, draws light grey borders for every cell, then black
	 * borders for the nine 3x3 boxes so they lie on top of the cell lines.
	 */
	private void drawGrid(final Graphics g) {
		final int cellWidth = this.getWidth() / 9;
		final int cellHeight = this.getHeight() / 9;
		g.setColor(0xff, 0xff, 0xff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0xe6, 0xe6, 0xe6);
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j)
				g.drawRect(j * cellWidth, i * cellHeight, cellWidth, cellHeight);
		}
		g.setColor(0, 0, 0);
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j)
				g.drawRect(3 * j * cellWidth, 3 * i * cellHeight, 3 * cellWidth, 
							3 * cellHeight);
		}
	}
	
	/**
	 * Draws a cell only if it is dirty or a full redraw is pending, then clears its dirty flag so
	 * later paints skip it. The cursor cell is filled green.
	 */
	private void drawCells(final Graphics g) {
		g.setFont(this.font);
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				final Cell cell = this.board.grid[i][j];
				if (cell.dirty || this.pendingRepaints > 0) {
					if ((i == this.cursor.row) && (j == this.cursor.col))
						g.setColor(50, 255, 50);
					else if (this.mode == MODE_HINT)
						g.setColor(256 * cell.candidateCount / 9, 0, 0);
					else
						g.setColor(0xff, 0xff, 0xff);
					// The fill is inset by one pixel so the grid lines drawn by drawGrid stay
					// visible without redrawing them.
					g.fillRect(j * this.cellWidth + 1, i * this.cellHeight + 1, 
								this.cellWidth - 1, this.cellHeight - 1);
					if (cell.value > 0) {
						// Fixed digits are black, digits marked by setDigit as conflicts are red,
						// and other entered digits are blue.
						if (cell.fixed)
							g.setColor(0, 0, 0);
						else if (cell.marked)
							g.setColor(0xff, 0, 0);
						else
							g.setColor(0, 0, 0xff);
						g.drawChar((char)('0' + this.board.grid[i][j].value), j * 
                                    this.cellWidth + this.textX, i * this.cellHeight + 
									this.textY, Graphics.HCENTER | Graphics.TOP);
					}
					cell.dirty = false;
				}
			}
		}
		if (this.pendingRepaints > 0)
			--this.pendingRepaints;
	}
	
	/**
	 * Lists the candidates of the cursor cell, joined by single spaces, in a 30-pixel rounded bar
	 * drawn over the board; candidates 1, 4 and 7 give "1 4 7".
	 */
	private void drawStatusBar(final Graphics g) {
		// Keep the bar away from the cursor's half of the board
		final int y = (this.cursor.row < 5 ? this.getHeight() - 30 : 0);
		g.setColor(0xff, 0xff, 0x80);
		g.fillRoundRect(0, y, this.getWidth() - 1, 29, 20, 20);
		g.setColor(0xff, 0x80, 0);
		g.drawRoundRect(0, y, this.getWidth() - 2, 28, 20, 20);
		final StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (final Enumeration e
				= this.board.candidates(this.cursor.row, this.cursor.col).elements(); 
				e.hasMoreElements();) {
			final Object value = e.nextElement();
			if (!first)
				sb.append(" ");
			else
				first = false;
			sb.append(value);
		}
		g.setColor(0xff, 0x80, 0);
		g.drawString(sb.toString(), this.getWidth() / 2, y + 15, Graphics.HCENTER | 
                    Graphics.BASELINE);
		if (this.pendingRepaints > 0)
			--this.pendingRepaints;
	}
	
	/**
	 * Replaces each cell with its candidate count: one candidate is bright red, two and three are
	 * paler reds, and more are white with dark grey text. A count of 0 leaves the cell blank.
	 */
	private void drawHints(final Graphics g) {
		g.setFont(this.font);
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				final Cell cell = this.board.grid[i][j];
				if (!cell.dirty && this.pendingRepaints <= 0)
					continue;
				if (cell.candidateCount == 1)
					g.setColor(0xff, 0, 0);
				else if (cell.candidateCount == 2)
					g.setColor(0xff, 0x40, 0x40);
				else if (cell.candidateCount == 3)
					g.setColor(0xff, 0x80, 0x80);
				else
					g.setColor(0xff, 0xff, 0xff);
				g.fillRect(j * this.cellWidth + 1, i * this.cellHeight + 1, 
						   this.cellWidth - 1, this.cellHeight - 1);
				if (cell.candidateCount > 3)
					g.setColor(0x40, 0x40, 0x40);
				else
					g.setColor(0xff, 0xff, 0xff);
				if (cell.candidateCount > 0)
					g.drawChar((char)('0' + this.board.grid[i][j].candidateCount), 
								j * this.cellWidth + this.textX, 
								i * this.cellHeight + this.textY, Graphics.HCENTER | 
								Graphics.TOP);
				cell.dirty = false;
			}
		}
		if (this.pendingRepaints > 0)
			--this.pendingRepaints;
	}
	
	/**
	 * Draws nothing while another displayable, such as an alert or the puzzle menu, is current.
	 */
	public final void paint(final Graphics g) {
		if (Display.getDisplay(this.app).getCurrent() != this)
			return;
		switch (this.mode) {
			// The grid background is redrawn only during a full redraw; otherwise only dirty cells
			// change.
			case MODE_EDIT:
			case MODE_SOLVED:
			case MODE_LEARN:
				if (this.pendingRepaints > 0)
					this.drawGrid(g);
				this.drawCells(g);
				if ((this.pendingRepaints > 0) && this.isShown())
					--this.pendingRepaints;
				else
					break;
				return;
			// The status bar is drawn only when a redraw is pending, over whatever board is
			// already on screen.
			case MODE_STATUS:
				if (this.pendingRepaints > 0)
					this.drawStatusBar(g);
				if ((this.pendingRepaints > 0) && this.isShown())
					--this.pendingRepaints;
				else
					break;
				return;
			case MODE_HINT:
				if (this.pendingRepaints > 0)
					this.drawHints(g);
				if ((this.pendingRepaints > 0) && this.isShown())
					--this.pendingRepaints;
				else
					break;
				return;
			// Always redraws the grid; drawCells then draws every cell or only dirty ones,
			// depending on the counter.
			default:
				this.drawGrid(g);
				this.drawCells(g);
				break;
		}
	}

	/**
	 * Makes sure the board is redrawn whenever the canvas becomes visible again.
	 */
	public final void showNotify() {
		super.showNotify();
		this.requestRepaint();
	}
	
	/**
	 * A missing cell is created as an empty, non-fixed cell before the digit is applied. In modes
	 * other than edit and learn nothing else changes.
	 */
	private void setDigit(final int value) {
		Cell cell;
		if ((cell = this.board.grid[this.cursor.row][this.cursor.col]) == null) {
			cell = new Cell((byte)0, false);
			this.board.grid[this.cursor.row][this.cursor.col] = cell;
		}
		switch (this.mode) {
			case MODE_EDIT: {
				if (cell.fixed)
					return;
				// The value is zeroed before board.candidates is queried, so the query sees this
				// cell empty rather than holding its previous digit.
				cell.value = 0;
				final boolean marked;
				boolean candidateMatch = false;
				for (final Enumeration e 
						 = this.board.candidates(this.cursor.row, this.cursor.col)
								  .elements(); e.hasMoreElements(); ) {
					final Object n = e.nextElement();
					candidateMatch |= (((Integer)n).intValue() == value); 
				}
				// A digit that is not among the candidates is shown as a conflict
				marked = !candidateMatch;
				cell.value = (byte)value;
				cell.dirty = true;
				cell.marked = marked;
				break;
			}
			// In learn mode any non-zero digit becomes a fixed given, and 0 clears it back to
			// non-fixed. Neither case is ever marked.
			case MODE_LEARN:
				cell.value = (byte)value;
				cell.fixed = (value != 0);
				cell.dirty = true;
				cell.marked = false;
				break;
		}
	}
	
	/**
	 * Synchronized with keyReleased so mode changes from press and release do not interleave.
	 * Moves and digits act in edit and learn modes; star, pound and the solved check act only in
	 * edit mode.
	 */
	public final synchronized void keyPressed(final int keyCode) {
		if ((this.mode == MODE_EDIT) || (this.mode == MODE_LEARN))
			switch (keyCode) {
				// Negative codes are device-specific direction keys.
				case -1:
					this.cursor.move(-1, 0);
					break;
				case -2:
					this.cursor.move(1, 0);
					break;
				case -3:
					this.cursor.move(0, -1);
					break;
				case -4:
					this.cursor.move(0, 1);
					break;
				case KEY_NUM0:
					this.setDigit(0);
					break;
				case KEY_NUM1:
					this.setDigit(1);
					break;
				case KEY_NUM2:
					this.setDigit(2);
					break;
				case KEY_NUM3:
					this.setDigit(3);
					break;
				case KEY_NUM4:
					this.setDigit(4);
					break;
				case KEY_NUM5:
					this.setDigit(5);
					break;
				case KEY_NUM6:
					this.setDigit(6);
					break;
				case KEY_NUM7:
					this.setDigit(7);
					break;
				case KEY_NUM8:
					this.setDigit(8);
					break;
				case KEY_NUM9:
					this.setDigit(9);
					break;
			}
		if (this.mode == MODE_EDIT) {
			// '*' shows the candidates, '#' the candidate counts, while held
			switch (keyCode) {
				case KEY_STAR:
					++this.pendingRepaints;
					this.mode = MODE_STATUS;
					break;
				case KEY_POUND:
					++this.pendingRepaints;
					this.mode = MODE_HINT;
					// Candidate counts are refreshed before the hint view draws them.
					this.board.updateCandidates();
					break;
			}
			// Checked after every key in edit mode, even after star or pound set another mode. A
			// valid board replaces every command except exit with the solved command.
			if (this.board.isValid()) {
				++this.pendingRepaints;
				this.removeCommand(this.loadCommand);
				this.removeCommand(this.reduceCommand);
				this.removeCommand(this.solveCommand);
				this.removeCommand(this.resetCommand);
				this.removeCommand(this.learnCommand);
				this.addCommand(this.solvedCommand);
				this.mode = MODE_SOLVED;
			}
		}
		// serviceRepaints blocks until paint has run, so the new mode and counter are drawn before
		// the key handler returns.
		this.repaint(0, 0, this.getWidth(), this.getHeight());
		this.serviceRepaints();
	}
	
	/**
	 * Releasing any key in either view returns to edit mode with a full redraw, which covers the
	 * status bar or hint colours.
	 */
	public final synchronized void keyReleased(final int keyCode) {
		switch (this.mode) {
			case MODE_HINT:
			case MODE_STATUS:
				this.mode = MODE_EDIT;
				this.requestRepaint();
				break;
		}
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == this.exitCommand)
			this.app.exit();
		else if (command == this.solvedCommand)
			this.app.playAgain(this.puzzleName);
		else if (command == this.loadCommand) {
			// Five pending redraws make sure the board is fully redrawn when the menu hands the
			// display back.
			Display.getDisplay(this.app).setCurrent(new PuzzleMenu(this, this.puzzleNames));
			this.pendingRepaints = 5;
		} else if (command == this.reduceCommand) {
			this.board.propagate();
			this.requestRepaint();
		} else if (command == this.solveCommand) {
			try {
				// The alert shows how many branch point candidates were tried out of the branch
				// points found. An OutOfMemoryError from solve is caught and reported the same
				// way. Under MIDP, an alert set as current returns to the previous screen once
				// dismissed.
				if (this.board.solve()) {
					final Alert alert = new Alert("Solve", "Solution found! (Tested " 
							+ this.board.accBranchPointCandidates 
							+ " of " 
							+ this.board.branchPoints + ")", null, AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this.app).setCurrent(alert);
				} else {
					final Alert alert = new Alert("Solve", "Solution not found or too complex! (Tested " 
							+ this.board.accBranchPointCandidates 
							+ " of " 
							+ this.board.branchPoints + ")", null, AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this.app).setCurrent(alert);
				}
			} catch (final OutOfMemoryError error) {
				final Alert alert = new Alert("Solve", "Sudoku too complex to find a solution! (Tested " 
						+ this.board.accBranchPointCandidates 
						+ " of " 
						+ this.board.branchPoints + ")", null, AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this.app).setCurrent(alert);
			}
			this.pendingRepaints = 5;
		} else if (command == this.resetCommand)
			this.app.playAgain(this.puzzleName);
		else if (command == this.learnCommand) {
			// Learn mode leaves only exit and finished, so the user can only enter givens until
			// they press finished.
			this.removeCommand(this.loadCommand);
			this.removeCommand(this.reduceCommand);
			this.removeCommand(this.solveCommand);
			this.removeCommand(this.resetCommand);
			this.removeCommand(this.learnCommand);
			this.addCommand(this.finishedCommand);
			this.mode = MODE_LEARN;
		} else if (command == this.finishedCommand) {
			this.removeCommand(this.finishedCommand);
			this.addCommand(this.loadCommand);
			this.addCommand(this.reduceCommand);
			this.addCommand(this.solveCommand);
			this.addCommand(this.resetCommand);
			this.addCommand(this.learnCommand);
			this.pendingRepaints = 5;
			this.mode = MODE_EDIT;
		}
	}
	
	public final void notifySelected(final String puzzleName) {
		// A null name returns the display to this canvas. Any other name is passed to
		// playAgain.
		if (puzzleName == null)
			Display.getDisplay(this.app).setCurrent(this);
		else
			this.app.playAgain(puzzleName);
	}
	
	/**
	 * The counter is raised before the synchronous repaint, so paint takes the full redraw path.
	 */
	private void requestRepaint() {
		++this.pendingRepaints;
		this.repaint(0, 0, this.getWidth(), this.getHeight());
		this.serviceRepaints();
	}
}
