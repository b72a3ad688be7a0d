package com.drasatia.swing;

/**
 * A strip of components, one per element of a list model (a breadcrumb trail, say); the factory
 * also makes the separators the model holds as null elements.
 */
public class ToolbarList<T> extends PanelList<T> {

    public interface ComponentFactory<T> extends PanelList.ComponentFactory<T> {
    }

    /**
     * All behavior comes from PanelList; this class only fixes the factory type.
     */
    public ToolbarList(ComponentFactory<T> pFactory, ArrayListListModel<T> pModel) {
        super(pFactory, pModel);
    }
}
