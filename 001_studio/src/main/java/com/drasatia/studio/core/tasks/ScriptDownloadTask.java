/*
 * Downloads JavaScript extensions from every "studio-extension" endpoint and hands each one to the
 * script engine. doInBackground reads each endpoint's package.json. When a package has a "main"
 * entry and passes the enable/disable rules, it fetches that script into a temp file, builds a
 * JavaScriptPlugin from it and publishes it. process evaluates the published plugins. succeeded
 * then fires DOWNLOAD_JS_LOADED to listeners registered through the two listener methods. The
 * enable and disable lists come from system properties and are parsed once, when the class loads.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Endpoint;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.JSONMap;
import com.drasatia.studio.core.script.JavaScriptPlugin;
import com.drasatia.studio.core.script.ScriptEngineManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptDownloadTask extends AbstractContentTask<Void, JavaScriptPlugin>{

    
    private final Logger          mLogger = LoggerFactory.getLogger(getClass().getName());

    public static final String DOWNLOAD_JS_LOADED = "downloadScriptExecuted";

    private final ScriptEngineManager mEngineManager;

    private final PropertyChangeSupport mChangeSupport;
    
    /**
     * Comma-separated plugin names that are never auto-installed, even if their package flags ask
     * for it.
     */
    private static final String DISABLED_PLUGINS = System.getProperty("com.drasatia.studio.extension.disable");
	
    /**
     * Comma-separated plugin names that are auto-installed even without an "autoinstall" flag,
     * unless they are also on the disable list.
     */
    private static final String ENABLED_PLUGINS = System.getProperty("com.drasatia.studio.extension.enable");
	
	private static final List<String> DISABLED_PLUGINS_LIST = new ArrayList<String>();
	private static final List<String> ENABLED_PLUGINS_LIST = new ArrayList<String>();

	static {
		// StringUtils.split returns null for a null input, so an unset property leaves the list
		// empty. Adjacent commas yield no empty names, so "a,,b" gives [a, b]. Spaces are kept, so
		// " b" would not match "b".
		String[] arrayOfDisablePlugins = StringUtils.split(DISABLED_PLUGINS, ",");
		String[] arrayOfEnablePlugins = StringUtils.split(ENABLED_PLUGINS, ",");
		if (arrayOfDisablePlugins != null) {
			DISABLED_PLUGINS_LIST.addAll(Arrays.asList(arrayOfDisablePlugins));
		}
		if (arrayOfEnablePlugins != null) {
			ENABLED_PLUGINS_LIST.addAll(Arrays.asList(arrayOfEnablePlugins));
			
		}
	}
	
    public ScriptDownloadTask(ScriptEngineManager pEngineManager) {
        super("com.drasatia.studio.core.tasks.ScriptDownloadTask");
        mEngineManager = pEngineManager;
        mChangeSupport = new PropertyChangeSupport(this);
    }

    @Override
    protected Void doInBackground() throws Exception {
        /*
         * 1.) Get /web-services/@studio-extension 2.) For each IRI, GET
         * package.json (Content Negotiation: application/json) 3.) If package
         * contains main and autoinstall, then GET the main field value (i.e.
         * package path) with Content Negotiation: application/x-javascript and
         * set up a JavaScriptPlugin 4.) Publish JavaScriptPlugin
         */
        Client client = getClient();
        List<Endpoint> extensionEndPoints = client.getServiceEndPoints("studio-extension");
        // Declared outside the loop so the catch block can log the last URI attempted, whether
        // package.json or the script.
        URI uri = null;
        for (Endpoint endpoint : extensionEndPoints) {
        	// Each endpoint has its own try, so one failing endpoint is only logged and the rest
        	// are still processed.
        	try {
        		uri = endpoint.getURI();
                mLogger.info("Requesting for package.json uri " +uri);
                Resource resource= client.read(new ResourceHandle(uri), Collections.singletonList("application/json"));
                Object jsonData = resource.getData();
                if (isJSONMap(jsonData)) {
                    JSONMap jsonMap = (JSONMap) jsonData;
                    String jsFileName = (String)jsonMap.get("main");
                    // Both a non-blank "main" value and a true isAutoInstallEnabled result are
                    // needed before the script is fetched.
                    if (StringUtils.isNotBlank(jsFileName) && isAutoInstallEnabled(jsonMap)) {
                    	uri = getJsURI(uri, jsFileName);
                        mLogger.info("Requesting for js file uri " +uri);
                        resource = client.read(new ResourceHandle(uri), Collections.singletonList("application/x-javascript"));
                        if (resource.getData() != null) {
                            InputStream data = (InputStream) resource.getData();
                            File tmp = createTempFile(data);
                            JavaScriptPlugin plugin = new JavaScriptPlugin(tmp.getParent(), tmp
                                    .getName(), (String)jsonMap.get("name"),(String)jsonMap.get("version"));
                            // The temp file is deleted as soon as the plugin has been constructed
                            // from it, before the plugin is published.
                            FileUtils.deleteQuietly(tmp);
                            publish(plugin);
                        }
                    }
                }
			} catch (Exception pException) {
				mLogger.info("Failed to read file from uri:"+ uri, pException);
			}
        }
        return null;
    }

    @Override
    protected void process(List<JavaScriptPlugin> pJavaScriptPlugins) {
    	for (JavaScriptPlugin plugin : pJavaScriptPlugins) {
    		mEngineManager.getEngine().eval(plugin, plugin.getScript(), plugin.getFileName());
    	}
    }

    @Override
    protected void succeeded(Void pResult) {
        // Old and new values are both null, and PropertyChangeSupport still fires in that case.
        // Listeners therefore get an event on every successful run.
        mChangeSupport.firePropertyChange(DOWNLOAD_JS_LOADED, null,null);
    }

    public void addPropertyChangeListener(String pPropertyName,PropertyChangeListener pListener) {
        mChangeSupport.addPropertyChangeListener(pPropertyName, pListener);
    }

    public void removePropertyChangeListener(String pPropertyName, PropertyChangeListener pListener) {
        mChangeSupport.removePropertyChangeListener(pPropertyName, pListener);
    }

    /**
     * Every occurrence of "package.json" in the URI text is replaced. For example,
     * .../ext/package.json with main "lib/app.js" becomes .../ext/lib/app.js.
     */
    private URI getJsURI(URI pURI, String pJsFileName) {
        String jsUriString = pURI.toString().replace("package.json", pJsFileName);
        return URI.create(jsUriString);
    }
    
    private boolean isJSONMap(Object pJsonData) {
    	return pJsonData != null && pJsonData instanceof JSONMap;
    }
    
    /**
     * Precedence is: the disable list wins, then the enable list, then an "autoinstall" entry in
     * the package's "flags" list. A package with no list-valued "flags" is not installed.
     */
    private boolean isAutoInstallEnabled(JSONMap pJsonMap) {
    	String pluginName = (String)pJsonMap.get("name");
    	if (DISABLED_PLUGINS_LIST.contains(pluginName)) {
    		return false;
    	}
    	if (ENABLED_PLUGINS_LIST.contains(pluginName)) {
    		return true;
    	}
    	Object flagObj = pJsonMap.get("flags");
    	if (flagObj != null && flagObj instanceof JSONMap.JSONList) {
    		JSONMap.JSONList list = (JSONMap.JSONList)flagObj;
    		return list.contains("autoinstall");
    	}
    	return false;
    }
    
    /**
     * Copies the stream into a fresh ".js" temp file. Both the input stream and the file stream
     * are closed even if the copy fails.
     */
    private File createTempFile(InputStream data) throws IOException, 	FileNotFoundException {
        File tmp = File.createTempFile("binary",".js");
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(tmp));
            IOUtils.copy(data, output);
        } finally {
            IOUtils.closeQuietly(data);
            if (output != null) {
                output.close();
            }
        }
        return tmp;
    }
}
