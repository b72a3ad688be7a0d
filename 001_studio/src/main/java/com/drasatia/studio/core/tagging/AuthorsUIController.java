/*
 * Runs author searches for the tagging UI and turns the person results into author links. A search
 * command clears the old results and starts an asynchronous search for people matching the text.
 * It appends each batch of results as Links, and drops batches once a newer search is current.
 * Selected authors appear as removable rows, adding is always allowed, and following a link is
 * refused.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.client.search.ContentTypesTerm;
import com.drasatia.client.search.DefaultQuery;
import com.drasatia.client.search.FullTextTerm;
import com.drasatia.client.webservice.Client;
import com.drasatia.domain.ContentReference;
import com.drasatia.domain.Link;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.studio.core.tasks.SearchTask;
import com.drasatia.swing.ComponentList;

import java.net.URI;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

public class AuthorsUIController extends AbstractLinkUIController {

  public AuthorsUIController( ListPropertyBinding pBinding, Client pClient ) {
    super( pBinding, pClient );
  }

  @Override
  protected LinkResultUI createResultUI( ListPropertyBinding pBinding ) {
    return new AuthorsResultUI( this, pBinding );
  }

  @Override
  public ComponentList.ComponentFactory getSelectedLinksFactory() {
    return new ComponentList.ComponentFactory() {
      @Override
      public JComponent createComponent( Object pModelObject ) {
        // Model objects in the selected list are property bindings whose bean is the Link.
        AbstractPropertyBinding binding = (AbstractPropertyBinding)pModelObject;
        Link link = (Link)binding.getBean();
        return new SelectedAuthorItem( AuthorsUIController.this, link ).getRootComponent();
      }
    };
  }

  @Override
  public boolean isAddAllowed( Link pLink ) {
    // Always true, so only AddAction's href check stops an author being added twice.
    return true;
  }

  /**
   * Not supported for this UI.
   */
  @Override
  public void follow( Link pLink ) {
    // Throws, so author rows must never offer a follow action.
    throw new UnsupportedOperationException( "shouldn't have been called" );
  }

  @Override
  public void search( String pTerms ) {
    mLinkUI.executeCommand( new AuthorsSearchCommand( pTerms ) );
  }

  @Override
  public String getSearchResultsLabel() {
    return Application.getInstance().getContext().getResourceMap().getString( 
        "com.drasatia.studio.core.tagging.AuthorsUIController.searchResultsLabel" );
  }

  @Override
  public String getSelectedItemsLabel() {
    return Application.getInstance().getContext().getResourceMap().getString( 
        "com.drasatia.studio.core.tagging.AuthorsUIController.currentAuthorsLabel" );
  }
  
  private class AuthorsSearchCommand implements Runnable {
    private final String mTerms;
    
    public AuthorsSearchCommand( String pTerms ) {
      mTerms = pTerms;
    }
    
    @Override
    public void run() {
      // Clears earlier results before the new query is shown and started.
      mLinkUI.resetResults();
      mLinkUI.getSearchPanel().setQueryString( mTerms );

      DefaultQuery query = new DefaultQuery();
      query.add( new FullTextTerm( mTerms ) );
      query.add( new ContentTypesTerm( Arrays.asList( "com.drasatia.person" ) ) );
      // Restricted to the person content type, so only people come back.
      final SearchTask searchTask = new SearchTask( query, null );
      searchTask.addTaskListener( new TaskListener.Adapter<Void, ContentReference>() {
        @Override
        public void process( TaskEvent<List<ContentReference>> pEvent ) {
          // If a newer search has become current, this batch is dropped and this outdated task is
          // cancelled.
          if( mLinkUI.getSearchPanel().isCurrent( AuthorsSearchCommand.this ) ) {
            processSearchResults( pEvent.getValue() );
          } else {
            searchTask.cancel( true );
          }
        }
      } );

      searchTask.execute();
    }

    private void processSearchResults( List<ContentReference> pPersons ) {
      // Each call sorts only the batch it receives and then appends it, so the order holds within
      // a batch. A PRIMARY-strength Collator ignores case and, in common locales, accents, so
      // Émile and emile compare equal.
      Collections.sort( pPersons, new Comparator<ContentReference>() {
        @Override
        public int compare( ContentReference ref1, ContentReference ref2 ) {
          Collator collator = Collator.getInstance();
          collator.setStrength( Collator.PRIMARY );
          return collator.compare( ref1.getDisplayName(), ref2.getDisplayName() );
        }
      } );

      for( ContentReference personReference : pPersons ) {
        // Remove the <em> tags that appear in queries because of match highlights.
        String name = personReference.getDisplayName().replaceAll( "</?em>", "" );
        // Example: the display name <em>Ann</em> Lee becomes the title Ann Lee on a link with rel
        // author pointing to the person's URI.
        Link link = new Link( URI.create( personReference.getURI()), "author",
            "application/vnd.drasatia.content+xml;type=com.drasatia.person", name );
        mLinkUI.getResultUI().getResultModel().add( link );
      }
    }
  }

  @Override
  public void dispose() {
    // Nothing to do.
  }

  private static class SelectedAuthorItem {
    private JComponent mAuthorItem;

    public SelectedAuthorItem( LinkUIController pController, Link pLink ) {
      // Each selected row gets its own RemoveAction for exactly that author.
      RemoveAction action = new RemoveAction( "com.drasatia.studio.core.tagging.removeAuthorAction", pController, pLink );

      mAuthorItem = new ResultItem( action,
          new JLabel( pLink.getTitle() ), true );
    }

    public JComponent getRootComponent() {
      return mAuthorItem;
    }
  }
}
