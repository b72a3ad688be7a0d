/*
 * JAXB binding for a device-list document whose large, medium and small elements each wrap a
 * sequence of device elements. DeviceConfigLoader unmarshals it into three lists of
 * DeviceResolutionProp.
 */
package com.drasatia.studio.core.editors.preview;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This is wrapper class of {@link DeviceResolutionProp}.
 */
@XmlRootElement(name = "device-list")
public class DeviceConfig {
	/** logger. */
	protected static final Logger mLogger = Logger.getLogger(DeviceConfig.class.getName());

	private String mConfixXML;
	/**
	 * For example, a large element holding two device elements yields a two-element list, and if
	 * the large element is absent this field stays null.
	 */
	@XmlElementWrapper(name = "large")
	@XmlElement(name = "device")
	private List<DeviceResolutionProp> mLargeDeviceList;

	@XmlElementWrapper(name = "medium")
	@XmlElement(name = "device")
	private List<DeviceResolutionProp> mMediumDeviceList;

	@XmlElementWrapper(name = "small")
	@XmlElement(name = "device")
	private List<DeviceResolutionProp> mSmallDeviceList;

	/**
	 * Returns the held list itself, which DeviceChooserUI passes straight into a DeviceUI combo
	 * box model.
	 */
	public List<DeviceResolutionProp> getLargeDeviceList() {
		return mLargeDeviceList;
	}

	public void setLargeDeviceList(List<DeviceResolutionProp> largeDeviceList) {
		this.mLargeDeviceList = largeDeviceList;
	}

	public List<DeviceResolutionProp> getMediumDeviceList() {
		return mMediumDeviceList;
	}

	public void setMediumDeviceList(List<DeviceResolutionProp> mediumDeviceList) {
		this.mMediumDeviceList = mediumDeviceList;
	}

	public List<DeviceResolutionProp> getSmallDeviceList() {
		return mSmallDeviceList;
	}

	public void setSmallDeviceList(List<DeviceResolutionProp> smallDeviceList) {
		this.mSmallDeviceList = smallDeviceList;
	}

}
