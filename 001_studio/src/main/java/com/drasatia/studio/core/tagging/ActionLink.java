package com.drasatia.studio.core.tagging;

import com.drasatia.swing.Platform;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.apache.commons.lang.Validate;
import org.jdesktop.swingx.JXHyperlink;

/**
 * Abstracts out the Follow/Use action links present in the Tagging dialog.
 */
public class ActionLink extends JPanel implements UIInitSequence {
  /**
   * When true, the follow link takes the second column and the use button the first.
   */
  private final boolean mSwapComponents;
  protected final Action mFollowLinkAction;
  protected JXHyperlink mFollowLinkButton;
  protected JButton mUseLinkButton;
  protected Action mUseLinkAction;
  
  /**
   * @param pSwapComponents determine whether the actions should be swapped or not. Typically
   * this is the case when the same component is used as the results as well as
   * the current values component.
   */
  public ActionLink( boolean pSwapComponents, Action pFollowLinkAction ) {
    mSwapComponents = pSwapComponents;
    mFollowLinkAction = pFollowLinkAction;
  }

  /**
   * Can only be set before this class is initialized.
   */
  protected void setAction( Action pAction ) {
    // The use action can be set only once and must be set before initComponents, which reads it.
    Validate.isTrue( mUseLinkAction == null, "can't set action twice" );
    mUseLinkAction = pAction;
  }
  
  @Override
  public JComponent getRootComponent() {
    return this;
  }

  @Override
  public void initModels() {
  }

  @Override
  public void initCommands() {
  }

  @Override
  public void initComponents() {
    mFollowLinkButton = new JXHyperlink( mFollowLinkAction );

    // Without a use action no button or toolbar is created, and only the follow link is laid out.
    if( mUseLinkAction != null ) {
      mUseLinkButton = new JButton( mUseLinkAction );
      mUseLinkButton.setBorder( null );
      // Outside Windows the fill and border are hidden as well, so only the button's content is
      // drawn.
      if( Platform.get() != Platform.Windows ) {
        mUseLinkButton.setContentAreaFilled( false );
        mUseLinkButton.setBorderPainted( false );
      }
      mUseLinkButton.setOpaque( false );
    }

    setOpaque( false );
  }

  @Override
  public void initListeners() {
    // Requires initComponents to have run; the follow link is null before that.
    SwingHelper.preventClickingFromFocusing( mFollowLinkButton );
    if( mUseLinkButton != null ) {
      SwingHelper.preventClickingFromFocusing( mUseLinkButton );
    }
  }

  @Override
  public void initLayout() {
    // Two columns at preferred width in one row; mSwapComponents picks which item goes where.
    setLayout( new FormLayout( "p, p", "p" ) );

    CellConstraints cc = new CellConstraints();
    add( mFollowLinkButton, cc.xy( mSwapComponents ? 2 : 1, 1 ) );

    if( mUseLinkButton != null ) {
      JToolBar toolbar = new JToolBar();
      toolbar.setFloatable( false );
      toolbar.add( mUseLinkButton );
      toolbar.setOpaque( false );
      add( toolbar, cc.xy( mSwapComponents ? 1 : 2, 1 ) );
    }
  }

  @Override
  public void initState() {
  }
  
}
