/*
 * Picks and builds a BrowserComponent from the providers registered with ServiceLoader.
 * createSpiBrowserComponent first tries the provider whose class name is given in a system
 * property. It then tries each other provider in loader order and returns the first component that
 * is created without an error. Failed attempts are logged and skipped, and IllegalStateException
 * is thrown if no provider works. Subclasses supply a non-null name, version and vendor, and
 * implement createBrowserComponent.
 */
package com.drasatia.studio.browser.spi;

import com.drasatia.studio.browser.BrowserComponent;

import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * BrowserComponentSpi
 */
public abstract class BrowserComponentSpi {

	/**
	 * Key of the system property that holds the fully qualified class name of the preferred
	 * provider.
	 */
	private static final String COM_DRASATIA_STUDIO_BROWSER_SPI = "com.drasatia.studio.browser.spi";

	protected static final Logger mLogger = Logger.getLogger(BrowserComponentSpi.class.getName());

	protected final String mComponentName;
	protected final String mComponentVersion;
	protected final String mComponentVendor;

	/**
	 * Instantiates a BrowserComponentSpi
	 * 
	 * @param pComponentName
	 *            the browser component name
	 * @param pComponentVersion
	 *            the browser component version
	 * @param pComponentVendor
	 *            the browser component vendor
	 */
	protected BrowserComponentSpi(String pComponentName, String pComponentVersion, String pComponentVendor) {
		Validate.notNull(pComponentName, "browser component-name may not be null");
		Validate.notNull(pComponentVersion, "browser component-version may not be null");
		Validate.notNull(pComponentVendor, "browser component-vendor may not be null");
		mComponentName = pComponentName;
		mComponentVersion = pComponentVersion;
		mComponentVendor = pComponentVendor;
	}

	/**
	 * @return the browser component
	 */
	public abstract BrowserComponent createBrowserComponent();

	/**
	 * Returns the best possible browser component found in the SPIs.
	 * 
	 * @return the SPI browser component
	 */
	public static BrowserComponent createSpiBrowserComponent() {

		final ServiceLoader<BrowserComponentSpi> serviceLoader = ServiceLoader
				.load(BrowserComponentSpi.class);
		final String preferredSpiClassName = System.getProperty(COM_DRASATIA_STUDIO_BROWSER_SPI);
		// findSpi iterates this same loader. ServiceLoader caches the providers it has already
		// created, so the loop below gets the same instances and the identity check can skip the
		// preferred one.
		final BrowserComponentSpi preferredSpi = findSpi(serviceLoader, preferredSpiClassName);

		// A null preferred provider yields null here, so an unset property goes straight to the
		// loop.
		BrowserComponent browserComponent = createBrowserComponent(preferredSpi);
		if (browserComponent != null) {
			return browserComponent;
		}

		for (BrowserComponentSpi spi : serviceLoader) {
			// Skips the preferred provider because it was already tried and failed.
			if (spi == preferredSpi) {
				continue;
			}

			browserComponent = createBrowserComponent(spi);
			if (browserComponent != null) {
				return browserComponent;
			}
		}
		// Also reached when no provider is registered at all.
		throw new IllegalStateException(String.format("No working SPI found for class: %s",
				BrowserComponentSpi.class.getName()));
	}

	private static BrowserComponentSpi findSpi(ServiceLoader<BrowserComponentSpi> pServiceLoader,
			String pSpiClassName) {

		// An unset, empty or whitespace-only property means there is no preference.
		if (StringUtils.isBlank(pSpiClassName)) {
			return null;
		}

		for (BrowserComponentSpi spi : pServiceLoader) {
			// Exact match on getName, so a nested provider class must be written with its '$'
			// form.
			if (spi.getClass().getName().equals(pSpiClassName)) {
				return spi;
			}
		}

		return null;
	}

	private static BrowserComponent createBrowserComponent(BrowserComponentSpi pSpi) {

		if (pSpi == null) {
			return null;
		}

		try {
			mLogger.info(String.format("Creating BrowserComponent using SPI : %s",
					pSpi.getClass().getName()));
			// A provider that returns null is treated like a failure, and the caller moves on to
			// the next one.
			return pSpi.createBrowserComponent();
		} catch (Throwable e) {
			mLogger.log(Level.WARNING, String.format("Failed to create BrowserComponent using SPI : %s",
					pSpi.getClass().getName()), e);
		}
		return null;
	}
}
