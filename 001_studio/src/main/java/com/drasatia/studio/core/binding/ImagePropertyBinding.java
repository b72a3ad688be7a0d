/*
 * Binds a Link property of content to an image. Setting a non-null value starts a background read
 * of the linked image, subsampled when its pixel count exceeds SIZE_THRESHOLD, and the result
 * becomes both the unfiltered image and the display image. Each property change on the shared
 * ImageEdit cancels any running filter task and starts a new one, which filters the unfiltered
 * image into a new display image. On write, a display image that differs by identity from the
 * unfiltered one is saved to a temporary file, and the Link is replaced by one pointing at that
 * file. The busy, large, displayImage and modifiedBy properties fire change events for listeners.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.ImageServiceHandler;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.image.ImageEdit;
import com.drasatia.swing.Platform;
import com.drasatia.swing.binding.BindingState;
import com.twelvemonkeys.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;

/*
 * This is a binding for Link properties pointing to images.
 */
public class ImagePropertyBinding extends AbstractPropertyBinding {

	private static final int MAX_MEMORY_DIVIDE_FACTOR = 30;

    /**
     * The size threshold above which editing will be disabled (due to out-of-
     * memory concerns) and the image will be sub-sampled. The threshold can be
     * overriden with the {@code com.drasatia.studio.maximum-editable-image-size} system property,
     * which specifies the maximum image size editable (width*height), in pixels.
     * Default is 2,000,000 pixels.
     */
    public static final int SIZE_THRESHOLD = getImageSizeThreshold();

    /**
     * Start of temporary file names made by writeImageFile; the title's base name is appended
     * after it.
     */
    final String TEMP_IMAGE_FILE_PREFIX = "ecsImg";
    /**
     * Image as read from the link's href, before any ImageEdit filtering; it is compared by
     * identity with mDisplayImage to tell whether an edit was applied.
     */
    protected BufferedImage mUnfilteredImage;
	/**
	 * Who last changed the image. Reading, setValue and a finished filter run all reset it to
	 * null, and writeImageFile treats null as a new image to be encoded as PNG.
	 */
	private Object mModifiedBy;
    private final ImageEdit mImageEdit = new ImageEdit();
    /**
     * Filter task currently running, or null; only the most recent task clears it and the busy
     * flag when it finishes.
     */
    private StudioTask<BufferedImage, Void> mFilterImageTask;
	private boolean mBusy;
    /**
     * Same object as mUnfilteredImage after a read, until a filter result replaces it.
     */
    protected BufferedImage mDisplayImage;
    /**
     * True when the image exceeded SIZE_THRESHOLD and was subsampled, or when decoding ran out of
     * memory.
     */
    private boolean mLarge;
    /**
     * Full pixel dimensions of the source image, not of the subsampled result.
     */
    private int mWidth;
    private int mHeight;

    public ImagePropertyBinding(ContentDescriptor pContentDescriptor,
                                PropertyDescriptor pPropertyDescriptor,
                                Object pContext) {
		super(pContentDescriptor, pPropertyDescriptor, pContext);

		mImageEdit.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pEvent) {
				// Nothing is filtered while no image is loaded or while events are being ignored.
				if (mUnfilteredImage != null && !isIgnoreEvents()) {
					setBusy(true);

					// Cancelling the previous run means only the latest edit settings can produce
					// a display image.
					if (mFilterImageTask != null) {
						mFilterImageTask.cancel(true);
					}

					// Captured so that succeeded can tell whether the unfiltered image was
					// replaced while filtering ran.
					final BufferedImage source = mUnfilteredImage;
					mFilterImageTask = new StudioTask<BufferedImage, Void>(
		                    "com.drasatia.studio.core.binding.ImagePropertyBinding.FilterImage", true) {

						@Override
						protected BufferedImage doInBackground() throws Exception {
							return mImageEdit.filter(mUnfilteredImage, null);
						}

						@Override
						protected void succeeded(BufferedImage pResult) {
							// Ignore results computed for an image that has since been replaced
							if (source == mUnfilteredImage) {
								setModifiedBy(null);
								setDisplayImage(pResult);
								setState(BindingState.BOUND_EDITED_VALID);
								super.succeeded(pResult);
							}
						}

						@Override
						protected void finished() {
							// An older, cancelled task must not clear the field or the busy flag
							// that now belong to its successor.
							if (mFilterImageTask == this) {
								mFilterImageTask = null;
								setBusy(false);
							}
						}
					};
					mFilterImageTask.execute();
				}
			}
		});
	}

    public void readImpl(Object pBean) throws Exception {
		// Edit settings are cleared first; the overridden setValueNoBindingEvent then starts an
		// asynchronous image read for the new value.
		mImageEdit.reset();

		setValueNoBindingEvent(((Content) getBean()).getProperty(getPropertyDescriptor().getName()));
		setModifiedBy(null);
    }

	public void writeImpl(Object pBean) throws Exception {
		Link value = getValue();
		// An identity comparison: only a filtered display image leads to a new file and Link,
		// otherwise the current Link is stored unchanged.
		if (getUnfilteredImage() != getDisplayImage()) {
			File file = writeImageFile();
			value = changeExtensionAndMimeType(value, file);
		}

		((Content) pBean).setProperty(getPropertyDescriptor(), value);
    }

	public BufferedImage getUnfilteredImage() {
		return mUnfilteredImage;
	}

	public BufferedImage getDisplayImage() {
		return mDisplayImage;
	}

	protected final void setDisplayImage(BufferedImage pDisplayImage) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
		BufferedImage old = mDisplayImage;
		mDisplayImage = pDisplayImage;
		// BufferedImage compares by identity, so any change to a different image object fires the
		// event.
		pcs.firePropertyChange("displayImage", old, pDisplayImage);
	}

	public boolean isLarge() {
		return mLarge;
	}

	public void setLarge(boolean pLarge) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean old = mLarge;
		mLarge = pLarge;
		pcs.firePropertyChange("large", old, pLarge);
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public Link getValue() {
		return (Link) super.getValue();
	}

	public void setValue(Object pValue) {
		// Validate throws IllegalArgumentException on null, so clearing a value has to go through
		// readImpl instead.
		Validate.notNull(pValue, "Value may not be null");
		setModifiedBy(null);
		super.setValue(pValue);
	}

	@Override
	protected void setValueNoBindingEvent(Object pValue) {
		super.setValueNoBindingEvent(pValue);

		// A null value leaves the previous images in place. A non-null value starts a read, so the
		// images lag behind the value until the task succeeds.
		if (pValue != null) {
			new ReadRemoteImageTask().execute();
		}
	}

	/**
	 * file: URIs are opened from the local file system; any other scheme is read through the
	 * studio client, and the resource data is cast to an InputStream.
	 */
	private InputStream getStream(URI pHref) throws IOException {
		InputStream stream;
		if ("file".equals(pHref.getScheme())) {
			File file = new File(pHref);
			stream = FileUtils.openInputStream(file);
		} else {
			Client client = ContentStudio.getInstance().getClient();
			Resource resource = client.read(new ResourceHandle(pHref), null);
			stream = (InputStream) resource.getData();
		}

		return stream;
	}

    public void setModifiedBy(Object pObject) {
		PropertyChangeSupport pcs = getPropertyChangeSupport();
		Object old = mModifiedBy;
		mModifiedBy = pObject;
		pcs.firePropertyChange("modifiedBy", old, pObject);
	}

    public boolean isModifiedByOtherThan(Object pObject) {
		// True when no modifier is recorded, or when the recorded one is not equal to pObject
		// under equals.
		return mModifiedBy == null || !new EqualsBuilder().append(mModifiedBy, pObject).isEquals();
	}

	public ImageEdit getImageEdit() {
		return mImageEdit;
	}

	public boolean isBusy() {
		return mBusy;
	}

	public boolean isEmpty() {
		return getValue() == null;
	}

	private void setBusy(boolean pBusy) {
        PropertyChangeSupport pcs = getPropertyChangeSupport();
		boolean old = mBusy;
		mBusy = pBusy;
		pcs.firePropertyChange("busy", old, pBusy);
	}

	private BufferedImage maybeAccelerate(BufferedImage pImage) {
		// Acceleration is applied only on Windows and Mac; on any other platform the image is
		// returned as it is.
		return Platform.get() == Platform.Windows || Platform.get() == Platform.Mac
			? ImageUtil.accelerate(pImage) : pImage;
	}


	private static int getImageSizeThreshold() {
		// Default threshold, unless overridden by the system property
		int sizeThreshold = 2000000;

		String configuredMax = System.getProperty(
				"com.drasatia.studio.maximum-editable-image-size");
		// An absent or non-integer property value leaves the default. Any integer that parses,
		// including zero or a negative number, is used as given.
		if (configuredMax != null) {
			try {
				sizeThreshold = Integer.parseInt(configuredMax);
			} catch (Exception ignore) {

			}
		}

		return sizeThreshold;
	}

	/**
	 * Returns a temporary file marked for deletion at exit. The display image is encoded as PNG
	 * when it differs from the unfiltered image and the state is a modification or modifiedBy is
	 * null; otherwise the source bytes are copied unchanged.
	 */
	public File writeImageFile() throws IOException {
		File file = null;
		try {
			Link value = getValue();
			String baseName = FilenameUtils.getBaseName(value.getTitle());
			// If there are changes and (the state registers some modification or this is a newly created image),
			// write as PNG
			if (getDisplayImage() != getUnfilteredImage() && (
					getState().isModification() || mModifiedBy == null)) {
				file = File.createTempFile(TEMP_IMAGE_FILE_PREFIX + baseName, ".png");
				if (!ImageIO.write(getDisplayImage(), "png", file)) {
					throw new IllegalStateException("Unable to find a writer for png...");
				}
			} else {
				// Bluntly stream directly from the original source to the created file
				String extension = FilenameUtils.getExtension(value.getTitle());
				// Example: the title "photo.jpg" gives the extension "jpg"; a title with no
				// extension falls back to one derived from the Link's mime type.
				if (StringUtils.isBlank(extension)) {
					extension = MimeTypeUtil.getExtension(value.getMimeType());
				}

				file = File.createTempFile(TEMP_IMAGE_FILE_PREFIX + baseName + "-", "." + extension);

				InputStream imageStream = getStream(value.getHref());
				// When the stream is null, the created file is returned empty.
				if (imageStream != null) {
					FileOutputStream stream = null;
					try {
						stream = FileUtils.openOutputStream(file);
						IOUtils.copy(imageStream, stream);
					} finally {
						IOUtils.closeQuietly(imageStream);
						IOUtils.closeQuietly(stream);
					}
				}
			}
		} finally {
			// This runs even when writing throws, so a partly written temporary file is still
			// removed at exit.
			if (file != null) {
				file.deleteOnExit();
			}
		}

		return file;
	}

	/**
	 * The mime type is guessed from the written file, and the title's base name gets the matching
	 * extension. For example, the title "photo.jpg" with a PNG file becomes "photo.png". The href
	 * becomes the file URI, and the relation is kept.
	 */
	public static Link changeExtensionAndMimeType(Link pBase, File pFile) {
		String contentType = MimeTypeUtil.guessMimeType(pFile);
		String extension = MimeTypeUtil.getExtension(contentType);
		String filename = FilenameUtils.getBaseName(pBase.getTitle()) + "." + extension;
		return new Link(pFile.toURI(), pBase.getRelation(), contentType, filename);
	}

	/**
	 * Reads the image for the value that was current when the task was created.
	 */
	private class ReadRemoteImageTask extends StudioTask<BufferedImage, Void> {
		private Link mValue;

		public ReadRemoteImageTask() {
			super("com.drasatia.studio.core.binding.ImagePropertyBinding.ReadRemoteImage", true);

			// Taken at construction so that succeeded can detect by identity whether the value
			// changed while the read ran.
			mValue = getValue();
		}

		@Override
		protected BufferedImage doInBackground() throws Exception {
			BufferedImage image = null;
			InputStream stream = getStream(mValue.getHref());
			try {
				ImageInputStream imageStream = ImageIO.createImageInputStream(stream);
				// The reader is chosen from both the stream and the Link's mime type.
				ImageReader reader =
					ImageServiceHandler.getImageReader(imageStream, mValue.getMimeType());

				try {
					reader.setInput(imageStream);

                    ImageReadParam param = null;
					int w = reader.getWidth(0);
					int h = reader.getHeight(0);

                    // image size > size threshold
					boolean large = w * h > SIZE_THRESHOLD;
					if (large) {
						message("imageTooLargeWarning", w * h);
                        // Sub-sample the image in order to read it into memory,
						// we'll disable editing, but we'll still see the scaled
						// image. We'll get below SIZE_THRESHOLD by successively
						// increasing the subsampling factor.
						int subsampleFactor = 2;
						// Example with the default threshold of 2,000,000 and a 4000x3000 image:
						// factor 2 gives 2000*1500 = 3,000,000, which is still above the
						// threshold; factor 3 gives 1333*1000 = 1,333,000, so reading uses every
						// third pixel in each direction.
						while ((w / subsampleFactor) * (h / subsampleFactor) > SIZE_THRESHOLD) {
							subsampleFactor += 1;
						}

                        param = new ImageReadParam();
						param.setSourceSubsampling(subsampleFactor, subsampleFactor, 0, 0);
					}

					image = reader.read(0, param);

					// The dimensions and the large flag are set only after a successful read.
					mWidth = w;
					mHeight = h;
					setLarge(large);
				} finally {
					reader.dispose();
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding marks the image as large, then rethrows so
				// that the task fails.
				setLarge(true);
				throw e;
			} finally {
				IOUtils.closeQuietly(stream);
			}

			if (image != null) {
				try {
					return maybeAccelerate(image);
				} catch (OutOfMemoryError e) {
					message("failedToAccelerateImage", e.getMessage());
				}
			}

			return image;
		}

		@Override
		protected void succeeded(final BufferedImage pResult) {
			// Ignore images read for a value that has since been replaced
			if (mValue == getValue()) {
				mUnfilteredImage = pResult;
				// The display image change, and the event it fires, are posted to the Swing event
				// thread.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						setDisplayImage(pResult);
					}
				});
			}

			super.succeeded(pResult);
		}

		@Override
		protected void failed(Throwable pCause) {
			super.failed(pCause);

			// Shows an error naming the href of the value that failed to load.
			ContentStudio.showError(
					"com.drasatia.studio.core.binding.ImagePropertyBinding.failedToLoadBinary",
					null,
				    new Object[]{mValue.getHref()});
		}
	}
}
