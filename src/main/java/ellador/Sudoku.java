package ellador;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * Stores the state of a Sudoku game and provide some methods to manipulate it.
 * For each position (i, j) board[i][j] stores a square. Each square
 * holds a value in the range 1 to 9 and a boolean <code>readonly</code>.
 */

public class Sudoku {

    /**
     * Squares composing the board. Each square contains a value in the range
     * 1 to 9 and a boolean holding whether the value is read only or not.
     */
    public Square[][] board;
    
    /**
     * A position for the square board. Each position has an <code>i</code>
     * and <code>j</code> referring to the row and column in the square
     * board.
     */
    class Position {
        
        public byte i;
        public byte j;
        
        /**
         * Constructs a Position object.
         * @param i row in the square.
         * @param j column in the square.
         */
        public Position(byte i, byte j) {
            this.i = i;
            this.j = j;
        }
    }
    
    /**
     * A square on the board. Contains a position and a value.
     */
    class ISquare {
        
        public Position pos;
        public byte num;
        
        /**
         * Constructs a square object.
         * @param pos position for the square.
         * @param num value for the square.
         */
        public ISquare(Position pos, byte num) {
            this.pos = pos;
            this.num = num;
        }
    }
    
    /**
     * Reference to the containing <code>MainForm</code>.
     */
    private MainForm owner;
    
    /**
     * Number of attempts stored by the last call to <code>solve()</code>.
     */
    public int numCopy = 0;
    
    /**
     * Number of board restores performed by the last call to <code>solve()</code>.
     */
    public int numPaste = 0;
    
    /**
     * Constructs a <code>Sudoku</code> application, initializing
     * all positions in the square board to null i.e. no value
     * or read only attribute for the square.
     * @param owner the containing <code>MainForm</code>.
     */
    public Sudoku(MainForm owner) {
        // All 81 squares start null. fromString fills every one, while other callers must fill the
        // board before using methods that read square values.
        this.board = new Square[9][9];
        this.owner = owner;
        
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                this.board[i][j] = null;
            }
        }
    }
    
    /**
     * For a given position, looks for all values which comply
     * with the Sudoku rules.
     * @param row row where the value should be placed
     * @param column column where the value should be placed
     * @return vector with all available values
     */
    public Vector getAvailableValues(byte row, byte column) {
        
        Vector result = new Vector();
        
        // If there is already a value, return an empty vector
        if (board[row][column] != null && board[row][column].value > 0) {
            return result;
        }
        
        // Store valid cadidate values
        boolean[] available = new boolean[10];
        for (byte i = 1; i <= 9; i++)
            available[i] = true;
        
        // Cut possible candidates for each value in the row and in
        // the column
        for (byte k = 0; k < 9; k++) {
            if (board[row][k] != null && board[row][k].value > 0)
                available[board[row][k].value] = false;
            
            if (board[k][column] != null && board[k][column].value > 0)
                available[board[k][column].value] = false;
        }
        
        // Cut possible candidates for each value in the box
        byte minRowBox = (byte)((row / 3) * 3);
        byte maxRowBox = (byte)(minRowBox + 2);
        byte minColumnBox = (byte)((column / 3) * 3);
        byte maxColumnBox = (byte)(minColumnBox + 2);
        
        for (byte i = minRowBox; i <= maxRowBox; i++) {
            for (byte j = minColumnBox; j <= maxColumnBox; j++) {
                if (board[i][j] != null && board[i][j].value > 0)
                    available[board[i][j].value] = false;
            }
        }
                
        // Compute result
        for (byte i = 1; i <= 9; i++) {
            if (available[i]) result.addElement(new Integer(i));
        }        
        
        return result;
    }
    
    /**
     * Looks for all the correct positions for a given value,
     * according to Sudoku rules.
     * @param number number to be placed on the game board
     * @return vector with available positions
     */
    public Vector getAvailablePositions(byte number) {
        
        Vector result = new Vector();
        
        // Cut out as possible positions those that break game rules
        // for this value, both when reading the options from left to
        // right and from top to bottom and inside the mini-box
        boolean[] usedRow = new boolean[9];
        boolean[] usedCol = new boolean[9];
        boolean[] usedBox = new boolean[9];
        
        for (byte k = 0; k < 9; k++) {
            usedRow[k] = false;
            usedCol[k] = false;
            usedBox[k] = false;
        }
        
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                // Every square must be non-null here. The constructor leaves all squares null, so
                // the board must be filled first.
                if (board[i][j].value == number) {
                    usedRow[i] = true;
                    usedCol[j] = true;
                    // The box index runs 0 to 8, row-major over the 3x3 boxes. For example, (4, 7)
                    // is box 3 * 1 + 2 = 5.
                    usedBox[3 * (i / 3) + (j / 3)] = true;
                }
            }
        }
        
        // Check what values remains available, considering game
        // rules
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                if (!usedRow[i] && !usedCol[j] &&
                    !usedBox[3 * (i / 3) + (j / 3)] &&
                    board[i][j].value == 0) {
                    
                    result.addElement(new Position(i, j));
                }
            }
        }

        return result;
    }
    
    /**
     * Reduces the Sudoku board. If any position on the board has
     * only one available value, this value is the only at that
     * place. It is set in the board and the board is reduced.
     * This impacts the available values for rows, columns, and
     * mini-boxes containing it (these impacts are also analyzed).
     * The procedure ends when there is no more fixed values to
     * be placed.
     */
    public void reduce() {
        
        /**
         * Identifies a move in the board of its attributes.
         */
        class RTuple {
            
            public byte i;
            public byte j;
            public byte value;
            
            /**
             * Constructs a tuple which identifies a position and
             * its value.
             * @param i position i in the board.
             * @param j position j in the board.
             * @param value value in the board.
             */
            RTuple(byte i, byte j, byte value) {
                
                this.i = i;
                this.j = j;
                this.value = value;
            }
        }
        
        Stack stack = new Stack();
        int sSize = 0;
        
        int numberFittingCount = 0;
        
        // Iterate over all positions to reduce to one the number
        // of valid values for each position. If the number
        // of available values is one, store the only available
        // in the stack, so it can be put it the place afterwards.
        do {
            for (byte i = 0; i < 9; i++) {
                
                for (byte j = 0; j < 9; j++) {
                    
                    Vector values = getAvailableValues(i, j);
                    
                    board[i][j].remaining = (byte)values.size();
                    
                    // A single is queued rather than set at once, so every square in this pass is
                    // judged against the same board.
                    if (board[i][j].remaining == 1)
                        stack.push(new RTuple(i, j, ((Integer)values.firstElement()).byteValue()));
                }
            }
            
            // This records how many singles this pass found. The loop repeats while this pass or
            // the placement pass below set any value.
            sSize = stack.size();
            
            // Place the values stored in the stack on the board
            while (!stack.empty()) {
                
                RTuple t = (RTuple)stack.pop();
                board[t.i][t.j].value = t.value;
            }            
            
            // For each number, set it where it has only one available
            // position in a row, column or mini-box
            numberFittingCount = 0;
            for (byte k = 1; k <= 9; k++) {
                
                byte[] appRow = new byte[9];
                byte[] appCol = new byte[9];
                byte[] appBox = new byte[9];
                byte[] appRowIndex = new byte[9];
                byte[] appColIndex = new byte[9];
                byte[] appBoxIndex = new byte[9];
                
                for (byte n = 0; n < 9; n++) {
                    appBox[n] = 0;
                    appCol[n] = 0;
                    appRow[n] = 0;
                }
                
                for (Enumeration e = getAvailablePositions(k).elements(); e.hasMoreElements(); ) {
                    Position p = (Position)e.nextElement();
                    byte row = p.i;
                    byte col = p.j;
                    byte box = (byte)(3 * (row / 3) + (col / 3));
                    // The box index is 3 * (row / 3) + col / 3, and the slot within that box is 3
                    // * (row % 3) + col % 3. Position (4, 7) gives box 5, slot 4.
                    byte slot = (byte)(3 * (row % 3) + (col % 3));
                
                    appRow[row]++;
                    // Only the last matching column is kept. It is meaningful only when
                    // appRow[row] ends at 1, and the same holds for the column and box indexes.
                    appRowIndex[row] = col;
                    appCol[col]++;
                    appColIndex[col] = row;
                    appBox[box]++;
                    appBoxIndex[box] = slot;
                }
                
                for (byte n = 0; n < 9; n++) {
                    
                    if (appRow[n] == 1) {
                        board[n][appRowIndex[n]].value = k;
                        numberFittingCount++;
                    }
                    
                    if (appCol[n] == 1) {
                        board[appColIndex[n]][n].value = k;
                        numberFittingCount++;
                    }
                    
                    if (appBox[n] == 1) {                        
                        // This inverts the box and slot encoding. With n = 5 and slot 4: row = 3 *
                        // 1 + 4 / 3 = 4 and column = 3 * 2 + 4 % 3 = 7.
                        board[3 * (n / 3) + (appBoxIndex[n] / 3)][3 * (n % 3) + (appBoxIndex[n] % 3)].value = k;
                        numberFittingCount++;
                    }
                }                
            }
            
        // If not cases can be fixed finish the process
        } while (sSize > 0 || numberFittingCount > 0);
    }
    
    /**
     * Uses a modified depth-first search algorithm to solve the game
     * using backtracking if needed.
     * @return true if the game can be finished correctly, false
     * otherwise.
     */
    public boolean solve() {
        
        /**
         * State of the game, when the depth-first algorithm stores
         * a node. It holds the board states, the move to be performed,
         * and the list of remaining values for the move.
         */        
        class STuple {
            
            public Square[][] board;
            public byte i;
            public byte j; 
            public Vector values;
            
            /**
             * Constructs an element to be stored in the depth-first
             * search algorithm.
             * @param board current state of the board.
             * @param i position i for the square board to try the move.
             * @param j position j for the square board to try the move.
             * @param values list of remaining values for the move.
             */            
            public STuple(Square[][] board, byte i, byte j, Vector values) {
                this.board = board;
                this.i = i;
                this.j = j;
                this.values = values;
            }
        }
        
        // The counters are reset on every call, so they describe only the latest solve.
        numCopy = 0;
        numPaste = 0;
        
        // Reduces the game so we have the smallest set with fixed values
        reduce();
        
        // Finish and return true if the game is solved. Otherwise
        // initialize the backtrack algorithm.
        if (gameSolved()) return true;
        
        // Use ten vectors to store repeatable attempts, indexed by
        // the number of available values. Index 0 is never used.
        Vector[] pending = new Vector[10];
        
        for (byte k = 1; k <= 9; k++)
            pending[k] = new Vector();
        
        // Search all vector elements to add good feasibles to the
        // set of attempts.
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                // Get possible movements for the board to further check if they work
                // for the fields.
                Vector remaining = getAvailableValues(i, j);
                
                // At the start, only squares with one or two candidates are queued. Squares with
                // zero candidates are never queued.
                if (remaining.size() > 0 && remaining.size() < 3 &&
                    pending[remaining.size()].size() <= 10) {                    
                    
                    // Add them to the pending vector according to
                    // their number of available values, i.e., the ones
                    // with fewer values are tried first.
                    pending[remaining.size()].addElement(new STuple(board, i, j, remaining));
                    numCopy++;
                }
            }
        }
        
        // Deeper search algorithm over all games
        while (true) {
            
            byte k = 1;
            
            // Search for the first non-empty set of attempts. If all
            // sets are empty, the game cannot be solved.
            while (k <= 9 && pending[k].size() == 0) k++;
            // k reaches 10 only when every bucket is empty, so no attempt is left and the search
            // reports failure.
            if (k == 10) break;
            
            // Retrieves the attempt with less possibilities
            STuple t = (STuple)pending[k].elementAt(0);
            // Attempts leave a bucket in the order they were added, and buckets with fewer
            // candidates are emptied first.
            pending[k].removeElementAt(0);
            
            // Try every remaining value for the stored position
            for (Enumeration e = t.values.elements(); e.hasMoreElements(); ) {
                
                // Each move starts from the board stored with the attempt
                Integer value = (Integer)e.nextElement();
                
                // This starts from a fresh copy of the stored board. paste() builds new Square
                // objects, so setting the value and reducing never alter the array an attempt
                // holds. Attempts keep only a reference to that array.
                paste(t.board);
                numPaste++;
                
                // Set the value in the board and reduce the game
                board[t.i][t.j].value = value.byteValue();
                // reduce() also stores each square's candidate count in remaining.
                reduce();
                
                // If the game is solved, we are done
                if (gameSolved()) return true;
                
                // If not continue trying
                for (byte i = 0; i < 9; i++) {
                    for (byte j = 0; j < 9; j++) {
                        
                        Vector remaining = getAvailableValues(i, j);
                        
                        // After a move, squares with up to three candidates are queued. A bucket
                        // accepts a new attempt while it holds 10 or fewer, so each bucket holds
                        // at most 11.
                        if (remaining.size() > 0 && remaining.size() < 4 &&
                            pending[remaining.size()].size() <= 10) {
                                                        
                            // This stores a reference to the current board array. The next paste()
                            // replaces this.board before any further change, so the stored board
                            // keeps this state.
                            pending[remaining.size()].addElement(new STuple(board, i, j, remaining));
                            numCopy++;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Verifies if a game is solved, that is, every move is correct.
     * @return true if the game is solved, false if not.
     */
    public boolean gameSolved() {
        
        boolean[] checkRow = new boolean[10];
        boolean[] checkCol = new boolean[10];
        boolean[] checkBox = new boolean[10];
        
        // Check for row/column constraints
        checkRow[0] = true;
        checkCol[0] = true;
        checkBox[0] = true;
        
        for (byte i = 0; i < 9; i++) {
            for (byte k = 1; k < 10; k++) {
                checkRow[k] = false;
                checkCol[k] = false;
            }
            
            for (byte j = 0; j < 9; j++) {
                // One pass checks row i through board[i][j] and column i through board[j][i].
                if (checkRow[board[i][j].value] || checkCol[board[j][i].value])
                    return false;
                    
                checkRow[board[i][j].value] = true;
                checkCol[board[j][i].value] = true;
            }
        }
        
        // Check for mini-box constraints
        for (byte row = 0; row < 9; row += 3) {
            for (byte column = 0; column < 9; column += 3) {
                
                for (byte k = 1; k < 10; k++)
                    checkBox[k] = false;
                
                // row and column already step by 3, so these bounds equal row..row+2 and
                // column..column+2.
                byte minRowBox = (byte)((row / 3) * 3);
                byte maxRowBox = (byte)(minRowBox + 2);
                byte minColumnBox = (byte)((column / 3) * 3);
                byte maxColumnBox = (byte)(minColumnBox + 2);
                
                for (byte i = minRowBox; i <= maxRowBox; i++) {
                    for (byte j = minColumnBox; j <= maxColumnBox; j++) {
                        if (checkBox[board[i][j].value])
                            return false;
                            
                        checkBox[board[i][j].value] = true;
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Updates the number of remaining values for each square in
     * the board. The remaining values are just the available
     * fields the square has to fill the game according to Sudoku
     * rules. Read-only values do not count as remaining values.
     */
    public void computeRemainingValues() {

        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++)
                board[i][j].remaining = (byte)this.getAvailableValues(i, j).size();
        }
    }
    
    /**
     * Creates a new <code>Sudoku</code> object from a string
     * representation.
     * @param boardAsString text representation of the board
     * @param owner main window containing the Sudoku game
     */
    public static Sudoku fromString(String boardAsString, MainForm owner) {
        
        Sudoku s = new Sudoku(owner);
        
        int k = 0;
        
        // Iterate string data for board data, skipping all
        // characters that are separators
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                while (boardAsString.charAt(k) != ' ' && (boardAsString.charAt(k) <'0' || boardAsString.charAt(k) > '9')) k++;
                
                s.board[i][j] = Square.fromChar(boardAsString.charAt(k));
                k++;
            }
        }
        
        return s;        
    }
    
    /**
     * Create a Sudoku game from a resource file.
     * @param resourceName resource name to load the game from.
     * @param owner main window containing the Sudoku game.
     */
    public static Sudoku fromResource(String resourceName, MainForm owner) {        
        
        Sudoku sudoku = null;
        StringBuffer sb = new StringBuffer();
        InputStream input = null;
        
        // Read text from resource
        try {
            
            // The lookup goes through StringBuffer's class, so a name without a leading '/'
            // resolves relative to that class's package.
            input = sb.getClass().getResourceAsStream(resourceName);
            
            if (input == null)
                throw new Error("/" + resourceName + ".txt" + " not found in JAR!");

            int ch;

            // Reading stops at end of stream (-1) and also at the first zero byte. Bytes are taken
            // as single characters with no decoding.
            while ((ch = input.read()) > 0)
                sb.append((char)ch);
            
            sudoku = Sudoku.fromString(sb.toString(), owner);            
        }
        catch (IOException e) {
            throw new Error(resourceName + " could not be read: " + e.getMessage());
        }
        finally {
            try { if (input != null) input.close(); } catch (IOException e) { }
        }
                
        return sudoku;        
    }
    
    /**
     * Creates a new set of squares which are a copy of the set
     * held by the current Sudoku game.
     * @return an array of copied squares.
     */
    public Square[][] copy() {
        
        Square nboard[][] = new Square[9][9];
        
        // Copy all squares
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                // Every square must be non-null, or this throws a NullPointerException.
                nboard[i][j] = board[i][j].copy();
            }
        }
        
        return nboard;
    }
    
    /**
     * Overrides current state of the board with another one, given
     * an array of squares to be copied to the internal board.
     * @param board set of squares to be copied to the internal board.
     */
    public void paste(Square[][] board) {
        
        // This builds new Square objects instead of reusing the argument's, so later changes to
        // this board do not reach the caller's array.
        Square nboard[][] = new Square[9][9];

        // Create hard copies
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                nboard[i][j] = new Square();
                nboard[i][j].paste(board[i][j]);
            }
        }
        
        this.board = nboard;
    }
    
    /**
     * Creates a text representation of the board where each square
     * with a read-only value is copied, but any other value is
     * skipped.
     * @return the string representation of the board.
     */
    public String getTemplate() {
        
        StringBuffer sb = new StringBuffer();
        
        for (byte i = 0; i < 9; i++) {
            for (byte j = 0; j < 9; j++) {
                
                // A read-only square with value 0 is written as a space, like any non-read-only
                // square.
                if (board[i][j].readonly && board[i][j].value != 0)
                    sb.append((char)('0'+board[i][j].value));
                else
                    sb.append(' ');
            }
            
            // Each row ends with a newline. fromString skips it as a separator, so the template
            // can be read back.
            sb.append('\n');
        }
        
        return sb.toString();
    }
}
