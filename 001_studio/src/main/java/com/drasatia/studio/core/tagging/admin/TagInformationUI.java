/*
 * Shows one tag's title, description and aliases in a panel and sends each edit to the server. The
 * UIInitSequence callbacks build the models, actions, components, listeners, layout and first
 * state; setTag then fills the panel through updateUI and updateEditAction. When an EditableTextUI
 * stops editing, its listener copies mTag into a new AbderaTagEntry, changes one field and runs
 * UpdateTagTask on the context's task service. The task stores the entry with client.update and
 * reads it back. If the panel still shows the tag with the same self URI, the returned entry
 * replaces mTag.
 */
package com.drasatia.studio.core.tagging.admin;

import com.drasatia.abdera.vdf.Payload;
import com.drasatia.abdera.vdf.VDFExtensionFactory;
import com.drasatia.abdera.vdf.VList;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.TabFocusTraversalKeylistener;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.EditableTextUI;
import com.drasatia.swing.PanelList;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.dialog.StandardDialogConfiguration;
import com.drasatia.swing.dialog.StandardDialogs;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.text.JTextComponent;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beans.AbstractBean;

/**
 * mTag may be null, and then the whole tag panel is hidden. Edits are made on an AbderaTagEntry
 * copy of mTag, and mTag is only replaced when an update task succeeds.
 */
public final class TagInformationUI extends AbstractBean implements UIInitSequence,
        Disposable {

    private final TagAdminDialogContext mContext;
    /**
     * Supplies the label and empty-field texts; error dialogs use the context's resource map
     * instead.
     */
    private final ResourceMap mResourceMap = Application.getInstance()
            .getContext()
            .getResourceMap();

    /**
     * Holds the aliases shown by mAliasList; updateUI clears it and refills it from mTag, and
     * removeAlias drops an entry from it at once.
     */
    private ArrayListListModel<String> mAliasModel;
    private Action mEditAction;

    private JPanel mRootPanel;
    private JPanel mTagPanel;
    private EditableTextUI mTitleTextUI;
    private JLabel mDescriptionLabel;
    private EditableTextUI mDescriptionTextUI;
    private JLabel mAliasLabel;
    private PanelList<String> mAliasList;
    private EditableTextUI mAddAliasTextUI;
    /**
     * The tag on display, set through setTag; the editability checks and every edit copy read it.
     */
    private TagEntry mTag;
    private JSeparator mDescriptionSeparator;
    private JSeparator mAliasSeparator;

    public TagInformationUI(final TagAdminDialogContext pContext) {
        Validate.notNull(pContext, "Context may not be null");

        mContext = pContext;

        // The init callbacks depend on one another: initComponents passes mAliasModel from
        // initModels to the alias list, and initState enables mEditAction from initCommands, so
        // models and commands must exist before components and state.
        SwingHelper.initialize(this);
    }

    @Override
    public void initModels() {
        mAliasModel = new ArrayListListModel<String>();
    }

    @Override
    public void initCommands() {
        mEditAction = new EditTagAction();
    }

    @Override
    public void initComponents() {
        final ComponentFactory componentFactory = ComponentFactory.getInstance();

        mRootPanel = new JPanel();
        mTagPanel = new JPanel();
        mTitleTextUI = new EditableTextUI(StringUtils.EMPTY, false);
        mDescriptionSeparator = createSeparator();
        mDescriptionTextUI = new EditableTextUI(mResourceMap
                .getString("com.drasatia.studio.core.tagging.admin.TagInformationUI.descriptionTextUI.emptyText"),
                true);
        mDescriptionLabel = componentFactory.createLabelFor(mDescriptionTextUI
                .getRootComponent(),
                mResourceMap.getString("com.drasatia.studio.core.tagging.admin.TagInformationUI.descriptionLabel.text"));

        mAliasSeparator = createSeparator();
        // Builds one row per alias, with a selectable label and a remove button; a null alias
        // yields no component. The row reads mTag when it is built, so rows must only be created
        // while a tag is set, as updateUI does after its null check.
        mAliasList = new PanelList<String>(new PanelList.ComponentFactory<String>() {

            @Override
            public JComponent createComponent(final String pAlias) {
                if (pAlias == null) {
                    return null;
                }
                final JTextComponent aliasLabel = componentFactory
                        .createSelectableLabel(pAlias, false);
                final JButton removeButton = componentFactory
                        .createRolloverButton(new RemoveAliasAction(pAlias));
                // The Metal palette close icon serves as the remove glyph; the button and its
                // toolbar are made non-opaque so the list background shows through.
                removeButton.setIcon(new MetalIconFactory.PaletteCloseIcon());
                removeButton.setOpaque(false);

                final JToolBar toolBar = new JToolBar();
                toolBar.setFloatable(false);
                toolBar.setOpaque(false);
                toolBar.add(removeButton);

                final JPanel panel = new JPanel(new FormLayout("p, p", "p"));
                panel.setOpaque(false);

                final CellConstraints cellConstraints = new CellConstraints();
                panel.add(aliasLabel, cellConstraints.xy(1, 1));
                panel.add(toolBar, cellConstraints.xy(2, 1));

                // Same test as updateUI: the remove button is only shown for a plain tag (not a
                // tag structure) that the user may administer while the dialog is in NAVIGATE
                // mode.
                final boolean editable = !mTag.isTagStructure()
                        && mContext.hasTagAdminPermission(mTag)
                        && mContext.getMode() == DialogMode.NAVIGATE;
                toolBar.setVisible(editable);

                return panel;
            }
        }, mAliasModel);

        mAddAliasTextUI = new EditableTextUI(mResourceMap
                .getString("com.drasatia.studio.core.tagging.admin.TagInformationUI.addAliasTextUI.emptyText"),
                false);
        mAliasLabel = componentFactory.createLabelFor(mAddAliasTextUI
                .getRootComponent(),
                mResourceMap.getString("com.drasatia.studio.core.tagging.admin.TagInformationUI.aliasLabel.text"));
    }

    @Override
    public void initListeners() {
        // Runs both when editing starts and when it ends. On ending with blank text, the field is
        // put back into editing and an error is shown, so a blank title never reaches setTitle.
        // Calling updateEditAction each time keeps the Edit action disabled while any field is
        // editing.
        mTitleTextUI.addPropertyChangeListener("editing", new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                if (!mTitleTextUI.isEditing()) {
                    final String title = mTitleTextUI.getText();
                    if (StringUtils.isBlank(title)) {
                        mTitleTextUI.setEditing(true);
                        StandardDialogs.showErrorMessageDialog(getRootComponent(),
                                new StandardDialogConfiguration(mContext.getResourceMap(),
                                        "com.drasatia.studio.core.tagging.admin.TagInformationUI.blankTagName",
                                        new String[0],
                                        new String[0],
                                        new String[0]));
                    } else {
                        setTitle(title);
                    }
                }
                updateEditAction();
            }
        });
        // A blank description is allowed; setDescription skips the server call when the text
        // equals the current description.
        mDescriptionTextUI.addPropertyChangeListener("editing", new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                if (!mDescriptionTextUI.isEditing()) {
                    setDescription(mDescriptionTextUI.getText());
                }
                updateEditAction();
            }
        });
        mDescriptionTextUI.getRootComponent()
                .addKeyListener(new TabFocusTraversalKeylistener());

        mAddAliasTextUI.addPropertyChangeListener("editing", new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                if (!mAddAliasTextUI.isEditing()) {
                    final String alias = mAddAliasTextUI.getText();
                    // The field is cleared before addAlias so it is empty for the next alias,
                    // whatever the outcome; addAlias ignores blank input.
                    mAddAliasTextUI.setText(StringUtils.EMPTY);
                    addAlias(alias);
                }
                updateEditAction();
            }
        });

        // Lets plain Up and Down arrows move focus between the title, description and add-alias
        // fields.
        mTitleTextUI.getRootComponent().addKeyListener(new UpAndDownKeyListener());
        mDescriptionTextUI.getRootComponent().addKeyListener(new UpAndDownKeyListener());
        mAddAliasTextUI.getRootComponent().addKeyListener(new UpAndDownKeyListener());

        // A mode change alters who may edit, so the field editability and the Edit action are
        // recomputed.
        mContext.addPropertyChangeListener("mode", new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent pEvent) {
                updateUI();
                updateEditAction();
            }
        });
    }

    /**
     * Only a title change asks the task to refresh the context afterwards (second argument true);
     * description and alias edits pass false. For example, renaming "Sports" to "Sport" copies the
     * tag, sets the new title and sends it.
     */
    private void setTitle(final String pTitle) {
        // An unchanged title returns early and avoids a server round trip.
        if (pTitle.equals(mTag.getTitle())) {
            return;
        }

        final TagEntry tag = new AbderaTagEntry(mTag);
        tag.setTitle(pTitle);

        updateTag(tag, true);
    }

    private void setDescription(final String pDescription) {
        if (pDescription.equals(mTag.getDescription())) {
            return;
        }

        final TagEntry tag = new AbderaTagEntry(mTag);
        tag.setDescription(pDescription);

        updateTag(tag);
    }

    private void addAlias(final String pAlias) {
        if (StringUtils.isBlank(pAlias)) {
            return;
        }

        final TagEntry tag = new AbderaTagEntry(mTag);
        // The alias is trimmed before it is stored, so "  news " becomes "news"; blank input was
        // rejected above.
        tag.addAlias(StringUtils.trim(pAlias));

        updateTag(tag);
    }

    private void removeAlias(final String pAlias) {
        // The alias is removed from the model first so the row disappears before the server
        // answers; the tag copy without it is then sent.
        mAliasModel.remove(pAlias);

        final TagEntry tag = new AbderaTagEntry(mTag);
        tag.removeAlias(pAlias);

        updateTag(tag);
    }

    /**
     * Lays the title, description and alias section out in a single middle column of a FormLayout,
     * with separators spanning all three columns. The content sits on a list-coloured panel with a
     * grey bottom line.
     */
    @Override
    public void initLayout() {
        mTagPanel.setOpaque(false);

        // The title is shown in a 20pt version of the field's own font.
        mTitleTextUI.getRootComponent()
                .setFont(mTitleTextUI.getRootComponent().getFont().deriveFont(20f));

        mDescriptionLabel.setForeground(Color.LIGHT_GRAY);
        mAliasLabel.setForeground(Color.LIGHT_GRAY);

        // A left padding equal to the description field's left inset lines up the title, labels
        // and alias list with the text inside the description field.
        final Insets insets = mDescriptionTextUI.getRootComponent().getInsets();
        final Border paddingBorder = BorderFactory.createEmptyBorder(0,
                insets.left,
                0,
                0);

        mTitleTextUI.getRootComponent().setBorder(paddingBorder);
        mDescriptionLabel.setBorder(paddingBorder);
        mAliasLabel.setBorder(paddingBorder);
        mAliasList.setBorder(paddingBorder);

        final CellConstraints cellConstraints = new CellConstraints();

        // Columns: 5dlu gap, growing content, 5dlu gap. The content rows are title at 2, separator
        // at 4, description label and text at 5–6, separator at 8, then alias label, list and add
        // field at 9–11; the last row grows and takes the leftover height.
        mTagPanel.setLayout(new FormLayout(
                "5dlu, f:5dlu:g, 5dlu",
                "5dlu, p, 5dlu, p, p, p, 5dlu, p, p, p, p, 5dlu:g"));
        mTagPanel.add(mTitleTextUI.getRootComponent(), cellConstraints.xy(2, 2));
        mTagPanel.add(mDescriptionSeparator, cellConstraints.xyw(1, 4, 3));
        mTagPanel.add(mDescriptionLabel, cellConstraints.xy(2, 5));
        mTagPanel.add(mDescriptionTextUI.getRootComponent(), cellConstraints.xy(2, 6));
        mTagPanel.add(mAliasSeparator, cellConstraints.xyw(1, 8, 3));
        mTagPanel.add(mAliasLabel, cellConstraints.xy(2, 9));
        mTagPanel.add(mAliasList, cellConstraints.xy(2, 10));
        mTagPanel.add(mAddAliasTextUI.getRootComponent(), cellConstraints.xy(2, 11));

        final JPanel backgroundPanel = new JPanel(new BorderLayout());
        backgroundPanel.setBackground(UIManager.getColor("List.background"));
        backgroundPanel.setBorder(BorderFactory
                .createMatteBorder(0, 0, 1, 0, Color.GRAY));
        backgroundPanel.add(mTagPanel, BorderLayout.CENTER);

        // The background panel fills the growing top row, and a fixed 20dlu empty row is kept
        // below it.
        mRootPanel.setLayout(new FormLayout("p:g", "f:p:g, 20dlu"));
        mRootPanel.add(backgroundPanel, cellConstraints.xy(1, 1));
    }

    private JSeparator createSeparator() {
        final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(Color.LIGHT_GRAY);
        return separator;
    }

    @Override
    public void initState() {
        updateUI();
        updateEditAction();
    }

    @Override
    public JComponent getRootComponent() {
        return mRootPanel;
    }

    @Override
    public void dispose() {}

    public void setTag(final TagEntry pTag) {
        mTag = pTag;
        updateUI();
        updateEditAction();
    }

    public Action getEditAction() {
        return mEditAction;
    }

    /**
     * With no tag, the panel is hidden. Otherwise the texts and aliases are reloaded from mTag.
     * Tag structures are read-only and have their alias section hidden, and plain tags are only
     * editable with admin permission in NAVIGATE mode.
     */
    private void updateUI() {
        if (mTag == null) {
            mTagPanel.setVisible(false);
        } else {
            mTitleTextUI.setText(mTag.getTitle());
            mDescriptionTextUI.setText(mTag.getDescription());
            mAliasModel.clear();
            mAliasModel.addAll(mTag.getAliases());

            final boolean tag = !mTag.isTagStructure();
            final boolean editable = tag
                    && mContext.hasTagAdminPermission(mTag)
                    && mContext.getMode() == DialogMode.NAVIGATE;
            mTitleTextUI.setEditable(editable);
            mDescriptionTextUI.setEditable(editable);
            mAddAliasTextUI.setEditable(editable);

            mAliasSeparator.setVisible(tag);
            mAliasLabel.setVisible(tag);
            mAliasList.setVisible(tag);
            mAddAliasTextUI.getRootComponent().setVisible(tag);

            mTagPanel.setVisible(true);
        }
    }

    /**
     * Enabled only in NAVIGATE mode for a plain tag the user may administer while no field is
     * editing. For example, with permission in NAVIGATE mode, the action stays disabled while the
     * add-alias field is being edited and turns on again when that editing ends.
     */
    private void updateEditAction() {
        mEditAction.setEnabled(mContext.getMode() == DialogMode.NAVIGATE
                && mTag != null
                && mContext.hasTagAdminPermission(mTag)
                && !mTag.isTagStructure()
                && !mTitleTextUI.isEditing()
                && !mDescriptionTextUI.isEditing()
                && !mAddAliasTextUI.isEditing());
    }

    private void updateTag(final TagEntry pTag) {
        updateTag(pTag, false);
    }

    /**
     * The update runs in the background on the context's task service; its outcome is handled in
     * UpdateTagTask.succeeded or failed.
     */
    private void updateTag(final TagEntry pTag, final boolean pNeedsToRefreshUI) {
        new UpdateTagTask(pTag, pNeedsToRefreshUI).execute(mContext.getTaskService());
    }

    /**
     * Reacts only to unmodified arrow keys, so Shift+Down and similar keys still reach the text
     * component. Consuming the event keeps the component from also moving its caret.
     */
    class UpAndDownKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent pKeyEvent) {
            if (pKeyEvent.getModifiers() == 0) {
                if (pKeyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    pKeyEvent.consume();
                    KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .focusNextComponent();
                } else if (pKeyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    pKeyEvent.consume();
                    KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .focusPreviousComponent();
                }
            }
        }
    }

    /**
     * Putting the title into editing mode fires the title listener, which then disables this
     * action until editing ends.
     */
    private class EditTagAction extends StudioAction {

        public EditTagAction() {
            super("com.drasatia.studio.core.tagging.admin.TagInformationUI.EditTagAction");
        }

        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            mTitleTextUI.setEditing(true);
        }
    }

    /**
     * Each alias row gets its own instance bound to that row's alias.
     */
    private class RemoveAliasAction extends StudioAction {

        private final String mAlias;

        public RemoveAliasAction(final String pAlias) {
            super("com.drasatia.studio.core.tagging.admin.TagInformationUI.RemoveAliasAction");

            mAlias = pAlias;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(final ActionEvent pEvent) {
            removeAlias(mAlias);
        }
    }

    /**
     * Its mTag field hides the outer mTag; the outer one is reached as TagInformationUI.this.mTag.
     */
    public class UpdateTagTask extends StudioTask<Entry, Void> {

        private static final String MIME_TYPE = "application/atom+xml";

        private final TagEntry mTag;
        private final boolean mNeedsToRefreshUI;

        public UpdateTagTask(final TagEntry pTag, final boolean pNeedsToRefreshUI) {
            super("com.drasatia.studio.core.tagging.admin.TagInformationUI.UpdateTagTask",
                    false);

            mTag = pTag;
            mNeedsToRefreshUI = pNeedsToRefreshUI;
        }

        @Override
        protected Entry doInBackground() throws Exception {
            final Entry entry = toEntry(mTag);

            // The tag's self URI identifies the resource both for the update and for the read that
            // follows.
            final ResourceHandle resourceHandle = new ResourceHandle(mTag.getSelfURI());
            final Resource resource = new ResourceAdapter(resourceHandle, entry.toString());
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", MIME_TYPE);
            // Under HTTP, If-Match "*" matches any current representation, so the update does not
            // depend on a particular entity tag.
            headers.put("If-Match", "*");

            final Client client = mContext.getClient();
            client.update(resource, null, headers);

            final List<String> contentTypes = Collections.singletonList(MIME_TYPE);
            // The entry is read back so the panel shows what the server stored rather than the
            // locally built copy.
            final Resource updatedResource = client.read(resourceHandle, contentTypes);
            return (Entry) updatedResource.getData();
        }

        /**
         * Builds a fresh Atom entry with the tag's title and id. The VDF payload takes its model
         * URI from the "model" attribute of the existing entry's content value element and carries
         * the description and aliases as fields. The alias list keeps the tag's alias order.
         */
        private Entry toEntry(final TagEntry pTag) {
            final Entry tagEntry = Abdera.getInstance().newEntry();
            tagEntry.setTitle(pTag.getTitle());
            tagEntry.setId(pTag.getId().toString());

            final Payload payload = VDFExtensionFactory
                    .newPayload(URI.create(pTag.getEntry()
                            .getContentElement()
                            .getValueElement()
                            .getAttributeValue("model")));
            payload.add(VDFExtensionFactory.newField("description", pTag.getDescription()));
            final VList aliases = VDFExtensionFactory.newList();
            for (final String alias : pTag.getAliases()) {
                aliases.add(alias);
            }
            payload.add(VDFExtensionFactory.newField("aliases", aliases));

            tagEntry.setContent(payload, "application/vnd.vizrt.payload+xml");

            return tagEntry;
        }

        @Override
        protected void succeeded(final Entry pEntry) {
            super.succeeded(pEntry);

            final TagEntry oldTag = TagInformationUI.this.mTag;
            // The panel may have switched to another tag while the task ran, so the result is only
            // shown when the self URIs still match.
            if (oldTag != null && mTag.getSelfURI().equals(oldTag.getSelfURI())) {
                setTag(new AbderaTagEntry(pEntry));
            }

            if (mNeedsToRefreshUI) {
                // Passes the tag that was on display when the task finished, which may be null or
                // a different tag.
                mContext.refresh(oldTag);
            }

        }

        @Override
        protected void failed(final Throwable pCause) {
            super.failed(pCause);

            // Uses the deepest nested cause, or the exception itself when it has none; that
            // message is shown together with the tag's title.
            Throwable rootCause = ExceptionUtils.getRootCause(pCause);
            if (rootCause == null) {
                rootCause = pCause;
            }

            StandardDialogs
                    .showErrorMessageDialog(getRootComponent(),
                            new StandardDialogConfiguration(mContext.getResourceMap(),
                                    "com.drasatia.studio.core.tagging.admin.TagInformationUI.UpdateTagTask.failed",
                                    new String[0],
                                    new String[]{mTag.getTitle()},
                                    new String[]{rootCause.getLocalizedMessage()}));
        }
    }
}
