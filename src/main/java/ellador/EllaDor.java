/*
 * Runs the game as a MIDlet: the constructor reads puzzle names from /list.txt, and the first
 * startApp shows a MainForm through playAgain, turning any exception or error there into an alert
 * that stays until dismissed. playAgain either rebuilds the board from the template of the
 * MainForm already on screen or loads a named puzzle resource, and MainForm calls back into it to
 * reset, replay or switch puzzles.
 */
package ellador;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class EllaDor extends MIDlet {

    Vector sudokuList;
    
    public EllaDor() throws IOException {
        sudokuList = readSudokuList();
    }
    
    protected void startApp() throws MIDletStateChangeException {
        Displayable current = Display.getDisplay(this).getCurrent();

        // Only a first start has nothing on screen; resuming after pauseApp keeps whatever display
        // is current.
        if (current == null) {
            try {
                playAgain(null);
            } catch (Exception e) {
                Alert a = new Alert(e.getMessage(), e.toString(), null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(a);
                e.printStackTrace();
            } catch (Error e) {
                Alert a = new Alert(e.getMessage(), e.toString(), null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(a);
                e.printStackTrace();
            }
        }
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    
    public void exit() {
        this.notifyDestroyed();
    }
    
    public void playAgain(String sudokuName) {
        String template = null;
        String existingSudokuName = null;
        try {
            // A ClassCastException (another screen such as the Selector is current) or a
            // NullPointerException (nothing shown) leaves template null, so the puzzle is loaded
            // by name instead.
            MainForm mf = (MainForm)Display.getDisplay(this).getCurrent();
            template = mf.sudoku.getTemplate();
            existingSudokuName = mf.sudokuName;
        } catch (ClassCastException cce) {
        } catch (NullPointerException npe) {
        }

        // When a template is found, the current form's own name is kept and the sudokuName
        // argument is not used.
        if (template == null)
            Display.getDisplay(this).setCurrent(new MainForm(this, sudokuList, sudokuName, null));
        else
            Display.getDisplay(this).setCurrent(new MainForm(this, sudokuList, existingSudokuName, template));
    }

    private Vector readSudokuList() {
        Vector result = new Vector();

        StringBuffer b = new StringBuffer();
        InputStream is = null;
        try {
            is = b.getClass().getResourceAsStream("/list.txt");
            if (is == null) throw new Error("/list.txt not found in JAR!");
            
            int c;
            // Names are split on characters below 32: each run of characters at 32 or above
            // becomes one entry, empty runs are skipped, and a read of 0 or end of stream (-1)
            // stops the loop; for example "easy\r\nhard" gives "easy" and "hard".
            while ((c = is.read()) > 0) {
                while (c > 0 && c < 32) {
                    c = is.read();
                }
                while (c > 0 && c >= 32) {
                    b.append((char)c);
                    c = is.read();
                }
                if (b.length() > 0)
                    result.addElement(b.toString());
                b = new StringBuffer();
            }
            // If an IOException occurs, the names collected up to that point are returned by the
            // final statement.
            return result;
        } catch (IOException ioe) {
        } finally {
            try { if (is != null) is.close(); } catch (IOException ioe) { }
        }

        return result;
    }

}
