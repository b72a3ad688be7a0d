/*
 * Lays out a list of Link results as wrapping items and rebuilds them whenever the list changes.
 * Callers fill the model obtained from getResultModel. Its listener reacts to adds, removes and
 * content changes by removing every child and adding one TagResultItem per link, in model order.
 * Each item follows its link, and links whose relations contain the word "tag" also carry an add
 * action tied to the shared controller and list binding.
 */
package com.drasatia.studio.core.tagging;

import com.drasatia.domain.Link;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ScrollableArea;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.layout.WrappingFlowLayout;

import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class TagResultUI extends ScrollableArea implements LinkResultUI {
    /**
     * The \b boundaries make "tag" match only as a whole word: "tag" and "x tag" match, while
     * "tags" and "hashtag" do not.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\btag\\b");
    private final LinkUIController mController;
    private final ListPropertyBinding mBinding;

    private ArrayListListModel<Link> mResultModel;

    public static boolean isTag(Link pLink) {
        // Returns true at the first matching relation, so a link with no relations is not a tag.
        for (String rel : pLink.getRelation()) {
            if (TAG_PATTERN.matcher(rel).find()) {
                return true;
            }
        }
        return false;
    }

    public TagResultUI(LinkUIController pController, ListPropertyBinding pBinding) {
        mController = pController;
        mBinding = pBinding;
        SwingHelper.initialize(this);
    }

    public ArrayListListModel<Link> getResultModel() {
        return mResultModel;
    }

    public void initModels() {
        mResultModel = new ArrayListListModel<Link>();
    }

    public void initCommands() {
        // empty
    }

    public void initComponents() {
        setOpaque(false);
    }

    public void initListeners() {
        mResultModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(final ListDataEvent e) {
                handleLayout();
            }

            public void intervalRemoved(final ListDataEvent e) {
                handleLayout();
            }

            public void contentsChanged(final ListDataEvent e) {
                handleLayout();
            }
        });
    }

    public void initLayout() {
        setLayout(new WrappingFlowLayout(0));
        handleLayout();
    }

    private void handleLayout() {
        // Rebuilding from scratch keeps the children in step with the model at the cost of
        // recreating every item; revalidate then lays out the new children.
        removeAll();
        for (Link link : mResultModel) {
            add(new TagResultItem(mController, link, mBinding));
        }
        revalidate();
    }

    public void initState() {
        // empty
    }

    public JComponent getRootComponent() {
        return this;
    }

    private static class TagResultItem extends ActionLink {
        public TagResultItem(LinkUIController pController, Link pLink, ListPropertyBinding pBinding) {
            super(false, new AbstractLinkUIController.FollowLinkAction(pLink, pController));
            // Non-tag links get a null action here, so only tag links get the AddAction.
            setAction(!isTag(pLink) ? null : new AddAction(
                    "com.drasatia.studio.core.tagging.addAction", pController, pLink, pBinding));
            SwingHelper.initialize(this);
        }
    }
}
