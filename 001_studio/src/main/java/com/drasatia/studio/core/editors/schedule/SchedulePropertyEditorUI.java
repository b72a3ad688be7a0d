/*
 * Edits a Schedule property through a binding by showing one RecurrenceEditorUI per recurrence in
 * a vertical panel, with an add button below. Data moves in both directions. Binding events
 * rebuild every editor from the bound schedule, converted to the default time zone when it
 * differs. Each editor's "value" change updates mRecurrences and writes a new Schedule, or null
 * when nothing is left, back to the binding. mIgnoreEvents stops one direction from re-entering
 * the other. Expand and collapse changes ("state") are recorded as index-based undo edits in the
 * shared undo manager. initCommands must run before initComponents, because the add button is
 * built from mAddAction.
 */
package com.drasatia.studio.core.editors.schedule;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.schedule.Recurrence;
import com.drasatia.domain.schedule.RecurrenceType;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.edit.CompoundEditBuilder;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;
import org.jdesktop.swingx.VerticalLayout;
import org.joda.time.DateTimeZone;

public final class SchedulePropertyEditorUI
  implements PropertyEditorUI
{

  /**
   * Supplies and receives the Schedule value; its context also selects the undo manager shared
   * with every recurrence editor.
   */
  private final AbstractPropertyBinding mBinding;
  /**
   * Each recurrence editor gets a child of this recorder; dispose() calls disposeAll on it.
   */
  private final ResourceRecorder mResourceRecorder;
  private final DefaultUndoManager mUndoManager;
  /**
   * True while a value is being written to or read from the binding. Change events raised
   * meanwhile by the binding or by the editors are then ignored by the opposite direction, which
   * prevents a feedback loop.
   */
  private boolean mIgnoreEvents = false;
  /**
   * Set while a blank editor is expanded automatically, so that expansion is not recorded as an
   * undoable state change.
   */
  private boolean mIgnoreStateChangeEdit = false;
  private Action mAddAction;
  private JPanel mRootPanel;
  private JPanel mRecurrencePanel;
  private JButton mAddButton;  
  /**
   * Index-aligned with mRecurrences for editors that hold a value; a blank editor has no entry
   * there yet.
   */
  private final List<RecurrenceEditorUI> mRecurrenceEditorUIs = new ArrayList<RecurrenceEditorUI>();
  /**
   * The recurrences last reported by the editors, in panel order; setValueToBinding builds the
   * Schedule from this list.
   */
  private final List<Recurrence> mRecurrences = new ArrayList<Recurrence>();
  /**
   * Shared by all recurrence editors.
   */
  private AbstractRecurrenceEditorUI.Callback mCallback;

  public SchedulePropertyEditorUI( AbstractPropertyBinding pBinding, ResourceRecorder pResourceRecorder )
  {
    Validate.notNull( pBinding, "Binding may not be null" );
    Validate.notNull( pResourceRecorder, "ResourceRecorder may not be null" );

    mBinding = pBinding;
    mResourceRecorder = pResourceRecorder;
    mUndoManager = DefaultUndoManager.getDefaultUndoManager( mBinding.getContext() );
    SwingHelper.initialize( this );
  }

  @Override
  public JComponent getRootComponent()
  {
    return mRootPanel;
  }

  public void initModels()
  {
  }

  public void initCommands()
  {
    // Editing is allowed only while no expanded recurrence editor, and no expanded exception
    // editor under it, reports itself invalid. Collapsed editors are not checked.
    mCallback = new AbstractRecurrenceEditorUI.Callback()
    {

      @Override
      public boolean canEdit()
      {
        for ( RecurrenceEditorUI recurrenceEditor : mRecurrenceEditorUIs )
        {
          if ( recurrenceEditor.isExpanded() && !recurrenceEditor.isValid() )
          {
            return false;
          }

          List<ExceptionEditorUI> exceptionEditorUIs = recurrenceEditor.getExceptionEditorUIs();
          for ( ExceptionEditorUI exceptionEditorUI : exceptionEditorUIs )
          {
            if ( exceptionEditorUI.isExpanded() && !exceptionEditorUI.isValid() )
            {
              return false;
            }
          }
        }

        return true;
      }
    };

    // Must exist before initComponents, which builds mAddButton from it.
    mAddAction = new AddAction();
  }

  public void initComponents()
  {
    mRootPanel = new JPanel();
    mRecurrencePanel = new JPanel();
    mRecurrencePanel.setOpaque( false );
    // Built from the action, so enabling or disabling mAddAction in setComponentState also enables
    // or disables the button.
    mAddButton = new JButton( mAddAction );
  }

  public void initListeners()
  {
    // A read-only change affects only enablement, so the editors are not rebuilt.
    mBinding.addPropertyChangeListener( "readOnly", new PropertyChangeListener()
    {

      @Override
      public void propertyChange( PropertyChangeEvent pEvt )
      {
        setComponentState();
      }
    } );

    // Binding updates and value changes both rebuild the editors from the binding, then refresh
    // enablement.
    mBinding.addBindingListener( new BindingListener<Object>()
    {

      @Override
      public void bindingUpdated( BindingEvent<Object> pEvent )
      {
        setValueFromBinding();
        setComponentState();
      }
    } );

    mBinding.addPropertyChangeListener( "value", new PropertyChangeListener()
    {

      @Override
      public void propertyChange( PropertyChangeEvent pEvent )
      {
        setValueFromBinding();
        setComponentState();
      }
    } );
  }

  public void initLayout()
  {
    JPanel recurrenceButtonPanel = new JPanel();
    recurrenceButtonPanel.setOpaque( false );
    recurrenceButtonPanel.setLayout( new BorderLayout() );
    recurrenceButtonPanel.add( mAddButton, BorderLayout.LINE_END );
    // Puts a 10-pixel vertical gap between recurrence editors.
    mRecurrencePanel.setLayout( new VerticalLayout( 10 ) );
    mRootPanel.setLayout( new VerticalLayout() );
    mRootPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
    mRootPanel.add( mRecurrencePanel );
    mRootPanel.add( recurrenceButtonPanel );
  }

  public void initState()
  {
    setValueFromBinding();
    setComponentState();
  }

  @Override
  public AbstractPropertyBinding getBinding()
  {
    return mBinding;
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor()
  {
    return getBinding().getPropertyDescriptor();
  }

  @Override
  public void dispose()
  {
    mResourceRecorder.disposeAll();
  }

  /**
   * Propagates values from all {@link RecurrenceEditorUI} instances to the {@link Binding}.
   */
  private void setValueToBinding()
  {
    if ( !mIgnoreEvents )
    {
      mIgnoreEvents = true;

      try
      {
        // With no recurrences the property becomes null rather than an empty Schedule.
        if ( mRecurrences.isEmpty() )
        {
          mBinding.setValue( null );
        }
        else
        {
          final Schedule schedule = new Schedule();
          schedule.setRecurrences( mRecurrences );
          mBinding.setValue( schedule );
        }
      }
      finally
      {
        mIgnoreEvents = false;
      }
    }
  }

  /**
   * The value of the {@link Binding} has changed (for whatever reason). Update all editor UIs with the new values.
   */
  private void setValueFromBinding()
  {
    // Skipped while this class is writing the value itself, while the binding is unbound, or once
    // the recorder has been disposed.
    if ( !mIgnoreEvents && ( mBinding.getState() != BindingState.UNBOUND ) && !mResourceRecorder.isDisposed() )
    {
      mIgnoreEvents = true;

      try
      {
        // The bound value must be a Schedule or null; a null schedule is treated as an empty list
        // and produces a single blank editor.
        Schedule schedule = (Schedule) mBinding.getValue();
        List<Recurrence> recurrences;

        if ( schedule == null )
        {
          recurrences = Collections.emptyList();
        }
        else
        {
          recurrences = schedule.getRecurrences();
          DateTimeZone scheduleTimeZone = schedule.getTimeZone();
          DateTimeZone studioTimeZone = DateTimeZone.getDefault();

          // Convert recurrences to Studio's time zone if the schedule is in a different time zone.
          if ( !scheduleTimeZone.equals( studioTimeZone ) )
          {
            // Only the recurrences are converted; the Schedule object itself is not modified here.
            final TimeZoneConverter converter = new TimeZoneConverter( scheduleTimeZone, studioTimeZone );
            recurrences = converter.convertRecurrences( recurrences );
          }
        }

        // We have to remember the indices of the expanded recurrence (RecurrenceEditorUI) and/or exception (ExceptionEditorUI)
        // for restoring the state.
        int expandedRecurrenceEditorIndex = -1;
        // -1 means no expanded editor was found. An exception index of -1 with a recurrence index
        // of 0 or more means the recurrence editor itself was expanded.
        int expandedExceptionEditorIndex = -1;
        AbstractRecurrenceEditorUI.State state = null;

        // Only restore state if an undo/redo operation is in progress. We don't want to do this for other binding updates.
        if ( mUndoManager.isUndoingOrRedoing() )
        {
          // Finds the first expanded editor, checking each recurrence before its exceptions. For
          // example, if recurrence 0 is collapsed but its exception 1 is expanded, the result is
          // (0, 1) together with that exception's state.
          for ( int i = 0; i < mRecurrenceEditorUIs.size(); i++ )
          {
            RecurrenceEditorUI recurrenceEditorUI = mRecurrenceEditorUIs.get( i );
            if ( recurrenceEditorUI.isExpanded() )
            {
              expandedRecurrenceEditorIndex = i;
              state = recurrenceEditorUI.getState();
              break;
            }

            List<ExceptionEditorUI> exceptionEditorUIs = recurrenceEditorUI.getExceptionEditorUIs();
            for ( int j = 0; j < exceptionEditorUIs.size(); j++ )
            {
              ExceptionEditorUI exceptionEditorUI = exceptionEditorUIs.get( j );
              if ( exceptionEditorUI.isExpanded() )
              {
                expandedRecurrenceEditorIndex = i;
                expandedExceptionEditorIndex = j;
                state = exceptionEditorUI.getState();
                break;
              }
            }
            if ( expandedRecurrenceEditorIndex >= 0 )
            {
              break;
            }
          }
        }

        // Remove and rebuild editor with the new values.
        for ( RecurrenceEditorUI recurrenceEditorUI : mRecurrenceEditorUIs )
        {
          // The old editors are disposed before the lists and panel are cleared, because they are
          // rebuilt from scratch below.
          recurrenceEditorUI.dispose();
        }
        mRecurrences.clear();
        mRecurrenceEditorUIs.clear();
        mRecurrencePanel.removeAll();

        // An empty schedule shows one blank editor, which addRecurrenceEditor expands. No state is
        // restored in this case.
        if ( recurrences.isEmpty() )
        {
          addRecurrenceEditor( null );
        }
        else
        {
          for ( Recurrence recurrence : recurrences )
          {
            addRecurrenceEditor( recurrence );
          }

          // Restore state if we have just performed an undo/redo operation.
          AbstractRecurrenceEditorUI editorUI = getEditor( expandedRecurrenceEditorIndex, expandedExceptionEditorIndex );
          if ( editorUI != null )
          {
            editorUI.setState( state );
          }
        }

      }
      finally
      {
        mIgnoreEvents = false;
      }
    }
  }

  // ----------------------------------------------------------------------------------------------------------------------
  // Event handling
  // ----------------------------------------------------------------------------------------------------------------------    

  private void setComponentState()
  {
    // Editors and the add action are enabled only when the binding is writable and bound.
    boolean enabled = !mBinding.isReadOnly() && ( mBinding.getState() != BindingState.UNBOUND );

    for ( RecurrenceEditorUI recurrenceEditor : mRecurrenceEditorUIs )
    {
      recurrenceEditor.setEnabled( enabled );
    }

    mAddAction.setEnabled( enabled );

    // If any recurrence or exception is expanded, hide the add button.
    boolean expanded = false;
    // Same scan as in setValueFromBinding. Any expanded recurrence or exception hides the add
    // button.
    for ( RecurrenceEditorUI recurrenceEditorUI : mRecurrenceEditorUIs )
    {
      if ( recurrenceEditorUI.isExpanded() )
      {
        expanded = true;
        break;
      }

      List<ExceptionEditorUI> exceptionEditorUIs = recurrenceEditorUI.getExceptionEditorUIs();
      for ( ExceptionEditorUI exceptionEditorUI : exceptionEditorUIs )
      {
        if ( exceptionEditorUI.isExpanded() )
        {
          expanded = true;
          break;
        }
      }

      if ( expanded )
      {
        break;
      }
    }
    mAddButton.setVisible( !expanded );
  }

  private RecurrenceEditorUI addRecurrenceEditor( Recurrence pValue )
  {
    // Each editor gets its own child recorder, and all of them share the callback and the undo
    // manager.
    final RecurrenceEditorUI recurrenceEditorUI = new RecurrenceEditorUI( mCallback, mResourceRecorder.createChild(), mUndoManager );
    // The value is set before the listeners below are attached, so the initial value does not
    // trigger them.
    recurrenceEditorUI.setValue( pValue );

    recurrenceEditorUI.addPropertyChangeListener( "value", new PropertyChangeListener()
    {

      @Override
      public void propertyChange( PropertyChangeEvent pEvent )
      {
        RecurrenceEditorUI source = (RecurrenceEditorUI) pEvent.getSource();
        Recurrence value = source.getValue();

        // Events from an editor that is no longer in the list, such as one replaced during a
        // rebuild, are ignored.
        int index = mRecurrenceEditorUIs.indexOf( source );
        if ( index < 0 )
        {
          return;
        }

        if ( value == null )
        {
          // Recurrence has been deleted.
          source.dispose();

          mRecurrenceEditorUIs.remove( index );
          // A blank editor has no entry in mRecurrences, so deleting it removes only the editor.
          if ( index < mRecurrences.size() )
          {
            mRecurrences.remove( index );
          }

          mRecurrencePanel.remove( source.getRootComponent() );
          mRecurrencePanel.revalidate();

          // Keeps at least one editor on screen by adding a blank, expanded one.
          if ( mRecurrenceEditorUIs.isEmpty() )
          {
            addRecurrenceEditor( null );
          }
        }
        else
        {
          // Recurrence has been updated.
          if ( index < mRecurrences.size() )
          {
            mRecurrences.set( index, value );
          }
          else
          {
            mRecurrences.add( value );
          }
        }

        // The binding is written first, then enablement and button visibility are refreshed from
        // the updated lists.
        setValueToBinding();
        setComponentState();
      }
    } );

    recurrenceEditorUI.addPropertyChangeListener( "state", new PropertyChangeListener()
    {

      @Override
      public void propertyChange( final PropertyChangeEvent pEvent )
      {
        // During undo or redo the state change is itself being replayed, so no new edit is built;
        // only enablement and the cancel button are updated.
        if ( !mUndoManager.isUndoingOrRedoing() )
        {
          // The state handling of all editors, the binding write and the recorded StateChangeEdit
          // are run inside one CompoundEditBuilder on the shared undo manager.
          new CompoundEditBuilder( mUndoManager ).build( new Runnable()
          {

            @Override
            public void run()
            {
              // Let every recurrence editor react to the state change.
              for ( RecurrenceEditorUI recurrenceEditorUI : mRecurrenceEditorUIs )
              {
                recurrenceEditorUI.handleStatePropertyChangeEvent( pEvent );
              }

              setValueToBinding();
              if ( !mIgnoreStateChangeEdit )
              {
                addStateChangeEdit( pEvent );
              }
            }
          } );
        }

        setComponentState();

        // Focus moves to the add button when no editor is expanded anymore.
        if ( mAddButton.isVisible() )
        {
          mAddButton.requestFocusInWindow();
        }

        AbstractRecurrenceEditorUI source = (AbstractRecurrenceEditorUI) pEvent.getSource();
        // The cancel button is hidden only for an editor that is expanded but not editing and has
        // no value, which is a freshly added blank editor.
        source.setCancelButtonVisible( ( source.getState() != AbstractRecurrenceEditorUI.State.EXPANDED_NOT_EDITING ) ||
                                       ( source.getValue() != null ) );
      }
    } );

    mRecurrenceEditorUIs.add( recurrenceEditorUI );
    // A blank editor opens expanded without recording an undo edit; an editor created with a value
    // is added to mRecurrences at the same index as its editor.
    if ( pValue == null )
    {
      mIgnoreStateChangeEdit = true;

      try
      {
        recurrenceEditorUI.setState( AbstractRecurrenceEditorUI.State.EXPANDED_NOT_EDITING );
      }
      finally
      {
        mIgnoreStateChangeEdit = false;
      }
    }
    else
    {
      mRecurrences.add( pValue );
    }
    mRecurrencePanel.add( recurrenceEditorUI.getRootComponent() );
    mRecurrencePanel.revalidate();

    return recurrenceEditorUI;
  }

  /**
   * Returns an AbstractRecurrenceEditorUI for the specified indices.
   *
   * @param pRecurrenceEditorIndex The index of the RecurrenceEditorUI to return.
   * @param pExceptionEditorIndex  The index of the ExceptionEditorUI to return, or -1 to return the RecurrenceEditorUI at the provided
   *                               <code>pRecurrenceEditorIndex</code>.
   *
   * @return An AbstractRecurrenceEditorUI instance, or <code>null</code> if one cannot be found at the specified indices.
   */
  private AbstractRecurrenceEditorUI getEditor( int pRecurrenceEditorIndex, int pExceptionEditorIndex )
  {
    // Returns null for -1 or for an index that no longer exists after a rebuild.
    if ( ( pRecurrenceEditorIndex < 0 ) || ( pRecurrenceEditorIndex >= mRecurrenceEditorUIs.size() ) )
    {
      return null;
    }

    RecurrenceEditorUI recurrenceEditorUI = mRecurrenceEditorUIs.get( pRecurrenceEditorIndex );
    if ( pExceptionEditorIndex < 0 )
    {
      return recurrenceEditorUI;
    }

    List<ExceptionEditorUI> exceptionEditorUIs = recurrenceEditorUI.getExceptionEditorUIs();
    if ( pExceptionEditorIndex < exceptionEditorUIs.size() )
    {
      return exceptionEditorUIs.get( pExceptionEditorIndex );
    }

    return null;
  }

  private void addStateChangeEdit( PropertyChangeEvent pEvent )
  {
    int recurrenceEditorIndex = -1;
    int exceptionEditorIndex = -1;

    AbstractRecurrenceEditorUI source = (AbstractRecurrenceEditorUI) pEvent.getSource();
    // An exception editor's position must be found by searching every recurrence's exceptions; a
    // recurrence editor is found with indexOf.
    if ( !( source instanceof RecurrenceEditorUI ) )
    {
      // Find recurrence and exception indices.
      for ( int i = 0; i < mRecurrenceEditorUIs.size(); i++ )
      {
        RecurrenceEditorUI recurrenceEditorUI = mRecurrenceEditorUIs.get( i );
        List<ExceptionEditorUI> exceptionEditorUIs = recurrenceEditorUI.getExceptionEditorUIs();
        for ( int j = 0; j < exceptionEditorUIs.size(); j++ )
        {
          ExceptionEditorUI exceptionEditorUI = exceptionEditorUIs.get( j );
          if ( source == exceptionEditorUI )
          {
            recurrenceEditorIndex = i;
            exceptionEditorIndex = j;
            break;
          }
        }

        if ( recurrenceEditorIndex >= 0 )
        {
          break;
        }
      }
    }
    else
    {
      RecurrenceEditorUI recurrenceEditorUI = (RecurrenceEditorUI) source;
      recurrenceEditorIndex = mRecurrenceEditorUIs.indexOf( recurrenceEditorUI );
    }

    if ( recurrenceEditorIndex < 0 )
    {
      return; // Can't add state change edit since we don't know the index.
    }

    // StateChangeEdit rejects a null old or new state, so the event must carry both values.
    AbstractRecurrenceEditorUI.State oldState = (AbstractRecurrenceEditorUI.State) pEvent.getOldValue();
    AbstractRecurrenceEditorUI.State newState = (AbstractRecurrenceEditorUI.State) pEvent.getNewValue();

    // Stores positions instead of editor references, because setValueFromBinding replaces the
    // editors; undo and redo act on whatever editor sits at that position then.
    UndoableEdit edit = new StateChangeEdit( recurrenceEditorIndex, exceptionEditorIndex, oldState, newState );
    mUndoManager.addEdit( edit );
  }

  // ----------------------------------------------------------------------------------------------------------------------
  // Enclosing types
  // ----------------------------------------------------------------------------------------------------------------------

  /**
   * Add Action responsible for adding new {@link RecurrenceEditorUI} instances.
   */
  private class AddAction
    extends StudioAction
  {

    public AddAction()
    {
      super( "com.drasatia.studio.core.editors.schedule.SchedulePropertyEditorUI.AddAction" );
    }

    @Override
    public void actionPerformed( ActionEvent pActionEvent )
    {
      // Starts with recurrence type NONE.
      final Recurrence recurrence = new Recurrence( RecurrenceType.NONE );

      // Copy time range from last recurrence, if any. Preset to default time range otherwise.
      if ( !mRecurrences.isEmpty() )
      {
        Recurrence lastRecurrence = mRecurrences.get( mRecurrences.size() - 1 );
        // For example, if the last recurrence runs 08:00–12:00, the new one starts with
        // 08:00–12:00; with no recurrences, or a missing time, it falls back to 09:00–17:00.
        recurrence.setStartTime( lastRecurrence.getStartTime() );
        recurrence.setEndTime( lastRecurrence.getEndTime() );
      }

      if ( recurrence.getStartTime() == null )
      {
        recurrence.setStartTime( TimeRange.DEFAULT_TIME_RANGE.getStartTime() );
      }

      if ( recurrence.getEndTime() == null )
      {
        recurrence.setEndTime( TimeRange.DEFAULT_TIME_RANGE.getEndTime() );
      }

      // Adding and expanding the new editor form one undo step. The editor is created with a
      // value, so it is already in mRecurrences when its state changes.
      new CompoundEditBuilder( mUndoManager ).build( new Runnable()
      {

        @Override
        public void run()
        {
          RecurrenceEditorUI recurrenceEditorUI = addRecurrenceEditor( recurrence );
          recurrenceEditorUI.setState( AbstractRecurrenceEditorUI.State.EXPANDED_NOT_EDITING );
        }
      } );

    }

  }

  /**
   * Undoable Edit used for keeping track of expanding and collapsing of exceptions or recurrences.
   */
  private class StateChangeEdit
    extends AbstractUndoableEdit
  {

    /**
     * A position in mRecurrenceEditorUIs, and within that editor's exceptions; -1 for the
     * exception index targets the recurrence editor itself.
     */
    private final int mRecurrenceEditorIndex;
    private final int mExceptionEditorIndex;
    private final AbstractRecurrenceEditorUI.State mUndoState;
    private final AbstractRecurrenceEditorUI.State mRedoState;

    public StateChangeEdit( int pRecurrenceEditorIndex, int pExceptionEditorIndex, AbstractRecurrenceEditorUI.State pUndoState, AbstractRecurrenceEditorUI.State pRedoState )
    {
      Validate.notNull( pUndoState, "UndoState may not be null" );
      Validate.notNull( pRedoState, "RedoState may not be null" );

      mRecurrenceEditorIndex = pRecurrenceEditorIndex;
      mExceptionEditorIndex = pExceptionEditorIndex;
      mUndoState = pUndoState;
      mRedoState = pRedoState;
    }

    @Override
    public void undo()
    {
      // AbstractUndoableEdit.undo throws CannotUndoException if this edit cannot be undone, so the
      // state is applied only after that check passes.
      super.undo();

      AbstractRecurrenceEditorUI editorUI = getEditor( mRecurrenceEditorIndex, mExceptionEditorIndex );
      // If the position no longer exists, the undo changes nothing visible.
      if ( editorUI != null )
      {
        editorUI.setState( mUndoState );
      }
    }

    @Override
    public void redo()
    {
      super.redo();

      AbstractRecurrenceEditorUI editorUI = getEditor( mRecurrenceEditorIndex, mExceptionEditorIndex );
      if ( editorUI != null )
      {
        editorUI.setState( mRedoState );
      }
    }
  }
}
