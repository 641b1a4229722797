package unnamed;

public final class Cell {
	public byte value;
	public boolean fixed;
	public boolean marked;
	// number of candidates last computed for this cell
	public byte candidateCount;
	// set when the cell needs to be redrawn
	public boolean dirty;

	public Cell() {
		value = 0;
		fixed = false;
		marked = false;
		candidateCount = 0;
		dirty = true;
	}
	/**
	 * candidateCount keeps its default 0 here.
	 */
	public Cell(byte value, boolean fixed) {
		this.value = value;
		this.fixed = fixed;
		this.dirty = true;
		this.marked = false;
	}

	public static Cell fromChar(char c) {
		if (c >= '1' && c <= '9') {
			// "fixed means not modifiable"
			return new Cell((byte)(c-'0'), true);
		}
		return new Cell((byte)0, false);
	}

	public final void copyFrom(Cell c) {
		value = c.value;
		fixed = c.fixed;
		dirty = c.dirty;
		marked = c.marked;
		candidateCount = c.candidateCount;
	}
}
