/*
 * Modeless search window owned by the main frame, hosting its own SearchUI that runs on the
 * secondary task service. When a query is given, it is loaded into the configuration and searched
 * right away. The title follows the current search's full-text term and is refreshed on every
 * history change.
 */
package com.drasatia.studio.core.search;

import com.drasatia.client.search.FullTextTerm;
import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;
import com.drasatia.studio.core.ContentStudio;

import java.awt.BorderLayout;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SearchDialog extends JDialog
{
    private final SearchUI mSearchUI;

    public SearchDialog(Query pQuery, String pName)
    {
        super(ContentStudio.getInstance().getMainFrame(), ModalityType.MODELESS);

        // Without a given name, a random UUID is used; the name also identifies the hosted
        // SearchUI.
        setName(pName == null ? UUID.randomUUID().toString() : pName);

        String laf = UIManager.getLookAndFeel().getClass().getSimpleName();
        // Under the Aqua look and feel, asks for the small window style.
        if (laf.equals("AquaLookAndFeel"))
        {
            JRootPane rootPane = getRootPane();
            rootPane.putClientProperty("Window.style", "small");
        }

        mSearchUI =
                new SearchUI(getName(),
                        ContentStudio.getInstance().getSecondaryTaskService());

        // User can scroll that one..
        mSearchUI.getResultUI().getResultList().setVisibleRowCount(5);
        // Marks the result UI as detached so that the open and reload accelerators are bound on
        // its list.
        mSearchUI.getResultUI().setDetached(true);
        mSearchUI.getHistory().addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent pEvent)
            {
                syncTitle();
            }
        });
        if (pQuery != null)
        {
            mSearchUI.getConfigurationUI().setQuery(pQuery);
            mSearchUI.doSearch();
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ImageIcon icon =
                ContentStudio
                        .getInstance()
                        .getContext()
                        .getResourceMap()
                        .getImageIcon(
                                "com.drasatia.studio.core.search.SearchDialog.icon");
        if (icon != null)
        {
            setIconImage(icon.getImage());
        }

        syncTitle();

        getContentPane().add(mSearchUI.getRootComponent(), BorderLayout.CENTER);

        // Fixed initial size in pixels, centred over the owner frame.
        setSize(450, 600);

        setLocationRelativeTo(getOwner());
    }

    private void syncTitle()
    {
        String title =
                ContentStudio
                        .getInstance()
                        .getContext()
                        .getResourceMap()
                        .getString(
                                "com.drasatia.studio.core.search.SearchDialog.title");

        // The resource title is the default. If the current search has FullTextTerms, the text of
        // the last one becomes the title.
        if (mSearchUI.getHistory().current() != null)
        {
            Query query = ((Search) mSearchUI.getHistory().current()).getQuery();
            for (Term term : query.getTerms())
            {
                if (term instanceof FullTextTerm)
                {
                    title = ((FullTextTerm) term).getText();
                }
            }
        }
        setTitle(title);
    }

    /**
     * The history must hold a current search; its query is returned.
     */
    public Query getQuery()
    {
        return ((Search) mSearchUI.getHistory().current()).getQuery();
    }

    SearchUI getSearchUI()
    {
        return mSearchUI;
    }
}
