/*
 * Drives the search window end to end: each test starts the application through Search.main, finds
 * the showing list by searching every open window, runs a scenario on the Swing event thread, and
 * disposes all windows afterwards. Helpers fill the list model, send a simulated right press,
 * locate buttons by their text, and poll for up to five seconds for components or files. The tests
 * therefore need a display, and the drop test moves the real mouse. The browser test reads the
 * BROWSER_LOG environment variable and expects the file at that path to hold the opened address.
 */
package de.galnotia.crossasia.crossasiasearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler.TransferSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WindowTest {

	/**
	 * Every action must show this message when nothing is selected; it is compared with
	 * JOptionPane.getMessage.
	 */
	private static final String noSelection = "Keine Auswahl getroffen! Bitte wählen Sie einen Eintrag aus";
	private JList<String> list;

	@Before
	@SuppressWarnings("unchecked")
	public void open() {
		Search.main(new String[0]);
		// find polls, so this waits until the window is showing and then takes the first list
		// found.
		list = find(JList.class, l -> true);
	}

	@After
	public void close() throws Exception {
		// Disposing every window, including message dialogs and the drop source frame, stops a
		// later test's find from returning leftover components.
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	public void startOpensWindowWithPlaceholder() {
		Window window = find(Window.class, w -> true);
		assertTrue(window.isVisible());
		assertEquals("Galnotia zu Berlin - Crossasia Suche -", window.getTitle());
		assertNotNull(window.getIconImage());
		assertArrayEquals(new Object[] { "Bitte Auswahl hier hinein ziehen" }, entries());
	}

	@Test
	public void copyPutsSelectedEntryOnClipboard() throws Exception {
		// select marks the last entry, so Menzius is selected. The right press must come first
		// because button only finds showing components, so the copy item has to be visible.
		select("Laozi", "Menzius");
		rightPress();
		SwingUtilities.invokeAndWait(() -> button("Auswahl kopieren").doClick());
		assertEquals("Menzius", clipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void deleteRemovesEveryEqualEntry() throws Exception {
		// The last Menzius is the selected one, and the expectation shows that both equal entries
		// go, not only the selected index.
		select("Laozi", "Menzius", "Konfuzius", "Menzius");
		SwingUtilities.invokeAndWait(() -> button("Auswahl löschen").doClick());
		assertArrayEquals(new Object[] { "Laozi", "Konfuzius" }, entries());
	}

	@Test
	public void searchOpensEncodedAddressInBrowser() throws Exception {
		Path log = Paths.get(System.getenv("BROWSER_LOG"));
		// Deleting the log first means waitFor only succeeds on a file written by this search.
		Files.deleteIfExists(log);
		select("Lao Zi & Co ä");
		SwingUtilities.invokeAndWait(() -> button("Suche starten").doClick());
		waitFor(() -> Files.exists(log) ? log : null);
		// Spaces become +, & becomes %26, ä becomes its UTF-8 bytes %C3%A4, and the brackets of
		// the parameter name become %5B and %5D.
		assertEquals(Arrays.asList("http://crossasia.org/ressourcen/search.html?tx_pazpar2_pazpar2%5BqueryString%5D="
				+ "Lao+Zi+%26+Co+%C3%A4"), Files.readAllLines(log));
	}

	@Test
	public void actionsWithoutSelectionOnlyShowMessage() throws Exception {
		select("Laozi");
		SwingUtilities.invokeAndWait(() -> list.clearSelection());
		// Seeding the clipboard lets the final check prove that copy left it untouched.
		clipboard().setContents(new StringSelection("vorher"), null);
		rightPress();
		for (String action : new String[] { "Suche starten", "Auswahl kopieren", "Auswahl löschen" }) {
			AbstractButton button = button(action);
			// invokeLater keeps the test thread free to find and close the pane even if showing it
			// blocks doClick until the dialog closes.
			SwingUtilities.invokeLater(() -> button.doClick());
			JOptionPane pane = find(JOptionPane.class, p -> true);
			assertEquals(action, noSelection, pane.getMessage());
			// Closing the pane's window before the next action stops find from returning the old
			// pane.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		}
		assertArrayEquals(new Object[] { "Laozi" }, entries());
		assertEquals("vorher", clipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void dropAddsTrimmedPiecesAndRemovesPlaceholder() throws Exception {
		JTextField source = new JTextField(" Konfuzius, Laozi ,,Menzius");
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			source.setDragEnabled(true);
			frame.add(source);
			frame.setBounds(500, 100, 300, 80);
			frame.setVisible(true);
			source.selectAll();
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.waitForIdle();
		// from the selected text to the upper half of the placeholder line
		Point from = source.getLocationOnScreen();
		// An offset of (20, 10) from the field's top left lands inside the selected text.
		from.translate(20, 10);
		Point to = list.getLocationOnScreen();
		to.translate(20, 2);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Twenty intermediate moves give the drag a stream of motion events. At step 10, for
		// example, the pointer is halfway.
		for (int step = 1; step <= 20; step++) {
			robot.mouseMove(from.x + (to.x - from.x) * step / 20, from.y + (to.y - from.y) * step / 20);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		// The expectation shows outer spaces trimmed, the empty piece between the two commas
		// dropped, and the placeholder removed.
		assertArrayEquals(new Object[] { "Konfuzius", "Laozi", "Menzius" }, entries());
	}

	@Test
	public void pasteIsRefused() throws Exception {
		select("Laozi");
		TransferSupport paste = new TransferSupport(list, new StringSelection("Menzius"));
		// Importing outside a drop must be refused and leave the model unchanged.
		assertFalse(list.getTransferHandler().importData(paste));
		assertArrayEquals(new Object[] { "Laozi" }, entries());
	}

	/** Fills the list with the entries and selects the last one. */
	private void select(String... entries) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The cast assumes the list uses a DefaultListModel; the model is changed on the event
			// thread.
			DefaultListModel<String> model = (DefaultListModel<String>) list.getModel();
			model.clear();
			for (String entry : entries) {
				model.addElement(entry);
			}
			list.setSelectedIndex(entries.length - 1);
		});
	}

	private void rightPress() throws Exception {
		// The press sits at (10, 10) inside the first row with popupTrigger set to true, so
		// listeners that check isPopupTrigger treat it as a popup request.
		SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3)));
	}

	private Object[] entries() {
		return ((DefaultListModel<String>) list.getModel()).toArray();
	}

	private Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	private AbstractButton button(String text) {
		// Matches the exact text, and the first showing match wins.
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Waits up to five seconds for the probe to give something other than null. */
	private static <T> T waitFor(Supplier<T> probe) {
		for (int tries = 0; tries < 50; tries++) {
			T found = probe.get();
			if (found != null) {
				return found;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Interruption is wrapped in an unchecked exception because Supplier-based callers
				// declare no checked exceptions.
				throw new IllegalStateException(e);
			}
		}
		// An AssertionError makes a timeout count as a test failure.
		throw new AssertionError("nicht gefunden");
	}

	/** Waits for a component of the type in any open window. */
	private <T extends Component> T find(Class<T> type, Predicate<T> test) {
		return waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				T found = find(w, type, test);
				if (found != null) {
					return found;
				}
			}
			return null;
		});
	}

	private <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		// Hidden components, such as closed popup items, are skipped. The search is depth-first
		// and checks a parent before its children.
		if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
