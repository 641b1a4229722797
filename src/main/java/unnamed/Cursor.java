package unnamed;

public final class Cursor {
	public byte col, row;

	public SudokuCanvas game;

	/**
	 * Row and column are taken as given and are not range-checked here.
	 */
	public Cursor(SudokuCanvas g, byte currentRow, byte currentColumn) {
		row = currentRow;
		col = currentColumn;
		game = g;
	}

	// mark two cells dirty at the time
	public final void move(int dy, int dx) {
		// A zero move, or one that would leave rows or columns 0..8, is ignored and marks nothing
		// dirty.
		if ((dy == 0 && dx == 0)
			// check row
			|| row+dy < 0 || row+dy > 8
			// check column
			|| col+dx < 0 || col+dx > 8)
			return;

		// mark last cell as dirty
		game.board.grid[row][col].dirty = true;
		// move the cursor
		row = (byte)(row + dy);
		col = (byte)(col + dx);
		// mark new cell as dirty
		game.board.grid[row][col].dirty = true;
	}
}
