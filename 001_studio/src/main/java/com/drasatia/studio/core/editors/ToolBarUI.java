/*
 * Builds a content editor's toolbar from four parts: a metadata bar, a standard XHTML button bar,
 * a user-defined XHTML button bar and a button bound to the given side-bar action. initComponents
 * creates these parts and initLayout places them, so initComponents must run first or initLayout
 * dereferences null fields. initLayout uses one row when the user-defined bar has no child
 * components and two rows otherwise. dispose hands cleanup to the recorder passed in, and the
 * metadata bar is registered with that recorder.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.core.editors.metadata.MetadataBarUI;
import com.drasatia.studio.core.editors.xhtml.UserDefinedXHTMLButtonBar;
import com.drasatia.studio.core.editors.xhtml.XHTMLButtonBar;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.Validate;

final class ToolBarUI implements UIInitSequence, Disposable {
    private final AbstractContentEditor mContentEditor;
    private final Action mToggleSideBarAction;
    private final ResourceRecorder mResourceRecorder;

    private JPanel mRootPanel;
    private MetadataBarUI mMetadataBarUI;
    private XHTMLButtonBar mXHTMLButtonBar;
    private UserDefinedXHTMLButtonBar mUserDefinedXHTMLButtonBar;
    private JButton mSideBarToggleButton;

    /**
     * All three arguments are required; Validate throws IllegalArgumentException on null before
     * any field is set.
     */
    public ToolBarUI(final AbstractContentEditor pContentEditor, final Action pToggleSideBarAction, final ResourceRecorder pResourceRecorder) {
        Validate.notNull(pContentEditor, "ContentEditor may not be null");
        Validate.notNull(pToggleSideBarAction, "ToggleSideBarAction may not be null");
        Validate.notNull(pResourceRecorder, "ResourceRecorder may not be null");
        mContentEditor = pContentEditor;
        mToggleSideBarAction = pToggleSideBarAction;
        mResourceRecorder = pResourceRecorder;

        SwingHelper.initialize(this);
    }

    public void initModels() {
    }

    public void initCommands() {
    }

    public void initComponents() {
        final ComponentFactory componentFactory = ComponentFactory.getInstance();
        
        mRootPanel = new JPanel();

        // The metadata bar gets its own child recorder and is itself added to this editor's
        // recorder, whose disposeAll is what dispose calls.
        mMetadataBarUI = new MetadataBarUI(mContentEditor, mResourceRecorder.createChild());
        mResourceRecorder.add(mMetadataBarUI);

        mXHTMLButtonBar = new XHTMLButtonBar(mContentEditor);
        mUserDefinedXHTMLButtonBar = new UserDefinedXHTMLButtonBar(mContentEditor);

        mSideBarToggleButton = componentFactory.createButton(mToggleSideBarAction);
        // The button is transparent, so it shows the toolbar's background, and unfocusable, so
        // clicking it does not take keyboard focus from the component that has it.
        mSideBarToggleButton.setOpaque(false);
        mSideBarToggleButton.setFocusable(false);
    }

    public void initListeners() {
    }

    public void initLayout() {
        mSideBarToggleButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        final CellConstraints cellConstraints = new CellConstraints();

        // Two-row case. The columns are preferred width, a growing gap, preferred width and a 2dlu
        // margin. Row one holds the metadata bar in column 1 and the XHTML bar across columns 2 to
        // 4; row two holds the user-defined bar across columns 1 and 2 and the toggle button
        // right-aligned in column 3. The gray bottom lines on the first-row bars separate the two
        // rows.
        if (mUserDefinedXHTMLButtonBar.getRootComponent().getComponentCount() > 0) {
            mMetadataBarUI.getRootComponent().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.GRAY));
            mXHTMLButtonBar.getRootComponent().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            mUserDefinedXHTMLButtonBar.getRootComponent().setBorder(Borders.createEmptyBorder("0dlu, 2dlu, 0dlu, 2dlu"));
            mRootPanel.setLayout(new FormLayout("p, 5dlu:g, p, 2dlu", "f:p, f:p"));
            mRootPanel.add(mMetadataBarUI.getRootComponent(), cellConstraints.xy(1, 1));
            mRootPanel.add(mXHTMLButtonBar.getRootComponent(), cellConstraints.xyw(2, 1, 3));
            mRootPanel.add(mUserDefinedXHTMLButtonBar.getRootComponent(), cellConstraints.xyw(1, 2, 2));
            mRootPanel.add(mSideBarToggleButton, cellConstraints.xy(3, 2, "r, c"));
        } else {
            // One-row case: only a gray line on its right divides the metadata bar from the XHTML
            // bar, which sits in the growing column, and the toggle button goes in column 3.
            mMetadataBarUI.getRootComponent().setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
            mRootPanel.setLayout(new FormLayout("p, 5dlu:g, p, 2dlu", "f:p"));
            mRootPanel.add(mMetadataBarUI.getRootComponent(), cellConstraints.xy(1, 1));
            mRootPanel.add(mXHTMLButtonBar.getRootComponent(), cellConstraints.xy(2, 1));
            mRootPanel.add(mSideBarToggleButton, cellConstraints.xy(3, 1, "r, c"));
        }
    }

    public void initState() {
    }

    public JComponent getRootComponent() {
        return mRootPanel;
    }

    public void dispose() {
        mResourceRecorder.disposeAll();
    }
}
