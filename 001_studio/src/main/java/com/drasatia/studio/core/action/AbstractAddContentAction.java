package com.drasatia.studio.core.action;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.SessionEvent;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.studio.core.editors.PropertyEditorSupport;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.StandardDialogs;
import com.drasatia.swing.binding.CompositeBinding;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

/**
 * This is base class for adding content to the content currently in the view.
 * The action will become enabled if there are bindings in the view that accepts
 * content. The action will not be enabled if the
 * user has not made a selection in the {@code ResultList} or when there is no
 * editor active in Active Editor container.
 * <p>
 * If there is one, and only one, binding in the view on which content can be
 * added, then invoking this action will add the result to that binding. If
 * there are multiple, more than one, bindings in the view, a dialog box is
 * displayed which allows the user to select on which binding the content will
 * be added.
 * 
 */
abstract class AbstractAddContentAction<B extends AbstractPropertyBinding, C extends ContentBase>
        extends StudioAction {

    /**
     * selectBinding counts only this return value from askForInput as confirmation. Any other
     * value means no binding was chosen.
     */
    private static final int OK_OPTION = 0;
    /**
     * This icon marks disabled rows, which are the read-only bindings, in the binding chooser. It
     * is loaded when the class is initialized, so the Application instance must already exist.
     */
    private static final Icon LOCK_ICON = Application.getInstance().getContext()
            .getResourceMap()
            .getIcon("com.drasatia.studio.core.locking.lockOtherIcon");

    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    private ContentEditorContainer mContentEditorContainer;

    /**
     * The action starts disabled. The editor container is only looked up once a user session
     * starts, so the active-editor listener is attached then and detached when the session ends.
     */
    protected AbstractAddContentAction(final String pBaseName) {
        super(pBaseName);
        final ContentStudio studio = ContentStudio.getInstance();
        final StudioContext studioContext = studio.getStudioContext();
        final PropertyChangeListener activeEditorChangeListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent pEvent) {
                updateEnabledState();
            }
        };
        // This listener removes itself when the session ends. After the first session ends, the
        // action no longer tracks later sessions.
        studioContext.addLifeCycleListener(new StudioLifeCycleListener.Stub() {
            @Override
            public void userSessionStarted(final SessionEvent pEvent) {
                mContentEditorContainer = studioContext
                        .getContentEditorContainer();
                mContentEditorContainer.addPropertyChangeListener(
                        "activeEditor",
                        activeEditorChangeListener);
                updateEnabledState();
            }

            @Override
            public void userSessionEnded(final SessionEvent pEvent) {
                if (mContentEditorContainer != null) {
                    mContentEditorContainer
                            .removePropertyChangeListener(activeEditorChangeListener);
                    mContentEditorContainer = null;
                }
                // With the container cleared, getBindings returns null, so this always disables
                // the action.
                updateEnabledState();
                studioContext.removeLifeCycleListener(this);
            }
        });
        // The action stays disabled until a session provides an editor with an accepting binding
        // and there is a selection.
        setEnabled(false);
    }

    /**
     * Only valid between session start and end, because the container field is null outside a
     * session.
     */
    protected final ContentEditor getActiveEditor() {
        return mContentEditorContainer.getActiveEditor();
    }

    /**
     * If there is one, and only one, binding in the view that can accept the
     * result from the search result list, this method will add the selected
     * item(s) from the result list to the binding. If there are multiple
     * bindings on which the result can be added, a dialog box will be shown,
     * allowing the user to select onto which property binding the result will
     * be added.
     */
    @Override
    public void actionPerformed(final ActionEvent pEvent) {
        // Nothing can be added without a selection, so no dialog is shown.
        if (isSelectionEmpty()) {
            return;
        }
        final List<B> bindings = getBindings();
        final B targetProperty = selectBinding(bindings);
        // A single binding is returned without the dialog, so this is the check that keeps a lone
        // read-only binding from being changed.
        if (targetProperty == null || targetProperty.isReadOnly()) {
            return;
        }
        List<C> selectedItems = getSelectedItems();
        addItemsToBinding(selectedItems, targetProperty);
    }

    protected abstract JComponent getComponent();

    protected abstract boolean isSelectionEmpty();

    protected abstract List<C> getSelectedItems();

    /**
     * This runs on selection changes, on active-editor changes and on session start and end.
     */
    protected final void updateEnabledState() {
        setEnabled(getEnabledState());
    }

    /**
     * Calculates whether or not this action should be enabled based on current
     * content selection, content in current view and bindings in that view.
     * 
     * @return {@code true} if the action should be enabled.
     */
    private boolean getEnabledState() {
        // Enabled only with a non-empty selection and at least one accepting binding. A null
        // result from getBindings counts as none: no session, an active editor that is not an
        // AbstractContentEditor, or no root binding.
        if (isSelectionEmpty()) {
            return false;
        }
        List<B> bindings = getBindings();
        return bindings != null && !bindings.isEmpty();
    }

    /**
     * Returns null outside a session or when the active editor is not an AbstractContentEditor.
     */
    private PropertyEditorSupport getPropertyEditorSupport() {
        if (mContentEditorContainer != null) {
            ContentEditor activeEditor = mContentEditorContainer
                    .getActiveEditor();
            if (activeEditor instanceof AbstractContentEditor) {
                AbstractContentEditor abstractContentEditor = (AbstractContentEditor) activeEditor;
                return abstractContentEditor.getPropertyEditorSupport();
            }
        }
        return null;
    }

    private List<B> getBindings() {
        final PropertyEditorSupport propertyEditorSupport = getPropertyEditorSupport();
        if (propertyEditorSupport != null) {
            final CompositeBinding<Object> rootBinding = propertyEditorSupport
                    .getRootBinding();
            if (rootBinding != null) {
                return getBindings(rootBinding);
            }
        }
        return null;
    }

    /**
     * May return null or an empty list when nothing accepts content. Either one disables the
     * action.
     */
    protected abstract List<B> getBindings(final CompositeBinding<Object> pRootBinding);

    /**
     * An empty or null list gives null. A single binding is returned without asking. Two or more
     * bindings open a combo box dialog, and cancelling it or leaving nothing selected gives null.
     */
    private B selectBinding(final List<B> pBindings) {
        if (pBindings == null || pBindings.isEmpty()) {
            return null;
        }
        if (pBindings.size() == 1) {
            return pBindings.get(0);
        }
        final JComboBox comboBox = new JComboBox(pBindings.toArray());
        // The action listener enables OK only for a writable choice. The hierarchy listener gives
        // the combo focus whenever the dialog window gains focus.
        comboBox.addActionListener(new ComboBoxActionListener());
        comboBox.setRenderer(new BindingListCellRenderer());
        comboBox.addHierarchyListener(new ComboBoxHierarchyListener());
        final int selectedOption = StandardDialogs.askForInput(
                getBaseName() + ".dialog", getComponent(), comboBox, null,
                null);
        if (selectedOption != OK_OPTION) {
            return null;
        }
        final int selectedIndex = comboBox.getSelectedIndex();
        if (selectedIndex < 0) {
            return null;
        }
        // The combo model was built from pBindings.toArray(), so its indexes match pBindings.
        return (B) pBindings.get(selectedIndex);
    }

    /**
     * Looks the binding up by the descriptor's name in the active editor. Returns null when no
     * AbstractContentEditor is active.
     */
    protected final AbstractPropertyBinding getBinding(
            final PropertyDescriptor pPropertyDescriptor) {
        PropertyEditorSupport propertyEditorSupport = getPropertyEditorSupport();
        if (propertyEditorSupport != null) {
            return propertyEditorSupport.getPropertyBinding(pPropertyDescriptor
                    .getName());
        }
        return null;
    }

    protected abstract void addItemsToBinding(List<C> pSelectedItems, B pBinding);

    /**
     * Shows each binding's property label with the text leading the icon. Read-only bindings are
     * rendered disabled, so they show LOCK_ICON.
     */
    private static class BindingListCellRenderer extends DefaultListCellRenderer {

        public BindingListCellRenderer() {
            setDisabledIcon(LOCK_ICON);
            setHorizontalTextPosition(SwingConstants.LEADING);
        }

        @Override
        public Component getListCellRendererComponent(final JList pList,
                final Object pValue, final int pIndex,
                final boolean pSelected, final boolean pCellHasFocus) {
            ListPropertyBinding binding = (ListPropertyBinding) pValue;
            String value = binding.getPropertyDescriptor().getLabel();
            Component component = super.getListCellRendererComponent(pList,
                    value, pIndex, pSelected, pCellHasFocus);
            component.setEnabled(!binding.isReadOnly());
            return component;
        }

    }

    /**
     * Treats the first option of the enclosing JOptionPane as the OK button, and only when that
     * option is a JButton.
     */
    private static class ComboBoxActionListener implements ActionListener {

        public void actionPerformed(final ActionEvent pEvent) {
            JComboBox comboBox = (JComboBox) pEvent.getSource();
            JOptionPane optionPane = (JOptionPane) SwingHelper
                    .getAncestorOfClass(JOptionPane.class, comboBox);
            Object[] options = optionPane.getOptions();
            if (options != null && options.length > 0
                    && options[0] instanceof JButton) {
                JButton okButton = (JButton) options[0];
                ListPropertyBinding binding = (ListPropertyBinding) comboBox
                        .getSelectedItem();
                okButton.setEnabled(!binding.isReadOnly());
            }
        }

    }

    /**
     * Each time the combo becomes showing, a new focus listener is added to its window, so the
     * combo takes focus whenever that window regains it.
     */
    private static class ComboBoxHierarchyListener implements
            HierarchyListener {

        public void hierarchyChanged(final HierarchyEvent pEvent) {
            final Component component = pEvent.getComponent();
            // Acts only when the showing state changed and the component is now showing, which is
            // the transition to visible.
            if (component != null && component.isShowing()
                    && (pEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                Window window = SwingUtilities.getWindowAncestor(component);
                if (window != null) {
                    window.addWindowFocusListener(new WindowAdapter() {
                        @Override
                        public void windowGainedFocus(final WindowEvent pEvent) {
                            component.requestFocus();
                        }
                    });
                }
            }
        }

    }

}
