/*
 * Rebuilds every row from the list model whenever the model reports an addition, removal or
 * change, so the components shown always match the model's current contents. The grouper's string
 * is the key of a LinkedHashMap. A group's row, headed by the factory's label, is made and added
 * to the panel the first time its key appears, and later elements with that key are added to the
 * same row. The constructor builds nothing, so rows first appear with the first model event.
 */
package com.drasatia.swing;

import com.drasatia.swing.layout.VerticalLayout;
import com.drasatia.swing.layout.WrappingFlowLayout;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A panel showing the elements of its own list model in groups: one row per group, headed by the
 * group's label and followed by the elements' components, in the order the groups first occur.
 */
public class GroupedPanelList<T> extends JPanel {

    public interface ComponentFactory<T> {
        JComponent createComponent(T pModelObject);

        JLabel createLabel(String pGroup);
    }

    public interface Grouper<T> {
        String determineGroup(T pModelObject);
    }

    private final ArrayListListModel<T> mModel = new ArrayListListModel<T>();

    private final ComponentFactory<T> mFactory;

    private final Grouper<T> mGrouper;

    public GroupedPanelList(ComponentFactory<T> pFactory, Grouper<T> pGrouper) {
        super(new VerticalLayout());
        mFactory = pFactory;
        mGrouper = pGrouper;
        setOpaque(false);
        mModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent pEvent) {
                createComponents();
            }

            public void intervalRemoved(ListDataEvent pEvent) {
                createComponents();
            }

            public void contentsChanged(ListDataEvent pEvent) {
                createComponents();
            }
        });
    }

    public ArrayListListModel<T> getListModel() {
        return mModel;
    }

    /**
     * Enables or disables the components of the elements too.
     */
    @Override
    public void setEnabled(final boolean pEnabled) {
        super.setEnabled(pEnabled);
        SwingHelper.visitChildren(this, new SwingHelper.ComponentVisitor() {
            public void visit(Component pComponent) {
                pComponent.setEnabled(pEnabled);
            }
        }, false);
    }

    /**
     * Each call throws away all previous components and asks the factory for new ones for every
     * element. For example, elements a in g1, b in g2 and c in g1 give a g1 row holding the label,
     * a and c, then a g2 row holding the label and b.
     */
    private void createComponents() {
        removeAll();
        // A null group from the grouper is a key like any other: it gets its own row, with a label
        // made for null.
        final Map<String, JPanel> groups = new LinkedHashMap<String, JPanel>();
        for (T element : mModel) {
            final String group = mGrouper.determineGroup(element);
            JPanel row = groups.get(group);
            if (row == null) {
                row = new JPanel(new WrappingFlowLayout(FlowLayout.LEFT, 0, 2));
                row.setOpaque(false);
                row.add(mFactory.createLabel(group));
                groups.put(group, row);
                add(row);
            }
            row.add(mFactory.createComponent(element));
        }
        // The factory's new components keep their own enabled state, so the panel's state is
        // applied again to keep a disabled list disabled after a rebuild.
        setEnabled(isEnabled());
        // After removeAll and add, the layout must be recomputed and the panel redrawn for the new
        // rows to show.
        revalidate();
        repaint();
    }
}
