/*
 * Reads the device configuration named by the injected mConfigXML, either a classpath: resource or
 * a URI fetched through the studio web-service client. The XML is unmarshalled with JAXB into a
 * DeviceConfig, and loadProperties caches the result while read only supplies the XML as a Reader.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.nursery.Inject;
import com.drasatia.studio.core.ContentStudio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import nu.xom.Document;

import org.apache.commons.lang.StringUtils;

/**
 * Loads the configured device list from an XML configuration, either from the classpath or
 * from the web service.
 */
public class DeviceConfigLoader {
	/** logger. */
	protected final Logger mLogger = Logger.getLogger(getClass().getName());

	@Inject
	private String mConfigXML;

	private DeviceConfig mDeviceConfig;

	private final Client mClient = ContentStudio.getInstance().getClient();

	public DeviceConfig loadProperties() {

		// Loading runs only while nothing is cached and the location is not blank, so after a
		// failure the cache stays null and a later call tries again.
		if (mDeviceConfig == null && StringUtils.isNotBlank(mConfigXML)) {
			try {
				Reader reader = read(mConfigXML);

				JAXBContext jaxbContext = JAXBContext.newInstance(DeviceConfig.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				mDeviceConfig = (DeviceConfig) jaxbUnmarshaller.unmarshal(reader);
			} catch (Exception e) {
				// Any failure, such as a missing resource, a bad URI or invalid XML, is logged
				// here and the method returns the cache, possibly null.
				mLogger.log(	Level.WARNING,
							String.format("Unable to load device config from URI: %s", mConfigXML),
							e);
			}
		}
		return mDeviceConfig;
	}

	private Reader read(String pConfigXML) throws URISyntaxException, IOException {

		if (pConfigXML.startsWith("classpath:")) {
			// For classpath:/devices.xml the path becomes /devices.xml, while a path with no
			// leading slash is resolved against this class's package.
			String path = StringUtils.removeStart(pConfigXML, "classpath:");
			InputStream inputStream = this.getClass().getResourceAsStream(path);
			return new InputStreamReader(inputStream, "UTF-8");
		} else {
			URI uri = new URI(pConfigXML);

			uri = mClient.resolve(uri);
			ResourceHandle handle = new ResourceHandle(uri);
			List<String> contentTypes = Collections.singletonList("application/xml");

			Resource resource = mClient.read(handle, contentTypes);
			Document document = (Document) resource.getData();
			// The client's data is cast to a XOM Document and reserialized to XML text so JAXB can
			// read it.
			return new StringReader(document.toXML());
		}

	}

}
