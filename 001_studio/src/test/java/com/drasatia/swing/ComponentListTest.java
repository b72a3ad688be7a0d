/*
 * Checks that a ComponentList keeps one component per element of an ArrayListListModel in step
 * with the model. An insert adds a new component at the model index and keeps the existing ones. A
 * removal drops the component and reports it through the editorRemoved property change. A
 * whole-model rewrite made by ComponentList.createEdit keeps the components of surviving elements
 * and reorders them. The texts helper reads the label inside each panel to show the order.
 */
package com.drasatia.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.drasatia.swing.application.ListModificationEdit;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class ComponentListTest {

    @Test
    public void componentsFollowInsertsRemovalsAndMovesOfTheModel() {
        final ArrayListListModel<String> model = new ArrayListListModel<String>(Arrays.asList("a", "b"));
        // The factory puts each element's string in a JLabel inside a JPanel, so texts can read it
        // back as the first child of each component.
        final ComponentList list = new ComponentList(model, new ComponentList.ComponentFactory() {
            public JComponent createComponent(Object pModelObject) {
                final JPanel panel = new JPanel();
                panel.add(new JLabel((String) pModelObject));
                return panel;
            }
        });
        final List<Object> removed = new ArrayList<Object>();
        // Collects the old value of each editorRemoved event, which the assertions expect to be
        // the removed component itself.
        list.addPropertyChangeListener("editorRemoved", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                removed.add(pEvent.getOldValue());
            }
        });
        final Component a = list.getComponentByIndex(0);
        final Component b = list.getComponentByIndex(1);

        model.add(1, "c");
        assertEquals("[a, c, b]", texts(list));
        // Inserting c at index 1 shifts b from index 1 to 2 without creating a new component for
        // b.
        assertSame(b, list.getComponentByIndex(2));
        model.remove("a");
        assertEquals(Arrays.asList(a), removed);
        assertFalse(Arrays.asList(list.getComponents()).contains(a));

        // A move rewrites the whole model; the moved element keeps its component.
        final Component c = list.getComponentByIndex(0);
        // The model is [c, b] here; rewriting it to [b, c] with model index 0 selected moves b's
        // component to the front, and c's nested label maps to index 1, so getIndexOfComponent
        // also resolves a child of a row component.
        final ListModificationEdit<String> edit = ComponentList.createEdit(list, model, Arrays.asList("b", "c"),
                list.getSelectionModel(), new int[] { 0 });
        assertSame(b, list.getComponentByIndex(0));
        assertSame(c, list.getComponentByIndex(1));
        assertEquals(0, list.getSelectedIndex());
        assertEquals(1, list.getIndexOfComponent(((JComponent) c).getComponent(0)));
        // Undo restores [c, b], so b's component goes back to index 1, and nothing is removed
        // because every element still exists.
        edit.undo();
        assertSame(b, list.getComponentByIndex(1));
        assertEquals(Arrays.asList(a), removed);

        // Dropping c with a null selection removes c's component, which is appended to the removed
        // list after a.
        ComponentList.createEdit(list, model, Arrays.asList("b"), list.getSelectionModel(), null);
        assertEquals(Arrays.asList(a, c), removed);
        assertEquals("[b]", texts(list));
    }

    private static String texts(ComponentList pList) {
        final List<String> texts = new ArrayList<String>();
        for (int i = 0; i < pList.getModel().getSize(); i++) {
            texts.add(((JLabel) ((JComponent) pList.getComponentByIndex(i)).getComponent(0)).getText());
        }
        return texts.toString();
    }
}
