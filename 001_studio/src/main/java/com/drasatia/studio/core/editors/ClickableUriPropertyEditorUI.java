/*
 * Read-only editor that shows a URI property as an underlined link label filling a panel. A left
 * single click opens the binding's current URI through ContentStudio.browse, and a right click
 * shows a popup whose one action copies the value's text to the system clipboard. Nothing here
 * calls setValueToBinding, so the editor only displays the binding and never changes it.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.util.DisposableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The property editor {@code UI} for clickable values.
 * <p/>
 */
public final class ClickableUriPropertyEditorUI extends AbstractPropertyEditorUI<URI> {

    /*
     * The components.
     */
    private JLabel mClickableLabel;
    private JPopupMenu mPopupMenu;
    private JPanel mPanel;

    /**
     * Creates a {@code ClickableUriPropertyEditorUI}.
     *
     * @param binding The {@code AbstractPropertyBinding}.
     */
    public ClickableUriPropertyEditorUI(AbstractPropertyBinding binding, ResourceRecorder resourceRecorder) {
        super(binding, resourceRecorder, URI.class);

        SwingHelper.initialize(this);
    }

    public void initComponents() {
        super.initComponents();

        // Create components
        mPanel = new JPanel();
        mClickableLabel = new JLabel();
        mClickableLabel.setForeground(new Color(0x3399));
        mClickableLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        mClickableLabel.setOpaque(false);
        mPanel.setOpaque(false);
        mPopupMenu = new JPopupMenu();

        // Create popup menu actions
        ConfiguredAction copyAction = new ConfiguredAction("com.drasatia.studio.core.editors.ClickableUriPropertyEditorUI.popupMenu") {

            public void actionPerformed(ActionEvent event) {
                // String.valueOf turns a missing value into the text "null".
                String uri = String.valueOf(mBinding.getValue());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(uri), null);
            }

        };

        // Add actions
        mPopupMenu.add(copyAction);
    }

    public void initListeners() {
        super.initListeners();

        // Add listeners
        mClickableLabel.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent event) {
                if (SwingHelper.isLeftSingleClick(event)) {
                    // Reads the binding directly rather than the label, so the opened URI keeps
                    // any fragment the label text leaves out.
                    URI uri = (URI)mBinding.getValue();

                    try {
                        ContentStudio.browse(uri);

                    } catch (IOException e) {
                        // An IOException from browsing is rethrown unchecked, with the URI in the
                        // message.
                        throw new RuntimeException("Unable to open the selected Uri: " + String.valueOf(uri));
                    }

                } else if (SwingUtilities.isRightMouseButton(event)) {
                    // Show the popup menu
                    mPopupMenu.show(getRootComponent(), event.getX(), event.getY());
                }
            }

        });
    }

    public void initLayout() {
        super.initLayout();

        // Lay out components
        mPanel.setLayout(new BorderLayout());
        // As the only child, centred with no gaps, the label covers the whole panel, so click
        // coordinates relative to the label also place the popup correctly on the panel.
        mPanel.add(mClickableLabel, BorderLayout.CENTER);
    }

    public JComponent getRootComponent() {
        return mPanel;
    }

    public void dispose() {
        DisposableUtil.disposeChildren(mPanel);

        super.dispose();
    }

    @Override
    protected void setValueToUI(URI uri) {
        if (uri == null) {
            mClickableLabel.setText("");

        } else if (uri.isAbsolute()) {
            mClickableLabel.setText("<html><u>" + uri.getScheme() + ":" + uri.getSchemeSpecificPart() + "</u></html>");

        } else {
            // Relative URIs have no scheme, so only the scheme-specific part is shown, e.g.
            // "docs/page#top" shows as "docs/page".
            mClickableLabel.setText("<html><u>" + uri.getSchemeSpecificPart() + "</u></html>");
        }
    }

    protected URI getValueFromUI() {
        // Never reached in this class, since no listener here pushes the UI value to the binding.
        return null;
    }

    /**
     * Left empty, so the label stays clickable even when the binding is read-only or unbound.
     */
    protected void setUIEnabled(boolean isEnaled) {
        // No implementation required
    }

}
