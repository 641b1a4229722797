/*
 * Lists the given puzzle names and reports the user's choice to the canvas through notifySelected:
 * the chosen entry's text, or null when Cancel is pressed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PuzzleMenu extends List implements CommandListener {
	private SudokuCanvas game;
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	public PuzzleMenu(SudokuCanvas soleCanvas, Vector puzzleNames) {
		super("Select sudoku", List.IMPLICIT);

		game = soleCanvas;

		// build menu
		for (Enumeration e = puzzleNames.elements(); e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			// no images
			append(name, null);
		}
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// An IMPLICIT list fires SELECT_COMMAND when an entry is chosen, so the currently selected
		// index gives the picked name.
		if (c == SELECT_COMMAND) {
			game.notifySelected(getString(getSelectedIndex()));
			return;
		}
		if (c == cancelCommand) { game.notifySelected(null); return; }
	}
}
