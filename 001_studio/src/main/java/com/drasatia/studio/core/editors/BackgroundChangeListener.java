package com.drasatia.studio.core.editors;

import com.drasatia.domain.Constraint;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.apache.commons.lang.Validate;

/**
 * Listens for invalid {@code Binding}s and changes the component background to the
 * required color if a required value is missing, or to the invalid color otherwise.
 */
public class BackgroundChangeListener implements BindingListener<Object>, PropertyChangeListener {

    /**
     * The {@code Color}s.
     */
    private static final Color DEFAULT = UIManager.getColor("TextArea.background");

    /**
     * Looked up once when the class loads; UIManager returns null for a key the look and feel does
     * not define.
     */
    private static final Color REQUIRED = UIManager.getColor("TextField.requiredBackground");
    private static final Color INVALID = UIManager.getColor("TextField.invalidBackground");

    /**
     * The target {@code PropertyEditorUI}.
     */
    private final PropertyEditorUI mPropertyEditorUI;

    /**
     * The observed {@code Binding}.
     */
    private final AbstractPropertyBinding mBinding;

    private final Constraint mRequiredConstraint;

    /**
     * Creates a {@code BackgroundChangeListener}.
     * <p/>
     * @param propertyEditorUI The target {@code PropertyEditorUI}.
     * @param binding The observed {@code Binding}.
     */
    public BackgroundChangeListener(PropertyEditorUI propertyEditorUI, AbstractPropertyBinding binding) {
        Validate.notNull(propertyEditorUI, "PropertyEditorUI may not be null");
        Validate.notNull(binding, "Binding may not be null");

        // Set attributes
        mPropertyEditorUI = propertyEditorUI;
        mBinding = binding;
        // Looked up once here, so constraints added to the descriptor later are not considered.
        mRequiredConstraint = findRequiredConstraint(binding);

        // Add listeners
        mBinding.addBindingListener(this);
        // Both the raw value and the domain value are observed, so the background follows a change
        // to either.
        mBinding.addPropertyChangeListener("value", this);
        mBinding.addPropertyChangeListener("domainValue", this);

        // Force updating
        updateBackground();
    }

    /*
     * Methods from the BindingListener interface.
     */

    public void bindingUpdated(BindingEvent<Object> event) {
        updateBackground();
    }

    /*
     * Methods from the PropertyChangeListener interface.
     */

    public void propertyChange(PropertyChangeEvent event) {
        updateBackground();
    }

    /**
     * Updates the background according to the  {@code valid} state of the {@code Binding}.
     */
    private void updateBackground() {
        // While the binding is UNBOUND the background is left as it was.
        if (mBinding.getState() != BindingState.UNBOUND) {
            JComponent component = getEditorComponent(mPropertyEditorUI);
            Color background = getBackgroundColor();
            component.setBackground(background);
        }
    }

    private Color getBackgroundColor() {
        // A valid binding always gets the default color. An invalid one gets REQUIRED only when
        // the required constraint rejects the current domain value; any other failure gets
        // INVALID.
        if (mBinding.getState().isValid()) {
            return DEFAULT;
        } else if (mRequiredConstraint != null && !mRequiredConstraint.isValid(mBinding.getDomainValue())) {
            return REQUIRED;
        }

        return INVALID;
    }

    private static JComponent getEditorComponent(PropertyEditorUI propertyEditorUI) {
        // For the XHTML editor the color goes to its current text component, not to its root
        // component.
        if (propertyEditorUI instanceof XHTMLPropertyEditorUI) {
            XHTMLPropertyEditorUI xhtmlPropertyEditorUI = (XHTMLPropertyEditorUI)propertyEditorUI;

            return xhtmlPropertyEditorUI.getCurrentTextComponent();
        }

        return propertyEditorUI.getRootComponent();
    }

    private static Constraint findRequiredConstraint(AbstractPropertyBinding binding) {
        List<Constraint> constraints = binding.getPropertyDescriptor().getConstraints();

        for (Constraint constraint : constraints) {
            // A constraint counts as required when it rejects null; the first such one in list
            // order wins. An empty list yields null, so REQUIRED is never chosen.
            if (!constraint.isValid(null)) {
                return constraint;
            }
        }

        return null;
    }

}
