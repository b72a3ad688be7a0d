/*
 * JAXB element for one device: its name, width, height and optional params/param list. toString
 * returns the name, which is what the DeviceUI combo box shows for each entry.
 */
package com.drasatia.studio.core.editors.preview;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds data for device resolution.
 */
@XmlRootElement
public class DeviceResolutionProp {

	@XmlElement(name = "name")
	private String mDeviceName;

	/**
	 * An absent height or width element leaves the value at 0.
	 */
	@XmlElement(name = "height")
	private int mHeight;

	@XmlElement(name = "width")
	private int mWidth;

	/**
	 * Without a params element this list stays null, and DeviceUI checks for null before copying
	 * the parameters.
	 */
	@XmlElementWrapper(name = "params")
	@XmlElement(name = "param")
	private List<DeviceParam> mDeviceParams;

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String pDeviceName) {
		this.mDeviceName = pDeviceName;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int pHeight) {
		this.mHeight = pHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int pWidth) {
		this.mWidth = pWidth;
	}

	public List<DeviceParam> getDeviceParams() {
		return mDeviceParams;
	}

	public void setDeviceParams(List<DeviceParam> pDeviceParams) {
		this.mDeviceParams = pDeviceParams;
	}

	@Override
	public String toString() {

		return mDeviceName;

	}
}
