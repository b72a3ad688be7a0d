/*
 * Tree node for a list teaser. Its display text is the list teaser's descriptor label, followed by
 * a colon and the held teaser's own node text when there is one. It counts as a teaser node, so
 * findTeasers collects it.
 */
package com.drasatia.studio.core.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.ListTeaser;

final class ListTeaserNode extends ElementNode<ListTeaser> {

    ListTeaserNode(Property<ListTeaser> pElement) {
        super(pElement);
    }

    @Override
    public String getDisplayValue() {
        ListTeaser listTeaser = getNodeValue().getValue();

        if (listTeaser.getTeaser() != null) {
            // The teaser is wrapped in a temporary Property only to obtain its node and that
            // node's display text.
            AbstractIndexPageNode<?> teaserNode =
                    NodeFactory.createElementNode(new Property<Element>(listTeaser.getTeaser(), null));
            return listTeaser.getDescriptor().getLabel() + ": " + teaserNode.getDisplayValue();
        }

        return listTeaser.getDescriptor().getLabel();
    }

    @Override
    public boolean isTeaserNode() {
        return true;
    }

}
