/*
 * A toggle that switches a bound property between an inherited or default state, stored as a null
 * domain value, and an explicit value supplied by the subclass. Its selected state follows the
 * binding's "inherited" property and is derived again when the binding first becomes bound. Each
 * switch can be undone as a single edit.
 */
package com.drasatia.studio.core.action;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.BooleanUtils;

public abstract class SwitchToInheritedModeAction extends StudioAction {

  private static final String RESOURCE_PREFIX_INHERITED = "com.drasatia.studio.core.action.SwitchToInheritedModeAction";
  private static final String RESOURCE_PREFIX_DEFAULT = "com.drasatia.studio.core.action.SwitchToDefaultValueAction";

  private final DelegatingBinding<Object> mBinding;
  private final DefaultUndoManager mUndoManager;

  public SwitchToInheritedModeAction(DelegatingBinding<Object> pBinding,
                                     PropertyDescriptor pParentDescriptor,
                                     DefaultUndoManager pUndoManager) {
    // If the parent descriptor has the same name as the bound property, the default-value
    // resources are used; otherwise the inherited-mode ones are used.
    super(pParentDescriptor.getName().equals(pBinding.getPropertyDescriptor().getName())
      ? RESOURCE_PREFIX_DEFAULT : RESOURCE_PREFIX_INHERITED);

    // Compared by identity; the configured name is used as a format string whose placeholder gets
    // the parent's label.
    if (pParentDescriptor != pBinding.getPropertyDescriptor()) {
      putValue(NAME, String.format((String) getValue(NAME), pParentDescriptor.getLabel()));
    }
    mBinding = pBinding;
    mUndoManager = pUndoManager;

    if (mBinding instanceof AbstractPropertyBinding) {
      ((AbstractPropertyBinding) mBinding).addPropertyChangeListener("inherited", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pEvent) {
          // A null new value counts as not selected.
          putValue(SWING_SELECTED_KEY, pEvent.getNewValue() != null && (Boolean) pEvent.getNewValue());
        }
      });

      ((AbstractPropertyBinding) mBinding).addBindingListener(new BindingListener<Object>() {
        public void bindingUpdated(BindingEvent<Object> pEvent) {
          // On the first change out of UNBOUND, the action is selected exactly when the domain
          // value is null.
          if (pEvent.getOldState() == BindingState.UNBOUND &&
            pEvent.getNewState() != BindingState.UNBOUND) {
            putValue(SWING_SELECTED_KEY, mBinding.getDomainValue() == null);
          }
        }
      });
    }
  }

  @Override
  public void actionPerformed(ActionEvent pEvent) {
    // Uses the selected state as it stands when the action fires, with null read as false.
    switchMode(BooleanUtils.toBoolean((Boolean) getValue(SWING_SELECTED_KEY)), getValueForSwitchOfMode());
  }

  protected abstract Object getValueForSwitchOfMode();

  public void switchMode(boolean pSwitchToInherited, Object pDomainValue) {
    Object currentValue = null;
    Object newValue = null;
    // Edits from the binding are ignored during the change, and the old value is captured so that
    // one edit covering the whole switch can be added afterwards.
    if (mUndoManager != null) {
      mUndoManager.setIgnoreEdits(true);
      currentValue = mBinding.getDomainValue();
    }

    if (pSwitchToInherited) {
      mBinding.setDomainValue(null);
    }
    else {
      // When switching to inherited, newValue stays null, so redo restores the null value.
      mBinding.setDomainValue(newValue = pDomainValue);
    }

    if (mUndoManager != null) {
      mUndoManager.setIgnoreEdits(false);

      addInheritEdit(currentValue, newValue, mUndoManager);
    }
  }

  private void addInheritEdit(final Object pUndoValue, final Object pRedoValue,
                              DefaultUndoManager pUndoManager) {
    // No edit is added while the manager is undoing or redoing, so a switch reached during undo or
    // redo doesn't add another entry.
    if (!pUndoManager.isUndoingOrRedoing()) {
      UndoableEdit edit = new AbstractUndoableEdit() {
        public void undo() throws CannotUndoException {
          // The superclass call throws if the edit cannot be undone at this point, before the
          // value is restored.
          super.undo();
          mBinding.setDomainValue(pUndoValue);
        }

        public void redo() throws CannotRedoException {
          super.redo();
          mBinding.setDomainValue(pRedoValue);
        }
      };
      pUndoManager.addEdit(edit);
    }
  }
}
