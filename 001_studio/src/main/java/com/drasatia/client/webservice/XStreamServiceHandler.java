/*
 * Decodes XML read from a stream with one XStream instance that is set up in the constructor. The
 * root content-groups element becomes an ArrayList, and each content-group element becomes a
 * ContentGroup built by the nested converter. The converter walks each group's children by element
 * name. It collects the description, the content types and the publication link, and turns every
 * other child into a module. Writing XML is not supported.
 */
package com.drasatia.client.webservice;

import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;
import com.drasatia.module.Module;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the web service's XStream documents into domain objects. A content-groups document
 * (content-groups/content-group[@name,@label](description, content-type*, publication[@href,@title],
 * opensearch?)) becomes a {@code List<ContentGroup>}; an opensearch element becomes a module in the
 * interface-hints namespace.
 */
public class XStreamServiceHandler implements ServiceHandler {

    private final XStream mXStream = new XStream(new DomDriver());

    public XStreamServiceHandler() {
        // Permits decoding classes in com.drasatia and all its subpackages, since ** also matches
        // nested packages.
        mXStream.allowTypesByWildcard(new String[] { "com.drasatia.**" });
        // With this alias, a content-groups document reads back as a list whose items are the
        // decoded content-group children.
        mXStream.alias("content-groups", ArrayList.class);
        mXStream.alias("content-group", ContentGroup.class);
        // Once registered, XStream hands every ContentGroup to this converter instead of filling
        // fields by reflection.
        mXStream.registerConverter(new ContentGroupConverter());
    }

    @Override
    public Object read(InputStream pInput, String pMimeType) {
        return mXStream.fromXML(pInput);
    }

    private static final class ContentGroupConverter implements Converter {

        @Override
        public boolean canConvert(@SuppressWarnings("rawtypes") Class pType) {
            // The match is exact, so subclasses of ContentGroup are not handled here.
            return pType == ContentGroup.class;
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader pReader, UnmarshallingContext pContext) {
            // A missing attribute gives null, which is passed on to the ContentGroup as is.
            String name = pReader.getAttribute("name");
            String label = pReader.getAttribute("label");
            String description = null;
            List<String> contentTypes = new ArrayList<String>();
            Link publication = null;
            List<Module> modules = new ArrayList<Module>();
            while (pReader.hasMoreChildren()) {
                // Each moveDown is paired with the moveUp at the end of the loop; without that
                // pairing, hasMoreChildren would test the wrong level.
                pReader.moveDown();
                if ("description".equals(pReader.getNodeName())) {
                    // A repeated description replaces the earlier one, and the same holds for
                    // publication, so the last one wins.
                    description = pReader.getValue();
                } else if ("content-type".equals(pReader.getNodeName())) {
                    contentTypes.add(pReader.getValue());
                } else if ("publication".equals(pReader.getNodeName())) {
                    // The href must be a valid URI, because URI.create throws
                    // IllegalArgumentException otherwise.
                    publication = new Link(URI.create(pReader.getAttribute("href")), "publication", null, pReader.getAttribute("title"));
                } else {
                    // Any other child, such as opensearch, is passed to a Module with its element
                    // name, its attributes copied by index, and its text.
                    Map<String, String> attributes = new HashMap<String, String>();
                    for (int i = 0; i < pReader.getAttributeCount(); i++) {
                        attributes.put(pReader.getAttributeName(i), pReader.getAttribute(i));
                    }
                    modules.add(new Module(Module.UI_MODULE_NAMESPACE, pReader.getNodeName(), attributes, pReader.getValue(), null));
                }
                pReader.moveUp();
            }
            return new ContentGroup(name, label, description, contentTypes, publication, modules);
        }

        @Override
        public void marshal(Object pSource, HierarchicalStreamWriter pWriter, MarshallingContext pContext) {
            throw new UnsupportedOperationException("Content groups are only read");
        }
    }
}
