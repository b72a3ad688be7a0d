package com.drasatia.studio.core.search;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.Metadata;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer which shows the icon of the content type named by the string value of
 * the cell, with the type's label as tooltip. If no content type is found, the generic icon
 * is shown and the string value is used as tooltip.
 *
 */
public class ContentTypeCellRenderer extends DefaultTableCellRenderer {

    private final Icon mGenericTypeIcon;
    /**
     * Creates an instance, taking the icon to use if there is no content descriptor matching
     * the cell's string value.
     *
     * @param pGenericIcon a generic icon to represent the type of the cell.
     */
    public ContentTypeCellRenderer(Icon pGenericIcon) {
        mGenericTypeIcon = pGenericIcon;
    }

    @Override
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected,
                                                   boolean pHasFocus, int pRow, int pColumn) {
        // String.valueOf turns a null cell into "null", so the lookup and tooltip get that text
        // instead of failing.
        String value = String.valueOf(pValue);
        ContentDescriptor descriptor = 
            ContentStudio.getInstance().getMetadata().getContentDescriptor(value);
        // Passing null leaves the cell without text, so only the icon is shown.
        super.getTableCellRendererComponent(pTable, null, pIsSelected, pHasFocus, pRow, pColumn);
        setVerticalAlignment(SwingConstants.CENTER);
        setHorizontalAlignment(SwingConstants.CENTER);
        setIcon(getSmallIconForContentType(descriptor));
        setToolTipText(descriptor == null ? value : descriptor.getLabel());
        return this;
    }

   

    private Icon getSmallIconForContentType(ContentDescriptor pDescriptor) {
        Icon smallContentTypeIcon = null;
        if (pDescriptor != null) {
            Metadata metadata = ContentStudio.getInstance().getMetadata();
            smallContentTypeIcon = metadata.getSmallIconForContentType(pDescriptor);
        }
        
        // The generic icon is used both when no descriptor matches and when the metadata has no
        // small icon for it.
        return smallContentTypeIcon != null ? smallContentTypeIcon : mGenericTypeIcon;
    }

    

}
