/*
 * Builds one editable Representation for each top-level representation definition found in the
 * given modules. Each one gets the definition's name, JSON map, label and description. The result
 * is a new list, which is empty when no definitions are found.
 */
package com.drasatia.studio.core.editors.softcrop;

import com.drasatia.domain.representation.Definition;
import com.drasatia.domain.representation.RepresentationDefinitionReader;
import com.drasatia.module.CanContainModules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ImageRepresentationCreator {
    
    public List<Representation> getRepresentations(final CanContainModules pModules) {
        List<Representation> result = new ArrayList<Representation>();
        
        // The iterator is raw, so each element is cast to Definition.
        for(Iterator iterator = new RepresentationDefinitionReader().getRepresentationDefinitions(pModules).onlyTopLevelRepresentations().iterator(); iterator.hasNext();) {
            final Definition representation = (Definition) iterator.next();
            final Representation rep = new Representation(representation.getName(), representation.getAsJSONMap());
            // Setting label and description fires change events, but the new object has no
            // listeners yet, so nothing is notified.
            rep.setLabel(representation.getLabel());
            rep.setDescription(representation.getDescription());
            result.add(rep);
        }
        return result;
    }

}
