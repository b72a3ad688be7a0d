/*
 * Base for panels that show a group of property editors together. The constructor requires a
 * non-empty editor list with no null elements. initComponents builds an insertion-ordered map from
 * each editor's label to the editor and creates an empty root panel. Subclasses lay out those
 * entries into the panel in initLayout. mEditors and mRootPanel stay null until initComponents has
 * run, so getRootComponent returns null before the init sequence.
 */
package com.drasatia.studio.core.editors.set;

import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.UIInitSequence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

abstract class AbstractPropertySetUI implements UIInitSequence, Disposable {
    
    protected final List<PropertyEditorUI> mPropertyEditorUIs;
    protected final PropertyEditorSupport mPropertyEditorSupport;
    /**
     * The map is keyed by label so that layout code can place each label beside its editor, and it
     * keeps the order of the editor list.
     */
    protected Map<JLabel, PropertyEditorUI> mEditors;
    protected JPanel mRootPanel;
        
    public AbstractPropertySetUI(
            List<PropertyEditorUI> pPropertyEditorUIs,
            PropertyEditorSupport pPropertyEditorSupport) {
        Validate.notEmpty(pPropertyEditorUIs, "PropertyEditorUIs may not be null or empty");
        Validate.noNullElements(pPropertyEditorUIs, "PropertyEditorUIs may not contain null elements");
        Validate.notNull(pPropertyEditorSupport, "PropertyEditorSupport may not be null");
        
        mPropertyEditorUIs = pPropertyEditorUIs;
        mPropertyEditorSupport = pPropertyEditorSupport;
    }
    
    @Override
    public void initModels() {
        // Nothing to do.
    }

    @Override
    public void initCommands() {
        // Nothing to do.
    }

    @Override
    public void initComponents() {
        // Uses a LinkedHashMap so the editors appear in the same order as the list passed to the
        // constructor.
        mEditors = new LinkedHashMap<JLabel, PropertyEditorUI>(mPropertyEditorUIs.size());
        final ResourceMap rm = Application.getInstance().getContext().getResourceMap();   
        for(PropertyEditorUI editor : mPropertyEditorUIs) {
            JLabel label = mPropertyEditorSupport.getPropertyLabel(editor);
            // Puts the text to the left of the icon, so the lock icon is drawn after the label
            // text.
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            // The default not-locked icon is set only when the label has none, so an icon that is
            // already set is kept.
            if(label.getIcon() == null) {
                label.setIcon(rm.getIcon("com.drasatia.studio.core.locking.notLockedIcon"));
            }
            // JLabel keeps identity equality, so a distinct label per editor gives one entry per
            // editor.
            mEditors.put(label, editor);
        }
        mRootPanel = new JPanel();
    }

    @Override
    public void initListeners() {
        // Not known in base class.           
    }

    @Override
    public void initState() {
        // Not known in base class.
    }

    @Override
    public void dispose() {
        // Not known in base class.        
    }

    /**
     * Returns the panel that subclasses fill in initLayout.
     */
    public JComponent getRootComponent() {
        return mRootPanel;
    }

}
