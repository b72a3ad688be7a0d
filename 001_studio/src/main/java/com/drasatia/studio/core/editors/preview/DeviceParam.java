package com.drasatia.studio.core.editors.preview;

import javax.xml.bind.annotation.XmlElement;

/**
 * A parameter the preview of a device carries, e.g. {@code <param><name>view</name><value>mobile</value></param>}.
 */
public class DeviceParam {

	/**
	 * JAXB sets the fields directly, so there are no setters; the values come from unmarshalling.
	 */
	@XmlElement(name = "name")
	private String mName;

	@XmlElement(name = "value")
	private String mValue;

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
