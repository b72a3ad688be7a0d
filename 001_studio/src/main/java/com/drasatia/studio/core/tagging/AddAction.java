/*
 * Adds one candidate link through the controller. The action stays enabled only while that link is
 * set, is not already in the bound list, and is allowed by the controller, and it re-checks this
 * on every change to the list model.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;

import java.awt.event.ActionEvent;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang.Validate;

/**
 * Enables or disables the action based on duplicates.
 */
public class AddAction extends StudioAction implements ListDataListener {
  private final LinkUIController mController;
  private final ListPropertyBinding mBinding;
  private Link mLink;

  public AddAction( String pKey, LinkUIController pController, Link pLink, ListPropertyBinding pBinding ) {
    super( pKey );
    Validate.notNull( pController, "must specify a controller" );
    Validate.notNull( pBinding, "must specify a binding" );
    mController = pController;
    mLink = pLink;
    mBinding = pBinding;
    // Sets the initial enabled state before any list event arrives.
    sync();

    // Listen for model changes to enable/disable the action.
    mBinding.getListModel().addListDataListener( this );
  }

  @Override
  public void actionPerformed( ActionEvent pEvent ) {
    mController.add( mLink );
  }

  protected void sync() {
    // Example: with bound hrefs A and B, a link with href B disables the action; setting a link
    // with href C enables it if isAddAllowed agrees.
    setEnabled( mLink != null && isNew() && mController.isAddAllowed( mLink ) );
  }

  private boolean isNew() {
    // Duplicates are judged by href alone; each binding's bean is cast to Link, so the list must
    // hold only Link beans.
    for( AbstractPropertyBinding binding : mBinding.getListModel() ) {
      Link link = (Link)binding.getBean();
      if( link.getHref().equals( mLink.getHref() ) ) {
        return false;
      }
    }
    return true;
  }

  public void setLink( Link pLink ) {
    mLink = pLink;
    sync();
  }

  public Link getLink() {
    return mLink;
  }

  @Override
  public void contentsChanged( ListDataEvent pEvent ) {
    sync();
  }

  @Override
  public void intervalAdded( ListDataEvent pEvent ) {
    sync();
  }

  @Override
  public void intervalRemoved( ListDataEvent pEvent ) {
    sync();
  }
}
