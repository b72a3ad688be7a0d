package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.layout.WrappingFlowLayout;
import com.drasatia.swing.panel.ActionComboBoxUI;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.apache.commons.lang.Validate;

/**
 * <p>
 * Base class of all XHTML button bars. Implements the {@link UIInitSequence} lifecycle methods by
 * taking care of proper initialization of its associated actions and button bar structure.
 * </p>
 * <p>
 * Inheriting classes simply must implement the {@link #getActions()} method, describing which
 * actions should be added for the button bar in question.
 * </p>
 */
abstract class AbstractXHTMLButtonBar implements UIInitSequence, Disposable {
  /**
   * Recognized by identity in initLayout, so subclasses must add this exact instance to get a
   * separator.
   */
  protected static final Action SEPARATOR = new ConfiguredAction.NoAction("");
  protected final Logger mLogger = Logger.getLogger(getClass().getName());
  protected final AbstractContentEditor mContentEditor;
  /**
   * Null until initCommands runs; initListeners and initLayout use it and must come after it.
   */
  private Collection<Action> mActions;
  private JToolBar mToolBar;

  protected AbstractXHTMLButtonBar(AbstractContentEditor pContentEditor) {
    Validate.notNull(pContentEditor, "ContentEditor may not be null");

    mContentEditor = pContentEditor;
  }

  /**
   * Init models: nothing to do here...
   */
  @Override
  public void initModels() {
  }

  /**
   * Initialize commands: initialize the actions from the {@link #getActions()} method
   */
  @Override
  public void initCommands() {
    mActions = getActions();
  }

  /**
   * Init components: initialize the tool bar which represents this button bar
   */
  @Override
  public void initComponents() {
    mToolBar = new JToolBar();
  }

  /**
   * Init listeners: binds the button bar actions, including the children of compound actions, to
   * the root component of the content editor.
   */
  @Override
  public void initListeners() {
    JComponent rootComponent = mContentEditor.getRootComponent();
    for (Action action : mActions) {
      SwingHelper.bindAction(action, rootComponent, JComponent.WHEN_IN_FOCUSED_WINDOW);

      // Child actions of a compound action appear only as combo items, so they are bound here so
      // their key strokes work anyway.
      if (action instanceof CompoundAction) {
        CompoundAction compoundAction = (CompoundAction) action;
        Collection<? extends Action> children = compoundAction.getActions();
        for (Action child : children) {
          SwingHelper.bindAction(child, rootComponent,
              JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
      }
    }
  }

  /**
   * Initialize the layout as a button bar
   */
  @Override
  public void initLayout() {
    mToolBar.setOpaque(false);
    mToolBar.setOrientation(SwingConstants.HORIZONTAL);
    mToolBar.setFloatable(false);
    mToolBar.setLayout(new WrappingFlowLayout(FlowLayout.LEFT, 0, 3));

    for (Action action : mActions) {
      // Reference comparison: only the shared SEPARATOR instance produces a separator; other
      // actions become buttons or combos.
      if (action == SEPARATOR) {
        mToolBar.addSeparator(new Dimension(3, 20));
      } else if (action instanceof CompoundAction) {
        CompoundAction compoundAction = (CompoundAction) action;
        Collection<? extends Action> actions = compoundAction.getActions();
        ActionComboBoxUI actionComboBoxUI = new ActionComboBoxUI((Collection) actions);
        mToolBar.add(actionComboBoxUI.getRootComponent());
      } else {
        mToolBar.add(createButton(action));
      }
    }
  }

  /**
   * State initialization: nothing to do here
   */
  @Override
  public void initState() {
  }

  /**
   * Return the root component which represents this button bar: for us this is obviously the
   * initialized tool bar (see {@link #initComponents()} and {@link #initLayout()}.
   *
   * @see com.drasatia.swing.UIInitSequence#getRootComponent()
   */
  @Override
  public JComponent getRootComponent() {
    return mToolBar;
  }

  /**
   * Nothing to dispose here.
   *
   * @see com.drasatia.swing.Disposable#dispose()
   */
  @Override
  public void dispose() {
  }

  /**
   * <p>
   * Return the collection of actions which should be added to this button bar. Actions which are
   * toggle {@link XHTMLDelegatingAction}s get a toggle button.
   * </p>
   * <p>
   * By default, any action will be added as a button based on its properties. However, if a
   * separator is wanted instead, a {@link #SEPARATOR} action should be added instead. If a drop
   * down/combo box is wanted instead, you can use the {@link CompoundAction} class, for which an
   * action combo box is created.
   * </p>
   *
   * @return Collection of actions representing this button bar
   */
  protected abstract Collection<Action> getActions();

  private AbstractButton createButton(Action pAction) {
    AbstractButton button;

    if (isToggle(pAction)) {
      button = new JToggleButton(pAction);
    } else {
      button = new JButton(pAction);
      button.putClientProperty("JButton.buttonType", "gradient");
    }

    button.setOpaque(false);
    // Not focusable, so clicking a button leaves keyboard focus in the editor.
    button.setFocusable(false);

    return button;
  }

  private boolean isToggle(Action pAction) {
    // Only XHTMLDelegatingActions that report isToggle get a toggle button; every other action
    // gets a plain button.
    return pAction instanceof XHTMLDelegatingAction && ((XHTMLDelegatingAction) pAction).isToggle();
  }

  /**
   * This is a dummy action which is used to describe the creation of a GUI combo box. It simply
   * holds a collection of the actions to display as items in the combo box. The button bar
   * framework will create a full action combo box (see {@link ActionComboBoxUI}).
   */
  protected final class CompoundAction extends StudioAction {
    private final Collection<? extends Action> mActions;

    /**
     * @param pActions the actions to include as items in the combo box.
     */
    public CompoundAction(Collection<? extends Action> pActions) {
      super(CompoundAction.class.getName());

      Validate.notNull(pActions, "Actions may not be null");
      Validate.noNullElements(pActions, "Actions may not have null elements");

      // The collection is copied, so later changes to the caller's collection do not affect the
      // combo box. Null elements are rejected first.
      mActions = Collections.unmodifiableCollection(new ArrayList<Action>(pActions));
    }

    /**
     * This method will not be invoked - just implemented as part of the Action interface.
     *
     * @param pEvent is ignored
     */
    @Override
    public void actionPerformed(ActionEvent pEvent) {
      // nop
    }

    /**
     * @return the actions which should be part of this action combo box.
     */
    public Collection<? extends Action> getActions() {
      return mActions;
    }
  }
}
