package com.drasatia.studio.core.editors;

import com.drasatia.swing.Disposable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows the properties of the element selected in one of the lists of a field editors panel:
 * the lists are {@link Provider}s and report the component to show as their "contents".
 */
public class ElementPropertiesUI implements Disposable {

    /**
     * A list whose selected element has properties to show. It fires a "contents" property
     * change when its {@link #getUIContent()} changes.
     */
    public interface Provider {

        /**
         * @return the field editors panel the provider is part of
         */
        Object getContext();

        /**
         * @return the component showing the properties of the selected element, or null
         */
        JComponent getUIContent();
    }

    private final JPanel mRootPanel = new JPanel(new BorderLayout());

    /**
     * Kept so that dispose can remove the listener from each of them.
     */
    private final List<Component> mProviders = new ArrayList<Component>();

    private final PropertyChangeListener mContentsListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvent) {
            // New contents replace whatever is shown, even another provider's.
            JComponent contents = ((Provider) pEvent.getSource()).getUIContent();
            if (contents != null) {
                show(contents);
            } else if (pEvent.getOldValue() != null && ((Component) pEvent.getOldValue()).getParent() == mRootPanel) {
                show(null);
            }
        }
    };

    public ElementPropertiesUI(FieldEditorsEditorPanel pEditorPanel) {
        // Providers are looked for only here, so components added to the panel later are not
        // listened to.
        addProviders(pEditorPanel, pEditorPanel);
    }

    private void addProviders(Container pContainer, FieldEditorsEditorPanel pEditorPanel) {
        for (Component component : pContainer.getComponents()) {
            // Only providers of this panel are taken, not those of nested panels; the search still
            // descends into every container, a provider included.
            if (component instanceof Provider && ((Provider) component).getContext() == pEditorPanel) {
                component.addPropertyChangeListener("contents", mContentsListener);
                mProviders.add(component);
            }
            if (component instanceof Container) {
                addProviders((Container) component, pEditorPanel);
            }
        }
    }

    private void show(JComponent pContents) {
        mRootPanel.removeAll();
        if (pContents != null) {
            mRootPanel.add(pContents, BorderLayout.CENTER);
        }
        // Revalidate and repaint are needed after the children of a showing panel change.
        mRootPanel.revalidate();
        mRootPanel.repaint();
    }

    public JComponent getRootComponent() {
        return mRootPanel;
    }

    public void dispose() {
        for (Component provider : mProviders) {
            provider.removePropertyChangeListener("contents", mContentsListener);
        }
        mProviders.clear();
        // After dispose the panel is empty and no provider reaches it any more.
        mRootPanel.removeAll();
    }
}
