/*
 * Shows author search results as a list with one row per Link in the result model. Each row has a
 * label and an add action tied to the selected-authors binding. The model and list are built in
 * the init hooks rather than in the constructor.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentList;
import com.drasatia.swing.NoSelectionModel;
import com.drasatia.swing.SwingHelper;

import javax.swing.JComponent;
import javax.swing.JLabel;

class AuthorsResultUI implements LinkResultUI {
  private final LinkUIController mController;
  private final ListPropertyBinding mBinding;
  private ArrayListListModel<Link> mResultModel;
  private ComponentList mResults;

  public AuthorsResultUI( LinkUIController pController, ListPropertyBinding pBinding ) {
    mController = pController;
    mBinding = pBinding;
    SwingHelper.initialize( this );
  }

  @Override
  public ArrayListListModel<Link> getResultModel() {
    return mResultModel;
  }

  @Override
  public JComponent getRootComponent() {
    return mResults;
  }

  @Override
  public void initCommands() {
  }

  @Override
  public void initComponents() {
    // Reads mResultModel, so initModels must run before initComponents or the list gets a null
    // model.
    mResults = new ComponentList( mResultModel, new ComponentList.ComponentFactory() {
      @Override
      public JComponent createComponent( Object pModelObject ) {
        // A fresh row with its own AddAction is built for each model object, so each button tracks
        // whether that author is already in the binding.
        return new AuthorResultItem( mController, (Link)pModelObject, mBinding ).getRootComponent();
      }
    } );
    mResults.setSelectionModel( new NoSelectionModel() );
  }

  @Override
  public void initLayout() {
  }

  @Override
  public void initListeners() {
  }

  @Override
  public void initModels() {
    mResultModel = new ArrayListListModel<Link>();
  }

  @Override
  public void initState() {
  }

  private static final class AuthorResultItem {
    private ResultItem mResultItem;

    public AuthorResultItem( LinkUIController pController, Link pLink, ListPropertyBinding pBinding ) {
      mResultItem = new ResultItem( new AddAction( "com.drasatia.studio.core.tagging.addAuthorAction", 
          pController, pLink, pBinding ), new JLabel( pLink.getTitle() ), true );
    }

    public JComponent getRootComponent() {
      return mResultItem;
    }
  }
}
