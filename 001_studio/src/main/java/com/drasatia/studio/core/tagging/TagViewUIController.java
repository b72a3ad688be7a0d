package com.drasatia.studio.core.tagging;

import com.drasatia.domain.TagRelation;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.binding.ListPropertyBinding;
import com.drasatia.swing.GroupedPanelList;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang.Validate;

/**
 * Controller of a {@link TagViewUI}.
 * <p>
 * The <code>TagViewUI</code> does not expose many methods that are needed if you want to alter
 * something programatically. The <code>TagViewUIController</code> exposes them. It does not,
 * however, provide checks for the validity of the information that will affect the UI that it
 * controls. That's the responsibility of each caller.
 */
public class TagViewUIController {

    protected final TagViewUI mTagViewUI;

    public TagViewUIController(ListPropertyBinding pBinding) {
        Validate.notNull(pBinding, "must specify a binding");
        // This is passed before mTagViewUI is assigned. If initialization calls back into
        // getTagViewUIsFactory, mTagViewUI is still null then, so the factory must not read it.
        mTagViewUI = new TagViewUI(pBinding, this);
    }

    public JComponent getRootComponent() {
        return mTagViewUI.getRootComponent();
    }

    public GroupedPanelList.ComponentFactory<AbstractPropertyBinding> getTagViewUIsFactory() {
        return new GroupedPanelList.ComponentFactory<AbstractPropertyBinding>() {
            public JComponent createComponent(AbstractPropertyBinding pModelObject) {
                TagRelation tag = (TagRelation) pModelObject.getBean();
                SingleTagViewUI ui =
                        new SingleTagViewUI(tag, new RemoveTagAction(TagViewUIController.this, tag));
                // A 10-pixel gap on the right separates adjacent tags.
                ui.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
                return ui;
            }

            public JLabel createLabel(String pTagScheme) {
                // The group key is the tag scheme from the Grouper, used here as the scheme URL.
                return new TagSchemeLabel(pTagScheme);
            }
        };
    }

    public void add(TagRelation pTag) {
        mTagViewUI.addTag(pTag);
    }

    public void remove(TagRelation pTag) {
        mTagViewUI.removeTag(pTag);
    }

    /**
     * Whether this control displays the supplied tag.
     * 
     * @param pTag
     *            tag to search for
     * @return whether the tag is referenced or not
     */
    public boolean contains(final TagRelation pTag) {
        // The cast holds because the constructor always gives TagViewUI a ListPropertyBinding.
        ListPropertyBinding listPropertyBinding = (ListPropertyBinding) mTagViewUI.getBinding();
        for (AbstractPropertyBinding binding : listPropertyBinding.getListModel()) {
            TagRelation tag = (TagRelation) binding.getBean();
            // Matches on term and scheme only, while removeTag uses equals. A stored tag with a
            // null term or scheme throws here.
            if (tag.getTerm().equals(pTag.getTerm()) && tag.getScheme().equals(pTag.getScheme())) {
                return true;
            }
        }
        return false;
    }

    public static final class RemoveTagAction extends StudioAction {
        private final TagViewUIController mController;
        private final TagRelation mTag;

        public RemoveTagAction(TagViewUIController pController, TagRelation pTag) {
            super("com.drasatia.studio.core.tagging.TagViewUIController.RemoveTagAction");
            mController = pController;
            mTag = pTag;
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Removes only the first bound tag equal to the captured one and records an undoable
            // edit.
            mController.remove(mTag);
        }
    }

}
