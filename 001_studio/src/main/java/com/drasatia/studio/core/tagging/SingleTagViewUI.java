/*
 * Shows one tag as a transparent row: the tag's label text beside a small close-icon button that
 * fires the remove action the caller supplies. The tag and action are stored before
 * SwingHelper.initialize because initComponents and initLayout read them. initLayout also expects
 * the label and button that initComponents creates, so initComponents must run first.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.TagRelation;
import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.plaf.metal.MetalIconFactory;

import org.apache.commons.lang.StringUtils;

public class SingleTagViewUI extends JPanel implements UIInitSequence {
    protected JLabel mTagTextLabel;
    protected JButton mRemoveButton;
    protected Action mRemoveAction;
    protected TagRelation mTag;

    public SingleTagViewUI(TagRelation pTag, Action pRemoveAction) {
        mTag = pTag;
        mRemoveAction = pRemoveAction;
        SwingHelper.initialize(this);
    }

    public void initModels() {
    }

    public void initCommands() {
    }

    public void initComponents() {
        mTagTextLabel = new JLabel(mTag.getLabel());
        mTagTextLabel.setOpaque(false);

        mRemoveButton = new JButton(mRemoveAction);
        // Replaces whatever icon the JButton took from the action, so every remove button shows
        // the same close icon.
        mRemoveButton.setIcon(new MetalIconFactory.PaletteCloseIcon());
        if (Platform.get() != Platform.Windows) {
            // Outside Windows, drop the button's content area and border.
            mRemoveButton.setContentAreaFilled(false);
            mRemoveButton.setBorder(BorderFactory.createEmptyBorder());
        }
        mRemoveButton.setOpaque(false);
        // Not focusable, so clicking remove leaves keyboard focus where it was.
        mRemoveButton.setFocusable(false);

        setOpaque(false);
    }

    public void initListeners() {
    }

    public void initLayout() {
        setLayout(new FormLayout("p, p", "p"));
        CellConstraints cc = new CellConstraints();

        String tooltip = mTag.getTitle();
        // isNotBlank treats null, empty and whitespace-only titles alike, so a title of "  " falls
        // back to the tag's label.
        tooltip = StringUtils.isNotBlank(tooltip) ? tooltip : mTag.getLabel();
        // The html wrapper makes Swing render the tooltip text as HTML.
        mTagTextLabel.setToolTipText("<html>" + tooltip + "</html>");
        add(mTagTextLabel, cc.xy(1, 1));

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(mRemoveButton);
        toolbar.setOpaque(false);
        add(toolbar, cc.xy(2, 1));
    }

    public void initState() {
    }

    public JComponent getRootComponent() {
        return this;
    }
}
