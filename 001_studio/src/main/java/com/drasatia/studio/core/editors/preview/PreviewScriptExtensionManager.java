/*
 * Keeps ordered lists of init scripts and stylesheets for the preview page. Each entry is
 * registered under a string order key. Starting the service loads them: scripts become their
 * source text and stylesheets become resource URLs. Three built-in scripts are registered at
 * construction. Entries added later are loaded only if they are added before the service starts.
 */
package com.drasatia.studio.core.editors.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.io.IOUtils;

public class PreviewScriptExtensionManager extends AbstractNurseryService {
    protected static final Logger mLogger = Logger.getLogger(PreviewScriptExtensionManager.class.getName());

    private static final String EVENT_EMITTER_SCRIPT_RESOURCE = "/com/drasatia/studio/core/script/event-emitter.js"; //$NON-NLS-1$

    private static final String REQUITE_SCRIPT_RESOURCE = "/com/drasatia/studio/core/script/require.js"; //$NON-NLS-1$

    private static final String PREVIEW_SCRIPT_RESOURCE = "/com/drasatia/studio/core/preview/script/preview-events.js"; //$NON-NLS-1$

    /**
     * A TreeMap compares the keys as strings, so order is lexicographic. For example, "0.015"
     * falls between "0.01" and "0.02", and a repeated key replaces the earlier path.
     */
    private Map<String, String> mInitScriptResources;

    private Map<String, String> mInitStyleSheetResources;

    /**
     * Holds the loaded source text in key order. An entry is null when its resource was missing or
     * could not be read.
     */
    private List<String> scriptResources;

    private List<String> mStyleSheets;

    public PreviewScriptExtensionManager() {
        super();
        this.mInitScriptResources = new TreeMap<>();
        this.mInitStyleSheetResources = new TreeMap<>();
        this.scriptResources = new ArrayList<>();
        this.mStyleSheets = new ArrayList<>();
        initInitialScript();
    }

    @Override
    protected void startService() throws IllegalStateException, IllegalArgumentException, Exception {
        loadInitScripts();
        loadInitStyleSheets();
    }

    @Override
    protected void stopService() throws IllegalStateException, Exception {

    }

    private void initInitialScript() {
        // The keys fix the order event-emitter, then require, then preview-events. Added scripts
        // need keys that sort after these if they depend on them.
        mInitScriptResources.put("0.01", EVENT_EMITTER_SCRIPT_RESOURCE); //$NON-NLS-1$
        mInitScriptResources.put("0.02", REQUITE_SCRIPT_RESOURCE); //$NON-NLS-1$
        mInitScriptResources.put("0.03", PREVIEW_SCRIPT_RESOURCE); //$NON-NLS-1$
    }

    private void loadInitScripts() {
        for (final String scriptResource : mInitScriptResources.values()) {
            // Null results are appended as they are, so a list position can hold null.
            scriptResources.add(getScriptSource(scriptResource));
        }
    }

    private void loadInitStyleSheets() {
        for (final String scriptResource : mInitStyleSheetResources.values()) {
            mStyleSheets.add(getStyleSheets(scriptResource));
        }
    }

    public Collection<String> getInitScriptSource() {
        // A read-only view over the live list, not a snapshot.
        return Collections.unmodifiableCollection(scriptResources);
    }

    public Collection<String> getInitStyleSheets() {
        return Collections.unmodifiableCollection(mStyleSheets);
    }

    /**
     * The same key as an existing entry, built-in ones included, replaces that entry.
     */
    public void addInitScriptResources(final String pType, final String pResourcePath) {
        mInitScriptResources.put(pType, pResourcePath);
    }

    public void addInitStyleSheetResources(final String pOrder, final String pResourcePath) {
        mInitStyleSheetResources.put(pOrder, pResourcePath);
    }

    private String getScriptSource(final String pScriptResource) {
        try (InputStream inputStream = PreviewScriptExtensionManager.class.getResourceAsStream(pScriptResource);) {
            if (inputStream != null) {
                // This IOUtils overload decodes with the platform default charset.
                final String script = IOUtils.toString(inputStream);
                return script;
            }
        } catch (final IOException e) {
            mLogger.log(Level.WARNING, String.format("Error while loading script file: %s", pScriptResource), e); //$NON-NLS-1$
        }
        return null;
    }

    private String getStyleSheets(final String pStyleSheetResource) {
        final URL url = PreviewScriptExtensionManager.class.getResource(pStyleSheetResource);
        if (url != null) {
            // Stylesheets are returned as URL strings, not as their content.
            return url.toExternalForm();
        }
        return null;
    }

    @SuppressWarnings("unused")
    private String getScriptResource(final String pResourceName) {
        return mInitScriptResources.get(pResourceName);
    }

}
