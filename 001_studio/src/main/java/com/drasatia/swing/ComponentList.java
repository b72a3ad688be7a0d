/*
 * Keeps two parallel lists, the model values and their live components, which ensureSynchronized
 * matches to the model by identity whenever the model fires, layout runs or a component is looked
 * up. Each component is a child of the list placed over its row's cell bounds, while the renderer
 * only paints a cell of the component's preferred size in the row's background, so the list's own
 * selection and layout still work. A global AWT mouse listener, added in addNotify and removed in
 * removeNotify, passes mouse events inside row components on to the list. createEdit and
 * setKeepEditors let a rewrite of the model reuse the components of elements that leave and come
 * back.
 */
package com.drasatia.swing;

import com.drasatia.swing.application.ListModificationEdit;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;

/**
 * A list showing every element of its model as a live component made by a {@link ComponentFactory}.
 * The components lie over the cells of the list, which keeps selection, drag and drop and layout;
 * mouse presses on a component select its row and, outside text components, go on to the list.
 * Components of elements leaving the model are told as property "editorRemoved" (old value), unless
 * the list keeps its editors while the model is rewritten.
 */
public class ComponentList extends JList {

    /**
     * Makes the live component for one element; called for elements that get a row and have no
     * component to reuse, and for rendered values that have no row.
     */
    public interface ComponentFactory {
        JComponent createComponent(Object pModelObject);
    }

    private final ComponentFactory mFactory;

    /**
     * Model elements as of the last synchronization, compared by identity; mComponents holds each
     * one's component at the same index.
     */
    private final List<Object> mValues = new ArrayList<Object>();

    private final List<JComponent> mComponents = new ArrayList<JComponent>();

    /**
     * Components of elements that left while editors were kept, keyed by identity; a deque per
     * element because one object can sit at several rows.
     */
    private final Map<Object, Deque<JComponent>> mKept = new IdentityHashMap<Object, Deque<JComponent>>();

    private final Cell mCell = new Cell();

    private final ListDataListener mModelListener = new ListDataListener() {
        public void intervalAdded(ListDataEvent pEvent) {
            ensureSynchronized();
        }

        public void intervalRemoved(ListDataEvent pEvent) {
            ensureSynchronized();
        }

        public void contentsChanged(ListDataEvent pEvent) {
            ensureSynchronized();
        }
    };

    /**
     * Receives mouse events of every component in the application; forwardMouseEvent picks those
     * coming from row components.
     */
    private final AWTEventListener mMouseForwarder = new AWTEventListener() {
        public void eventDispatched(AWTEvent pEvent) {
            forwardMouseEvent((MouseEvent) pEvent);
        }
    };

    private boolean mKeepEditors;

    private Color mAlternateBackground;

    /**
     * The value last rendered without a row of its own, together with the spare component made for
     * it.
     */
    private Object mPrototypeValue;

    private JComponent mPrototypeComponent;

    /**
     * Guards invalidate against re-entry while it fires its property change.
     */
    private boolean mInvalidating;

    /**
     * Set during synchronizeComponents, so calls back into ensureSynchronized from inside it
     * return at once.
     */
    private boolean mSynchronizing;

    public ComponentList(ComponentFactory pFactory) {
        mFactory = pFactory;
        setCellRenderer(mCell);
        // The model present at construction is watched from the start; setModel moves the listener
        // to each new model.
        getModel().addListDataListener(mModelListener);
    }

    public ComponentList(ListModel pModel, ComponentFactory pFactory) {
        this(pFactory);
        setModel(pModel);
    }

    /**
     * Creates an edit setting the values of the model, during which the list keeps the components of
     * the elements staying in the model.
     */
    public static <T> ListModificationEdit<T> createEdit(final ComponentList pList, List<T> pModel,
            List<T> pNewValues, ListSelectionModel pSelectionModel, int[] pNewSelection) {
        return new ListModificationEdit<T>(pModel, pNewValues, pSelectionModel, null, pNewSelection) {
            @Override
            protected void set(List<T> pValues, int[] pSelection, int pAnchorIndex, int pLeadIndex,
                    boolean pAdjusting) {
                // Editors are kept for the span of the edit, and the finally drops the components
                // of elements that did not return, even when setting fails.
                pList.setKeepEditors(true);
                try {
                    super.set(pValues, pSelection, pAnchorIndex, pLeadIndex, pAdjusting);
                } finally {
                    pList.setKeepEditors(false);
                }
            }
        };
    }

    @Override
    public void setModel(ListModel pModel) {
        final ListModel old = getModel();
        if (old != null) {
            old.removeListDataListener(mModelListener);
        }
        super.setModel(pModel);
        // A null model has already failed in JList's setModel; the new model is listened to and
        // the components are rebuilt at once.
        pModel.addListDataListener(mModelListener);
        ensureSynchronized();
    }

    /**
     * While true, components of elements leaving the model are kept for the elements' return;
     * setting it false drops the components of elements that did not return.
     */
    public void setKeepEditors(boolean pKeepEditors) {
        mKeepEditors = pKeepEditors;
        if (!pKeepEditors) {
            for (Deque<JComponent> components : mKept.values()) {
                for (JComponent component : components) {
                    // Each dropped component is announced once, with itself as old value and null
                    // as new value.
                    firePropertyChange("editorRemoved", component, null);
                }
            }
            mKept.clear();
        }
    }

    public Component getComponentByIndex(int pIndex) {
        ensureSynchronized();
        // An index outside the rows gives null instead of an exception.
        return pIndex >= 0 && pIndex < mComponents.size() ? mComponents.get(pIndex) : null;
    }

    /**
     * @return the row of the component or of the row component containing it, or -1.
     */
    public int getIndexOfComponent(Component pComponent) {
        ensureSynchronized();
        Component component = pComponent;
        // Climbs to the ancestor that is a direct child of the list; a component outside the list
        // ends at null and yields -1.
        while (component != null && component.getParent() != this) {
            component = component.getParent();
        }
        for (int i = 0; component != null && i < mComponents.size(); i++) {
            if (mComponents.get(i) == component) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexInModel(Object pModelObject) {
        final ListModel model = getModel();
        for (int i = 0; i < model.getSize(); i++) {
            // Identity, not equals, so equal but distinct elements are told apart.
            if (model.getElementAt(i) == pModelObject) {
                return i;
            }
        }
        return -1;
    }

    public Color getAlternateBackground() {
        return mAlternateBackground;
    }

    /**
     * @param pAlternateBackground the background of every second row, or null for none.
     */
    public void setAlternateBackground(Color pAlternateBackground) {
        mAlternateBackground = pAlternateBackground;
        repaint();
    }

    /**
     * Whether a mouse press on the component stays with it (and only selects its row).
     */
    protected boolean isTextComponent(Component pComponent) {
        return pComponent instanceof JTextComponent;
    }

    @Override
    public void doLayout() {
        ensureSynchronized();
        for (int i = 0; i < mComponents.size(); i++) {
            // getCellBounds gives null for an index the list cannot measure; the component then
            // gets empty bounds.
            final Rectangle bounds = getCellBounds(i, i);
            mComponents.get(i).setBounds(bounds == null ? new Rectangle() : bounds);
        }
    }

    /**
     * A change of a row component makes the list measure its cells again.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (!mInvalidating) {
            mInvalidating = true;
            try {
                // The flag stops this firing from re-entering through any invalidate it causes.
                firePropertyChange("cellRenderer", null, getCellRenderer());
            } finally {
                mInvalidating = false;
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Toolkit.getDefaultToolkit().addAWTEventListener(mMouseForwarder,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        // Removed here, so the toolkit stops calling, and holding, a list that is no longer
        // displayed.
        Toolkit.getDefaultToolkit().removeAWTEventListener(mMouseForwarder);
        super.removeNotify();
    }

    /**
     * Brings the row components in line with the model: an element keeps its component while it
     * stays (or, when editors are kept, comes back); new elements get new components.
     */
    private void ensureSynchronized() {
        final ListModel model = getModel();
        // Quick check: the same size and the same object at every index means nothing to do; with
        // model a, b and values a, b it returns, but setting c at index 1 forces a rebuild.
        boolean synchronous = !mSynchronizing && model.getSize() == mValues.size();
        for (int i = 0; synchronous && i < mValues.size(); i++) {
            synchronous = model.getElementAt(i) == mValues.get(i);
        }
        if (mSynchronizing || synchronous) {
            return;
        }
        mSynchronizing = true;
        try {
            synchronizeComponents(model);
        } finally {
            mSynchronizing = false;
        }
    }

    private void synchronizeComponents(ListModel pModel) {
        final Map<Object, Deque<JComponent>> current = new IdentityHashMap<Object, Deque<JComponent>>();
        // Current components grouped by element, in row order, so repeated occurrences of one
        // element reuse their components in order.
        for (int i = 0; i < mValues.size(); i++) {
            take(current, mValues.get(i)).add(mComponents.get(i));
        }
        mValues.clear();
        mComponents.clear();
        for (int i = 0; i < pModel.getSize(); i++) {
            final Object value = pModel.getElementAt(i);
            // Reuse order: the element's current component, then one kept from an earlier removal,
            // else a new one; only the latter two are added as children, since current ones still
            // are.
            JComponent component = poll(current, value);
            if (component == null) {
                component = poll(mKept, value);
                if (component == null) {
                    component = mFactory.createComponent(value);
                }
                add(component);
            }
            mValues.add(value);
            mComponents.add(component);
        }
        // What remains belongs to elements gone from the model, or to surplus occurrences: each is
        // removed as a child, then kept or announced as editorRemoved.
        for (Map.Entry<Object, Deque<JComponent>> entry : current.entrySet()) {
            for (JComponent component : entry.getValue()) {
                remove(component);
                if (mKeepEditors) {
                    take(mKept, entry.getKey()).add(component);
                } else {
                    firePropertyChange("editorRemoved", component, null);
                }
            }
        }
        // revalidate leads to doLayout, which places the components over the new cell bounds.
        revalidate();
        repaint();
    }

    private static Deque<JComponent> take(Map<Object, Deque<JComponent>> pMap, Object pValue) {
        Deque<JComponent> components = pMap.get(pValue);
        if (components == null) {
            components = new ArrayDeque<JComponent>();
            pMap.put(pValue, components);
        }
        return components;
    }

    private static JComponent poll(Map<Object, Deque<JComponent>> pMap, Object pValue) {
        final Deque<JComponent> components = pMap.get(pValue);
        // Polling an empty deque gives null, so a used-up element falls through to the next
        // source.
        return components == null ? null : components.poll();
    }

    private JComponent getComponentFor(Object pValue) {
        ensureSynchronized();
        for (int i = 0; i < mComponents.size(); i++) {
            if (mValues.get(i) == pValue) {
                return mComponents.get(i);
            }
        }
        // A value with no row, such as a prototype cell value, gets a spare component made once
        // and reused while the same value is asked for again.
        if (mPrototypeValue != pValue) {
            mPrototypeValue = pValue;
            mPrototypeComponent = mFactory.createComponent(pValue);
        }
        return mPrototypeComponent;
    }

    private void forwardMouseEvent(MouseEvent pEvent) {
        final Component source = pEvent.getComponent();
        // Events of the list itself and of components outside its rows are ignored.
        if (source == this || source == null || getIndexOfComponent(source) < 0) {
            return;
        }
        // A text component anywhere between the source and the list keeps the event; a press only
        // selects its row, when the list is enabled and that row is not yet selected.
        for (Component component = source; component != this; component = component.getParent()) {
            if (isTextComponent(component)) {
                final int index = getIndexOfComponent(source);
                if (pEvent.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && !isSelectedIndex(index)) {
                    setSelectedIndex(index);
                }
                return;
            }
        }
        // Moves, enters and exits are not forwarded; presses, releases, clicks and drags are
        // converted into list coordinates and dispatched, so the list's selection and drag
        // handling see them.
        if (pEvent.getID() != MouseEvent.MOUSE_MOVED && pEvent.getID() != MouseEvent.MOUSE_ENTERED
                && pEvent.getID() != MouseEvent.MOUSE_EXITED) {
            dispatchEvent(SwingUtilities.convertMouseEvent(source, pEvent, this));
        }
    }

    /**
     * The cell under a row component: as large as the component, in the row's background.
     */
    private class Cell extends JComponent implements ListCellRenderer {
        private Dimension mSize;

        Cell() {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex,
                boolean pSelected, boolean pFocused) {
            final JComponent component = getComponentFor(pValue);
            // The cell takes the component's preferred size, so each row is as high as its
            // component.
            mSize = component == null ? new Dimension() : component.getPreferredSize();
            if (pSelected) {
                setBackground(getSelectionBackground());
            } else {
                // Odd rows get the alternate background when one is set; with three rows only
                // index 1 does.
                setBackground(pIndex % 2 == 1 && mAlternateBackground != null ? mAlternateBackground
                        : ComponentList.this.getBackground());
            }
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            // Empty before the first rendering call.
            return mSize == null ? new Dimension() : mSize;
        }

        @Override
        protected void paintComponent(Graphics pGraphics) {
            // Paints only the background; the live component lying over the cell shows the
            // content.
            pGraphics.setColor(getBackground());
            pGraphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
