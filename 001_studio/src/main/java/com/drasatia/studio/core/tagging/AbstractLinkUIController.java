/*
 * Shared base for link-editing controllers. It builds a LinkUI from the list binding and a result
 * view made by the subclass, and forwards add and remove to that UI. It also supplies actions that
 * call back into a controller to follow or remove a single link.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.client.webservice.Client;
import com.drasatia.domain.Link;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.commons.lang.Validate;

public abstract class AbstractLinkUIController implements LinkUIController {
  protected final Client mClient;
  protected final LinkUI mLinkUI;

  public AbstractLinkUIController( ListPropertyBinding pBinding, Client pClient ) {
    Validate.notNull( pClient, "must specify a client" );
    Validate.notNull( pBinding, "must specify a binding" );
    mClient = pClient;
    // createResultUI runs here, before the subclass constructor body, so implementations must rely
    // only on the binding and this, not on their own fields.
    mLinkUI = new LinkUI( this, pBinding, createResultUI( pBinding ) );
  }

  protected abstract LinkResultUI createResultUI( ListPropertyBinding pBinding );

  @Override
  public void add( Link pLink ) {
    mLinkUI.addLink( pLink );
  }
  
  /**
   * @param pLink the link, which would typically be one of the tagged items in
   * this controller, or a result of a search on a taggable type.
   */
  @Override
  public void remove( Link pLink ) {
    mLinkUI.removeLink( pLink );
  }

  @Override
  public JComponent getRootComponent() {
    return mLinkUI;
  }

  /**
   * Named after the link title; activating it hands the link to the controller's follow.
   */
  public static final class FollowLinkAction extends AbstractAction {
    private final Link mLink;
    private final LinkUIController mController;
    
    public FollowLinkAction( Link pLink, LinkUIController pController ) {
      super( pLink.getTitle() );
      mLink = pLink;
      mController = pController;
    }
    
    @Override
    public void actionPerformed( ActionEvent pEvent ) {
      mController.follow( mLink );
    }
  }
  
  /**
   * One instance per row; it removes exactly the link it was built with.
   */
  public static final class RemoveAction extends StudioAction {
    private final LinkUIController mController;
    private final Link mLink;

    public RemoveAction( String pKey, LinkUIController pController, Link pLink ) {
      super( pKey );
      mController = pController;
      mLink = pLink;
    }

    @Override
    public void actionPerformed( ActionEvent pEvent ) {
      mController.remove( mLink );
    }
  }
}
