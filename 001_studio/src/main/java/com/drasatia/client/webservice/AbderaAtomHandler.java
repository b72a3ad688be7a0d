package com.drasatia.client.webservice;

import java.io.InputStream;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;

/**
 * Parses Atom documents, VDF models and payloads with Abdera: the data is the root element (a
 * {@link org.apache.abdera.model.Feed}, an {@link org.apache.abdera.model.Entry}, a VDF payload ...).
 */
public class AbderaAtomHandler implements ServiceHandler {

    @Override
    public Object read(InputStream pInput, String pMimeType) {
        Element root = Abdera.getInstance().getParser().parse(pInput).getRoot();
        // Abdera parses lazily; complete() reads the rest now, so the element no longer needs the
        // stream.
        root.complete();
        return root;
    }
}
