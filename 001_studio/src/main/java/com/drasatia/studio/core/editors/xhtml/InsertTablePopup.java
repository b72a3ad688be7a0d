/*
 * Inserts a new table sized from a table selection menu: the menu's action reads the chosen
 * columns and rows, createTable builds the elements in the editor kit's document, and an Insertion
 * named "Table Inserted" places it.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.realobjects.edf.XMLEditorKit;
import com.realobjects.edf.editop.Insertion;
import com.realobjects.util.dom.DOMToolkit;
import com.realobjects.util.swing.TableSelectionMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InsertTablePopup extends TableSelectionMenu {

	private XMLEditorKit mEditorKit = null;

	public InsertTablePopup(XMLEditorKit pEditorKit) {
		this.mEditorKit = pEditorKit;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent pE) {
				// Columns first, matching the order tableCreated and createTable expect.
				tableCreated(getColumns(), getRows());
			}
		});
	}

	public void tableCreated(int pColumns, int pRows) {
		Insertion insertion = new Insertion(mEditorKit);
		insertion.setNode(createTable(pColumns, pRows));
		insertion.setPresentationName("Table Inserted");
		insertion.setCaretUpdate(2);
		insertion.perform();
	}

	private Node createTable(int pColumns, int pRows) {
		Document document = mEditorKit.getDocument();
		if (document != null) {
			// New elements take the document element's namespace, so the table matches the
			// existing markup.
			String nameSpace = DOMToolkit.lookupNamespaceURI(document.getDocumentElement());
			Element table = document.createElementNS(nameSpace,"table");
			// Rows outer, cells inner: 3 columns and 2 rows give two tr elements with three td
			// each.
			for (int r = 0; r < pRows; r++) {
				Element tableRow = document.createElementNS(nameSpace, "tr");
				table.appendChild(tableRow);
				for (int c = 0; c < pColumns; c++) {
					Element tableCell = document.createElementNS(nameSpace, "td");
					// Each cell gets a no-break space, so no cell starts empty.
					tableCell.appendChild(document.createTextNode("\u00A0"));
					tableRow.appendChild(tableCell);
				}
			}
			return table;
		}
		// Without a document no table is built.
		return null;
	}

}
