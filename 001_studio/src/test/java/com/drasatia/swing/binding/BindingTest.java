/*
 * Checks the states that a TextComponentBinding, and a CompositeBinding over two of them, report
 * through BindingListener events while a bean is bound, edited, written, read and unbound. The
 * record helper attaches a listener and returns the list it fills, so the full sequence can be
 * compared at the end.
 */
package com.drasatia.swing.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class BindingTest {

    /**
     * A plain bean whose first and second properties the bindings reach by name.
     */
    public static class Bean {
        private String mFirst;
        private String mSecond;

        public Bean(String pFirst, String pSecond) {
            mFirst = pFirst;
            mSecond = pSecond;
        }

        public String getFirst() {
            return mFirst;
        }

        public void setFirst(String pFirst) {
            mFirst = pFirst;
        }

        public String getSecond() {
            return mSecond;
        }

        public void setSecond(String pSecond) {
            mSecond = pSecond;
        }
    }

    /**
     * Rejects only the empty string; it calls isEmpty, so a null value would throw.
     */
    private static final SimpleBindingConstraint NOT_EMPTY = new SimpleBindingConstraint() {
        public boolean isValid(String pValue) {
            return !pValue.isEmpty();
        }
    };

    private static List<BindingState> record(Binding<Bean> pBinding) {
        final List<BindingState> states = new ArrayList<BindingState>();
        pBinding.addBindingListener(new BindingListener<Bean>() {
            public void bindingUpdated(BindingEvent<Bean> pEvent) {
                states.add(pEvent.getNewState());
            }
        });
        return states;
    }

    @Test
    public void editingWritingAndReadingAgain() {
        final Bean bean = new Bean("a", "");
        final JTextField field = new JTextField();
        final TextComponentBinding<Bean, JTextField> binding =
                new TextComponentBinding<Bean, JTextField>("first", field, NOT_EMPTY);
        final List<BindingState> states = record(binding);

        // Binding copies first into the field and reports BOUND_UNEDITED.
        binding.bind(bean);
        assertEquals("a", field.getText());
        // Emptying the field makes the edit invalid, and writeTo refuses it with
        // IllegalStateException instead of writing.
        field.setText("");
        try {
            binding.writeTo(bean);
            fail("an invalid value is not written");
        } catch (IllegalStateException expected) {
        }
        field.setText("b");
        // Writing the valid b stores it in the bean and returns the binding to BOUND_UNEDITED.
        binding.write();
        assertEquals("b", bean.getFirst());
        // The expected states show a removal and then an insertion: the empty text is reported as
        // invalid before c makes it valid again.
        field.setText("c");
        // read reloads b from the bean, drops the unsaved c and returns to BOUND_UNEDITED.
        binding.read();
        assertEquals("b", field.getText());
        assertEquals(Arrays.asList(BindingState.BOUND_UNEDITED, BindingState.BOUND_EDITED_INVALID,
                BindingState.BOUND_EDITED_VALID, BindingState.BOUND_UNEDITED, BindingState.BOUND_EDITED_INVALID,
                BindingState.BOUND_EDITED_VALID, BindingState.BOUND_UNEDITED), states);
        // unbind hands back the bound bean and leaves the binding UNBOUND.
        assertEquals(bean, binding.unbind());
        assertEquals(BindingState.UNBOUND, binding.getState());
    }

    @Test
    public void aCompositeIsValidIfAllChildrenAreAndEditedIfAnyIs() {
        final JTextField first = new JTextField();
        final JTextField second = new JTextField();
        final CompositeBinding<Bean> composite = new CompositeBinding<Bean>(
                new TextComponentBinding<Bean, JTextField>("first", first, NOT_EMPTY),
                new TextComponentBinding<Bean, JTextField>("second", second, NOT_EMPTY));
        final List<BindingState> states = record(composite);

        // The bean's second is empty, so the composite starts as BOUND_UNEDITED_INVALID; one
        // invalid child makes the whole composite invalid.
        composite.bind(new Bean("a", ""));
        // The composite counts as edited once either child is edited, and it stays invalid until
        // the empty second field gets c. Repeated states are not reported again, as the expected
        // list shows.
        first.setText("b");
        second.setText("c");
        composite.write();
        // Read-only reaches the children, so the second field stops being editable.
        composite.setReadOnly(true);
        assertFalse(second.isEditable());
        assertEquals(Arrays.asList(BindingState.BOUND_UNEDITED_INVALID, BindingState.BOUND_EDITED_INVALID,
                BindingState.BOUND_EDITED_VALID, BindingState.BOUND_UNEDITED), states);
        assertEquals("c", composite.unbind().getSecond());
    }
}
