package com.drasatia.studio.core.editors.updateservice;

import com.drasatia.abdera.vdf.Annotation;
import com.drasatia.abdera.vdf.Field;
import com.drasatia.abdera.vdf.Visibility;
import com.drasatia.studio.core.StudioTask;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Class for listening to changes of {@link Field} instances in payloads
 * received from an update service.
 *
 * Received changes are visualized, such as:
 * <ul>
 *   <li>show/hide visual components.</li>
 *   <li>set the read-only state of visual components.</li>
 *   <li>set the tool-tip text of visual components.</li>
 *   <li>show error-text as a task message.</li>
 * </ul>
 */
public class FieldValueUpdatedListener implements PropertyChangeListener {

    private final CompositeFieldEditor mCompositeFieldEditor;
    private final boolean mIsHidden;

    /**
     * Construct a <code>FieldValueUpdatedListener</code> instance.
     * @param pCompositeFieldEditor composite field editor, may not be <code>null</code>.
     */
    public FieldValueUpdatedListener(CompositeFieldEditor pCompositeFieldEditor) {
        mCompositeFieldEditor = pCompositeFieldEditor;
        // The statically declared hidden module is read once; visibility updates without their own
        // visibility combine it with the expert check.
        mIsHidden = mCompositeFieldEditor.isHidden();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent pEvent) {
        Object newValue = pEvent.getNewValue();

        // Only Field values are handled; any other new value leaves the editor unchanged.
        if ((newValue == null) || !(newValue instanceof Field)) {
            return;
        }

        Field field = (Field) newValue;

        // You cannot update tooltip and error messages w/o annotation
        Annotation annotation = field.getAnnotation();
        // Without an annotation, nothing changes: visibility, read-only state and tool tip keep
        // their previous values.
        if (annotation == null) {
            return;
        }

        // All four updates are applied for every annotated field, so a null tip is passed on to
        // setToolTipText as it is.
        updateVisibility(annotation.getVisibility());
        // Read-only is the inverse of content-editable.
        updateReadOnly(!annotation.isContentEditable());
        updateToolTipText(annotation.getTip());
        // The error is shown only when it is non-null. Each payload that carries an error starts a
        // new task.
        showErrorText(annotation.getError());

    }

    private void showErrorText(String pErrorText) {
        if (pErrorText != null) {
            new ShowErrorTask(pErrorText).execute();
        }
    }

    private void updateToolTipText(String pToolTipText) {
        mCompositeFieldEditor.setToolTipText(pToolTipText);
    }

    private void updateReadOnly(boolean pReadOnly) {
        mCompositeFieldEditor.setReadOnly(pReadOnly);
    }

    private void updateVisibility(Visibility pVisibility) {
        // we honor the statically declared visibility..
        boolean isHidden = mIsHidden || checkExpertness();

        // we are open for any other display behaviour declared above.
        if (pVisibility == null) {
            // With no visibility given, the static declaration decides: the field is hidden if
            // declared hidden, or if it is an expert field with an empty binding.
            mCompositeFieldEditor.setVisible(!isHidden);
            return;
        }

        switch (pVisibility) {
        case HIDDEN: {
            // HIDDEN and VISIBLE override the static declaration, including a declared hidden
            // module.
            isHidden = true;
            break;
        }
        case VISIBLE: {
            isHidden = false;
            break;
        }
        case VISIBLE_IF_CHANGED: {
            // This ignores the declared hidden module. The field is shown unless it is an expert
            // field whose binding is empty.
            isHidden = checkExpertness();
            break;
        }
        // Any other visibility keeps the static result computed above.
        default: {
            // we do nothing.
        }
        }
        mCompositeFieldEditor.setVisible(!isHidden);
    }

    private boolean checkExpertness() {
        // Fields that are not expert fields are never hidden by this check.
        if (mCompositeFieldEditor.isExpertField()) {
            return mCompositeFieldEditor.getBinding().isEmpty();
        }
        return false;
    }

    private class ShowErrorTask extends StudioTask<Void, Void> {

        private final String mErrorText;

        protected ShowErrorTask(String pErrorText) {
            super("com.drasatia.studio.core.tasks.ShowErrorTask", true);
            mErrorText = pErrorText;
        }

        @Override
        protected Void doInBackground() throws Exception {
            setMessage(mErrorText);
            return null;
        }

    }
}
