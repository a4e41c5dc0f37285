/*
 * Builds a window kept on top of others, into which the user drags text that becomes search terms
 * in a list. The user selects one term, then opens a CrossAsia search for it in the default
 * browser, copies it to the clipboard from a right-click menu, or deletes it. Every handler reads
 * the shared list model and its JList. The drop handler fills the model, removes the starting
 * placeholder entry, and keeps the insertion index consistent. The other handlers act on the
 * current selection and show a message dialog when nothing is selected.
 */
package de.galnotia.crossasia.crossasiasearch;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Window extends JFrame {

	private static final long serialVersionUID = 1L;
	private DefaultListModel<String> model;
	private JList<String> searchTermList;
	private JScrollPane left;
	private JPopupMenu kontextMenu;
	private static final String tooltipNoSelection = "Keine Auswahl getroffen! Bitte wählen Sie einen Eintrag aus";
	private static final String tooltipListEmpty = "Bitte ziehen Sie den ausgewählten Text in dieses Fenster!";

	public Window() {
		super();
		try {
			// The look and feel is set before any component is created so that all of them pick it
			// up. If setting it fails, the error is only shown in a dialog and the default look
			// stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		} catch (InstantiationException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		} catch (IllegalAccessException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		} catch (UnsupportedLookAndFeelException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}

		this.setTitle("Galnotia zu Berlin - Crossasia Suche -");
		ImageIcon icon = new ImageIcon(Window.class.getResource("/images/xalogo.png"));

		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setSize(400, 600);
		this.setVisible(true);
		this.setAlwaysOnTop(true);
		this.setIconImage(icon.getImage());
		this.setLayout(new FlowLayout());

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));

		left = new JScrollPane();
		left.setPreferredSize(new Dimension(250, 400));
		left.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel right = new JPanel();
		right.setPreferredSize(new Dimension(150, 400));

		model = new DefaultListModel<String>();
		// This placeholder text must match the literal that ListHandler searches for, or it will
		// never be removed.
		model.add(0, "Bitte Auswahl hier hinein ziehen");
		searchTermList = new JList<String>(model);
		// INSERT mode reports drop indexes between rows, which ListHandler uses as the insertion
		// position.
		searchTermList.setDropMode(DropMode.INSERT);
		searchTermList.setDragEnabled(true);
		searchTermList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only this handler lets text dropped from other applications reach the model.
		searchTermList.setTransferHandler(new ListHandler());
		searchTermList.setToolTipText(tooltipListEmpty);
		searchTermList.setValueIsAdjusting(true);
		searchTermList.setAutoscrolls(true);

		kontextMenu = new JPopupMenu();
		JMenuItem clipboard = new JMenuItem("Auswahl kopieren");
		clipboard.addActionListener(getClipboardHandler());
		kontextMenu.add(clipboard);

		searchTermList.addMouseListener(getPopUpHandler());

		JButton searchButton = new JButton("Suche starten");
		searchButton.setPreferredSize(new Dimension(150, 50));
		searchButton.addActionListener(getSearchHandler());
		JButton searchDelete = new JButton("Auswahl löschen");
		searchDelete.setPreferredSize(new Dimension(150, 50));
		searchDelete.addActionListener(getDeletionHandler());

		right.add(searchButton);
		right.add(searchDelete);

		left.getViewport().add(searchTermList);
		panel.add(left);
		panel.add(right);

		this.add(panel);
		this.pack();
	}

	private ActionListener getSearchHandler() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String query = searchTermList.getSelectedValue();
				if (query != null) {
					try {
						// The term must be encoded before it is appended to the query string. For
						// example, "a b" becomes "a+b", and a comma becomes "%2C".
						query = URLEncoder.encode(query, "UTF-8");
						Desktop desktop = null;
						// getDesktop is only called when supported, so desktop stays null on
						// platforms without Desktop support and the user gets a message instead.
						if(Desktop.isDesktopSupported()){
							desktop = Desktop.getDesktop();
						}
						if (desktop == null) {
							JOptionPane.showMessageDialog(left, "Browser kann nicht geöffnet werden!");
							return;
						}
						// The encoded term goes into the queryString parameter. That parameter's
						// brackets are already percent-encoded in the literal as %5B and %5D.
						desktop.browse(
								new URI("http://crossasia.org/ressourcen/search.html?tx_pazpar2_pazpar2%5BqueryString%5D=" + query));
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(left,
								"Browser kann nicht geöffnet werden! " + e1.getMessage());
					} catch (URISyntaxException e1) {
						JOptionPane.showMessageDialog(left,
								"Suchbegriff zu komplex " + e1.getMessage());
					}
				} else {
					JOptionPane.showMessageDialog(left, tooltipNoSelection);
							
				}
			}
		};
	}

	private MouseAdapter getPopUpHandler() {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The equality test requires the right button with no modifier keys held, so Shift
				// plus right-click opens nothing. The menu appears at a fixed offset inside the
				// list, not at the cursor.
				if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
					kontextMenu.show(searchTermList, 5, 5);
				}
			}
		};
	}

	private ActionListener getClipboardHandler() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
				if (searchTermList.getSelectedValue() != null) {
					// Passing null as the owner means no callback is made when another program
					// replaces the clipboard contents.
					c.setContents(new StringSelection(searchTermList.getSelectedValue()), null);
				} else {
					JOptionPane.showMessageDialog(left, tooltipNoSelection);
				}
			}
		};
	}

	private ActionListener getDeletionHandler() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String query = searchTermList.getSelectedValue();
				if (query != null) {
					// Every entry equal to the selected text is removed, duplicates included. For
					// example, [a, b, a] with "a" selected leaves [b].
					String[] queryArray = new String[model.size()];
					model.copyInto(queryArray);
					// iterate backwards so removals do not shift the remaining positions
					for(int position = queryArray.length - 1; position >= 0; position--){
						if(query.equals(queryArray[position])){
							model.remove(position);
						}
					}
				} else {
					JOptionPane.showMessageDialog(left, tooltipNoSelection);
				}
				
			}
		};
	}
	
	private class ListHandler extends TransferHandler {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean canImport(TransferSupport support) {
			// Paste and other non-drop transfers are refused, so the list can only be filled by
			// dragging.
			if(!support.isDrop()){
				return false;
			}
			// Forcing COPY keeps the drag source from deleting the text it handed over.
			support.setDropAction(COPY);
			return support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if(!canImport(support)){
				return false;
			}
			Transferable transferable = support.getTransferable();
			String line;
			try{
				// Any failure while reading the dragged data rejects the whole drop without
				// changing the model.
				line = (String) transferable.getTransferData(DataFlavor.stringFlavor);
			} catch(Exception e){
				return false;
			}
			// The cast holds because this handler is only installed on a JList.
			JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
			int index = dl.getIndex();
			
			// Commas separate terms. For example, "Peking, Shanghai,,Xi'an" yields "Peking",
			// "Shanghai" and "Xi'an", because empty pieces are skipped and the rest are trimmed.
			String[] data = line.split(",");
			
			for(String item: data){
				if(!item.isEmpty()){
					model.add(index++, item.trim());	
				}
				// drop the initial placeholder entry once real terms arrive, also when they were
				// dropped above it
				int placeholder = model.indexOf("Bitte Auswahl hier hinein ziehen");
				if(placeholder >= 0){
					model.remove(placeholder);
					if(placeholder < index){
						// The index is lowered when the placeholder sat above it, so the next term
						// still lands right after the previous one. For example, a drop at index 1
						// below the placeholder inserts at 1, the index becomes 2, the placeholder
						// at 0 is removed, and the index returns to 1.
						index--;
					}
				}
			}
			return true;
		}
	}
}
