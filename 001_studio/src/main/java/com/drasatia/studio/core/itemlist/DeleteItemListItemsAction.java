/*
 * Swing action that deletes the selected items of an item list, enabled only while at least one
 * row is selected. It collects the edit URIs of the selected items, skipping items that have none,
 * and passes them to ItemList.deleteItems.
 */
package com.drasatia.studio.core.itemlist;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.search.ResultList;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.Validate;

public class DeleteItemListItemsAction extends AbstractAction {

	
	private final ItemList mItemList;
	

	public DeleteItemListItemsAction( final String pResourcePrefix, final ItemList pItemList ) {
		Validate.notNull( pResourcePrefix, "Resource prefix may not be null." );
		Validate.notNull( pItemList, "ItemList may not be null." );
		
		mItemList = pItemList;
		mItemList.getResultList().addListSelectionListener( new ListSelectionListener() {
	
			@Override
			public void valueChanged( final ListSelectionEvent pEvent ) {
				// Intermediate adjusting events are ignored, so the enabled state is updated once
				// per completed selection change.
				if ( !pEvent.getValueIsAdjusting() ) {
					syncEnabledState();
				}
			}
		} );

		// Sets the initial state from whatever is already selected when the action is created.
		syncEnabledState();
	}

	
	private void syncEnabledState() {
		setEnabled( mItemList.getResultList().getSelectedIndex() != -1 );
	}	

	
	@Override
	public void actionPerformed( final ActionEvent pEvent ) {
		final ResultList list = mItemList.getResultList();
		
		// A click while nothing is selected does nothing, even though the action should be
		// disabled then.
		if ( list.getSelectedIndex() != -1 ) {
			final List<String> inboxItemUrisToDelete = new ArrayList<String>();
			final List<ContentReference> selectedValues = list.getSelectedValuesList();
			for ( final ContentReference value : selectedValues ) {
				final String uri = value.getEditURI();
				if ( uri != null ) {
					inboxItemUrisToDelete.add( uri );
				}
			}
			
			mItemList.deleteItems( inboxItemUrisToDelete );
		}
	}
}
