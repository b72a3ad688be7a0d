package com.drasatia.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A panel holding one component per element of a list model, made again whenever the model
 * changes. A factory may answer null for an element that shows nothing.
 */
public class PanelList<T> extends JPanel {

    public interface ComponentFactory<T> {
        JComponent createComponent(T pModelObject);
    }

    private final ComponentFactory<T> mFactory;

    private final ArrayListListModel<T> mModel;

    public PanelList(ComponentFactory<T> pFactory, ArrayListListModel<T> pModel) {
        mFactory = pFactory;
        mModel = pModel;
        // Any change rebuilds every component. Components are never reused, so any state held in
        // them is lost.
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
        // The given model may already hold elements.
        createComponents();
    }

    private void createComponents() {
        removeAll();
        for (T element : mModel) {
            final JComponent component = mFactory.createComponent(element);
            // A null from the factory leaves no component for that element.
            if (component != null) {
                add(component);
            }
        }
        // Revalidate so the layout is recomputed after removeAll and add; repaint clears the areas
        // left empty.
        revalidate();
        repaint();
    }
}
