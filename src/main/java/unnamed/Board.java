package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public final class Board {
	public Cell grid[][];
	public int branchPoints = 0;
	public int accBranchPointCandidates = 0;

	/**
	 * All cells start null until fromString fills them. candidates() tolerates null cells, but the
	 * other methods expect every cell to be set.
	 */
	private Board(SudokuCanvas g) {
		grid = new Cell[9][9];
		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				grid[row][col]=null;
			}
		}
	}

	// returns optimistic candidate numbers for a cell
	public final Vector candidates(byte row, byte col) {
		Vector result = new Vector();

		// A filled cell gets an empty list, so its candidate count is 0.
		if (grid[row][col] != null && grid[row][col].value > 0) {
			// Cell already has a value
			return result;
		}

		boolean[] c = new boolean[10]; // [0..9] where [0] is not used

		for (byte i=1; i<=9; i++) {
			// all numbers 1..9 are candidates
			c[i]=true;
		}

		for (byte i=0; i<9; i++) {
			// no numbers on same row can be used
			if (grid[row][i] != null && grid[row][i].value > 0)
				c[grid[row][i].value]=false;
			// no numbers on same column can be used
			if (grid[i][col] != null && grid[i][col].value > 0)
				c[grid[i][col].value]=false;
		}

		// block rows and columns
		byte blockRowStart = (byte)(row/3*3);
		// For row 5 the block rows are 3..5.
		byte blockRowEnd = (byte)(blockRowStart+2);
		byte blockColStart = (byte)(col/3*3);
		byte blockColEnd = (byte)(blockColStart+2);

		for (byte irow=blockRowStart; irow<=blockRowEnd; irow++) {
			for (byte icol=blockColStart; icol<=blockColEnd; icol++) {
				// cells in this block cannot be used
				if (grid[irow][icol] != null && grid[irow][icol].value > 0)
					c[grid[irow][icol].value]=false;
			}
		}

		// convert boolean[] to Vector...
		for (byte i=1; i<=9; i++) {
			// build candidate number array
			if (c[i])
				result.addElement(new Integer(i));
		}

		return result;
	}

	// an empty cell where a value may be placed
	private final static class Position {
		Position(byte bRow, byte bCol) {
			row = bRow;
			col = bCol;
		}
		byte row;
		byte col;
	}

	// returns Vector(Position) positions where value can be used
	private Vector positionsOf(byte value) {
		Vector result = new Vector();

		boolean[] rows = new boolean[9];
		boolean[] cols = new boolean[9];
		boolean[] blocks  = new boolean[9];
		for (byte i=0; i<9; i++) {
			rows[i] = cols[i] = blocks[i] = false;
		}

		// mark rows, columns and blocks that already contain the value
		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				if (grid[row][col].value == value) {
					rows[row] = true;
					cols[col] = true;
					// Blocks are counted left to right, top to bottom: row 4, column 7 gives 3*1+2
					// = 5.
					blocks[3*(row/3)+col/3] = true;
				}
			}
		}

		// collect empty cells outside the marked rows, columns and blocks
		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				if (!rows[row] && !cols[col] && !blocks[3*(row/3)+col/3] && grid[row][col].value == 0)
					result.addElement(new Position(row, col));
			}
		}
		return result; // may be empty
	}

	// fills in naked and hidden singles until nothing changes
	public final void propagate() {
		// a naked single found by the scan, applied after the scan
		final class Move {
			byte row, col, value;
			Move(byte r, byte c, byte v) {
				row = r; col = c; value = v;
			}
		}
		Stack moves = new Stack();
		int changedHiddenSingles;

		while (true) {
			// NAKED SINGLES: also refreshes the candidate counts
			for (byte row=0; row<9; row++) {
				for (byte col=0; col<9; col++) {
					Vector candidates = candidates(row, col);
					// The count is cached on the cell even when it is not 1.
					if ((grid[row][col].candidateCount = (byte)candidates.size()) == 1) {
						moves.push(new Move(row, col, ((Integer)candidates.firstElement()).byteValue()));
					}
				}
			}
			int movesRemoved = moves.size();
			// Singles are placed only after the whole scan, so all of them were computed against
			// the same grid state.
			for (; !moves.empty(); ) {
				Move cell = (Move)moves.pop();
				grid[cell.row][cell.col].value = cell.value;
			}

			changedHiddenSingles = 0;

			// HIDDEN SINGLES: ROW, COLUMN & BLOCK SCANNER
			for (byte value=1; value<=9; value++) {
				// number of candidate positions per row, column and block
				byte[] rows = new byte[9];
				byte[] cols = new byte[9];
				byte[] blocks = new byte[9];
				// last candidate position seen in each row, column and block
				byte[] rowToCol = new byte[9];
				byte[] colToRow = new byte[9];
				byte[] blockToCell = new byte[9];

				for (byte i=0; i<9; i++) {
					rows[i] = cols[i] = blocks[i] = 0;
				}

				// Positions are computed once per value, so hidden singles placed below do not
				// change the counts for this value.
				Vector p = positionsOf(value);

				for (Enumeration e=p.elements(); e.hasMoreElements(); ) {
					Position candidate = (Position)e.nextElement();
					byte row = candidate.row;
					byte col = candidate.col;
					byte blockPos = (byte)(3*(row/3)+col/3);
					// Cell index within the block: row 4, column 7 gives 3*1+1 = 4.
					byte blockCellPos = (byte)(3*(row % 3)+col % 3);

					// mark row
					rows[row]++;
					rowToCol[row] = col;
					// mark column
					cols[col]++;
					colToRow[col] = row;
					// mark block and the position for the cell
					blocks[blockPos]++;
					blockToCell[blockPos] = blockCellPos;
				}

				// place the value where a row, column or block has a unique candidate position
				for (byte i=0; i<9; i++) {
					if (rows[i] == 1) {
						grid[i][rowToCol[i]].value = value;
						changedHiddenSingles++;
					}

					if (cols[i] == 1) {
						grid[colToRow[i]][i].value = value;
						changedHiddenSingles++;
					}

					if (blocks[i] == 1) {
						// i selects the block and blockToCell the cell within it
						grid[3*(i/3)+blockToCell[i]/3][3*(i % 3)+blockToCell[i] % 3].value = value;
						changedHiddenSingles++;
					}
				}
			}

			// Repeat until a full pass places nothing.
			if (movesRemoved <= 0 && changedHiddenSingles <= 0)
				return;
		}
	}

	// propagates singles and then guesses on cells with few candidates
	public final boolean solve() {
		final class BranchPoint {
			Cell[][] grid;
			Vector candidates;
			byte row, col;

			BranchPoint(Cell[][] g, byte branchRow, byte branchCol, Vector candidateList) {
				grid = g;
				row = branchRow;
				col = branchCol;
				candidates = candidateList;
			}
		}

		// init statistics
		branchPoints = 0;
		accBranchPointCandidates = 0;

		propagate();
		// isValid() doubles as the solved test, because it fails while any cell is empty.
		if (isValid()) return true;

		// branch point lists indexed by candidate count 1..9
		Vector[] branchLists = new Vector[9+1];

		for (byte i=1; i<=9; i++) {
			branchLists[i] = new Vector();
		}

		// initial branch points: cells with one or two candidates
		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				Vector candidates = candidates(row, col);
				// Only cells with one or two candidates start the search. A list takes new entries
				// while it holds at most 10, so it can reach 11.
				if (candidates.size() > 0 && candidates.size() < 3
						&& branchLists[candidates.size()].size() <= 10) {
					branchLists[candidates.size()].addElement(
						new BranchPoint(grid, row, col, candidates));
					branchPoints++;
				}
			}
		}

		// branch on the first non-empty list, fewest candidates first
		for (;;) {
			byte i;
			// Picks the non-empty list with the fewest candidates. i reaches 10 when all lists are
			// empty.
			for (i=1; i<=9 && branchLists[i].size() == 0; i++) {
			}
			// no branch points left
			if (i == 10) break;

			BranchPoint bp = (BranchPoint)branchLists[i].elementAt(0);
			// make sure we won't use same branch point again
			branchLists[i].removeElementAt(0);

			for (Enumeration e=bp.candidates.elements(); e.hasMoreElements(); ) {
				Integer c = (Integer)e.nextElement();

				// restore branchpoint grid data
				setCells(bp.grid);
				// statistics data
				accBranchPointCandidates++;

				// apply candidate number!
				grid[bp.row][bp.col].value = c.byteValue();

				propagate();

				if (isValid()) return true;

				// add new branch points from the resulting grid
				for (byte row=0; row<9; row++) {
					for (byte col=0; col<9; col++) {
						Vector candidates = candidates(row, col);
						// After a guess, cells with up to three candidates are queued as well.
						if (candidates.size() > 0 && candidates.size() < 4
								&& branchLists[candidates.size()].size() <= 10)
						{
							branchLists[candidates.size()].addElement(
								new BranchPoint(grid, row, col, candidates));
							branchPoints++;
						}
					}
				}
			}
		}
		// All branch points were tried without reaching a full grid, and grid holds the last
		// attempt.
		return false;
	}

	// returns true when every cell is filled and no row, column or block repeats a value
	public final boolean isValid() {
		boolean[] rows = new boolean[10];
		boolean[] cols = new boolean[10];
		boolean[] blocks = new boolean[10];

		// an empty cell (value 0) always counts as a conflict
		rows[0] = cols[0] = blocks[0] = true;

		for (byte row=0; row<9; row++) {
			// reset usage
			for (byte i=1; i<10; i++) {
				rows[i] = cols[i] = false;
			}

			for (byte col=0; col<9; col++) {
				// current row position MUST have new value (!)
				if (rows[grid[row][col].value]) return false;
				rows[grid[row][col].value] = true;

				// current column position MUST have new value (!)
				if (cols[grid[col][row].value]) return false;
				cols[grid[col][row].value] = true;
			}
		}

		for (byte row=0; row<9; row+=3) {
			for (byte col=0; col<9; col+=3) {
				// reset usage
				for (byte i=1; i<10; i++) {
					blocks[i] = false;
				}

				// check current block
				byte blockRowStart = (byte)(row/3*3);
				byte blockRowEnd = (byte)(blockRowStart+2);
				byte blockColStart = (byte)(col/3*3);
				byte blockColEnd = (byte)(blockColStart+2);
				for (byte irow=blockRowStart; irow<=blockRowEnd; irow++) {
					for (byte icol=blockColStart; icol<=blockColEnd; icol++) {
						// cell within block MUST have new value (!)
						if (blocks[grid[irow][icol].value]) return false;
						blocks[grid[irow][icol].value] = true;
					}
				}
			}
		}

		return true;
	}

	// refreshes the cached candidate count of every cell
	public final void updateCandidates() {
		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				grid[row][col].candidateCount = (byte)candidates(row, col).size();
			}
		}
	}

	// parses 81 cells, skipping characters that are neither digits nor spaces
	public static Board fromString(String s, SudokuCanvas g) {
		Board newBoard = new Board(g);
		int i = 0;

		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				// skip all chars until digit or space is found
				while (s.charAt(i) != ' ' && (s.charAt(i) < '0' || s.charAt(i) > '9')) {
					i++;
				}
				// '0' and space both become empty editable cells.
				newBoard.grid[row][col] = Cell.fromChar(s.charAt(i));
				i++;
			}
		}
		return newBoard;
	}

	// loads a board from a resource in the JAR
	public static Board loadResource(String name,SudokuCanvas g) {
		Board board = null;
		StringBuffer sb = new StringBuffer();
		InputStream in = null;
		try {
			int ch;
			in = sb.getClass().getResourceAsStream(name);
			if (in == null) {
				throw new Error("/"+name+".txt not found in JAR!");
			}
			// Reads up to end of stream or the first zero byte.
			while ((ch = in.read()) > 0)
				sb.append((char)ch);
			board = Board.fromString(sb.toString(),g);
		} catch (IOException e) {
			throw new Error(name+" could not be read: "+e.getMessage());
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
		return board;
	}

	// replaces the grid with copies of the given cells
	private void setCells(Cell[][] source) {
		Cell[][] newGrid = new Cell[9][9];

		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				newGrid[row][col] = new Cell();
				newGrid[row][col].copyFrom(source[row][col]);
			}
		}

		grid = newGrid;
	}

	public final String toText() {
		StringBuffer sb = new StringBuffer();

		// only fixed digits are stored, everything else becomes a space
		for (byte row=0; row<9; row++) {
			for (byte col=0; col<9; col++) {
				// Entered values are not fixed and are written as spaces, so fromString() of this
				// text restores only the givens.
				if (!grid[row][col].fixed || grid[row][col].value == 0) {
					sb.append(' ');
				} else {
					sb.append((char)('0'+grid[row][col].value));
				}
			}
			// The text is nine lines of nine characters each, and fromString() skips the line
			// breaks.
			sb.append('\n');
		}
		return sb.toString();
	}

}
