/*
 * Holds one cell's state: value 0 for empty or 1 to 9, readonly for givens, ilegal for a digit
 * entered against the rules, remaining for hint counts, and dirty for a pending redraw. New
 * squares start dirty so they are painted the first time.
 */
package ellador;

public class Square {
    public byte value;
    public boolean readonly;
    public boolean ilegal;
    public byte remaining;
    public boolean dirty;

    public Square() {
        this.value = 0;
        this.readonly = false;
        this.ilegal = false;
        this.remaining = 0;
        this.dirty = true;
    }

    public Square(byte value, boolean readonly) {
        this();
        this.value = value;
        this.readonly = readonly;        
        this.dirty = true;
        this.ilegal= false;
    }

    /**
     * Digits 1 to 9 become read-only givens; any other character, such as '0' or '.', gives an
     * empty editable square.
     */
    public static Square fromChar(char c) {
        if (c >= '1' && c <= '9')
            return new Square((byte)(c - '0'), true);
        else
            return new Square((byte)0, false);
    }

    /**
     * copy and paste move all five fields, so a square can be saved and later restored in place.
     */
    public Square copy() {
        Square s = new Square();
        s.value = this.value;
        s.readonly = this.readonly;
        s.dirty = this.dirty;
        s.ilegal = this.ilegal;
        s.remaining = this.remaining;
        return s;
    }

    public void paste(Square s) {
        this.value = s.value;
        this.readonly = s.readonly;
        this.dirty = s.dirty;
        this.ilegal = s.ilegal;
        this.remaining = s.remaining;
    }
}
