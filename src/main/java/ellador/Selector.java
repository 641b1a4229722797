/*
 * Shows the puzzle names as an implicit list; choosing one passes its name to
 * MainForm.notifySelected, and Cancel passes null so the current game resumes.
 */
package ellador;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Selector extends List implements CommandListener {

    private MainForm owner;

    private Command comCancel = new Command("Cancel", Command.CANCEL, 1);

    public Selector(MainForm owner, Vector sudokuList) {
        super("Select sudoku", List.IMPLICIT);
        this.owner = owner;
        Enumeration e = sudokuList.elements();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            this.append(name, null);
        }
        this.addCommand(comCancel);
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // In an IMPLICIT list, picking an entry fires List.SELECT_COMMAND.
        if (c == List.SELECT_COMMAND) {
            owner.notifySelected(this.getString(this.getSelectedIndex()));
        } else if (c == comCancel) {
            owner.notifySelected(null);
        }
    }

}
