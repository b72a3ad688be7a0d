package com.drasatia.studio.core.editors.softcrop;

import com.drasatia.studio.core.image.CenteredLayeredPane;
import com.drasatia.studio.core.image.CropComponent;
import com.drasatia.studio.core.image.ImageEdit;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.application.DefaultUndoManager;
import com.twelvemonkeys.image.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.swingx.border.DropShadowBorder;

/**
 * Shows a representation's label above an image with a crop mask over it. The mask and the
 * representation's pixel crop are kept in step both ways.
 */
public final class CropMaskWithLabelUI extends JComponent implements UIInitSequence {

    private final Representation mRepresentation;
    private final double mCropMaskAspect;
    private JComponent mLabel;
    private Dimension mImageSize;
    private ImageComponent mImageContainer;
    private CropComponent mCropComponent;
    private double mImageAspect;
    private DefaultUndoManager mUndoManager;
    /**
     * Set while one of the two crop listeners is updating, so the change event it causes is not
     * fed back to the other listener in a loop.
     */
    private boolean mIgnoreEvents = false;
   
    /**
     * Constructs a new <code>CropMaskWithLabelUI</code>.
     * 
     * @param pRepresentation the named representation model.
     * @param pUndoManager an undo manager.
     */
    public CropMaskWithLabelUI(Representation pRepresentation, DefaultUndoManager pUndoManager) {
        Validate.notNull(pRepresentation, "Representation may not be null");
        Validate.notNull(pUndoManager, "UndoMnager may not be null");
        
        mRepresentation = pRepresentation;
        mUndoManager = pUndoManager;
        
        // The crop mask aspect is derived from the representation's output size, if it has one.
        if(pRepresentation.getOutputWidth() != null && pRepresentation.getOutputHeight() != null) {
            // For example, an output of 800x600 gives 800 / 600 ≈ 1.333. 0.0 means there is no
            // fixed aspect.
            mCropMaskAspect = pRepresentation.getOutputWidth().intValue() / (double)pRepresentation.getOutputHeight().intValue();
            // A non-positive aspect makes construction fail.
            Validate.isTrue(mCropMaskAspect > 0.0, "Aspect must be be positive");
        } else {
            mCropMaskAspect = 0.0;
        }
      
        SwingHelper.initialize(this);
    }
    
    /**
     * Constructs a new <code>CropMaskWithLabelUI</code>.
     * 
     * @param pRepresentation the named representation model.
     * @param pImage the image to display.
     * @param pUndoManager an undo manager.
     */
    public CropMaskWithLabelUI(Representation pRepresentation, BufferedImage pImage, DefaultUndoManager pUndoManager) {
        this(pRepresentation, pUndoManager);
        Validate.notNull(pImage, "Image may not be null");
        // Here the display size is the same as the real image size.
        setImage(pImage, pImage != null ? new Dimension(pImage.getWidth(), pImage.getHeight()) : new Dimension());
    }


    public void initModels() {
        // Nothing to do.
    }
    
    private void initImageAspect() {
        if(mImageSize != null) {
            // For example, a 1200x800 image gives 1.5. The aspect is 0.0 while no size is known.
            mImageAspect = mImageSize.getWidth() / mImageSize.getHeight();
        } else {
            mImageAspect = 0.0;
        }
    }

    public void initCommands() {
        // Nothing to do.
    }

    public void initComponents() {
        String label = mRepresentation.getLabel();
        if(StringUtils.isBlank(label)) {
            // Fall back to name
            label = mRepresentation.getName();
        }
        mLabel = new JLabel(label);
        mImageContainer = new ImageComponent();
        // The crop component works on the image container, so the container has to be created
        // first.
        mCropComponent = new CropComponent(mImageContainer, mUndoManager);
        
        final String tooltip = mRepresentation.getDescription();
        if(!StringUtils.isBlank(tooltip)) {
            mLabel.setToolTipText(tooltip);
            mCropComponent.setToolTipText(tooltip);
        }
        
        // Starts with a mask fixed to the output aspect, or with an empty mask.
        setCropMaskAspect();
    }
    
    public void initListeners() {
        // Mask changes from the user are turned back into pixel bounds of the real image and
        // stored on the representation.
        mCropComponent.addPropertyChangeListener("cropMask", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                if(mIgnoreEvents) {
                    // If we end up here, it was caused by an event on the representation.
                    return;
                }
                try {
                    // The flag is set before setCrop so that the crop event it fires is ignored
                    // below. The finally block clears the flag even if setCrop fails.
                    mIgnoreEvents = true;
                    final ImageEdit.CropMask cropMask = (ImageEdit.CropMask)pEvent.getNewValue();
                    // Without a known image size the mask cannot be turned into pixels, so the
                    // change is not stored.
                    if(mImageSize != null) {
                        final Rectangle crop = cropMask.getBounds(mImageSize.width, mImageSize.height);
                        mRepresentation.setCrop(crop);
                    }
                } finally {
                    mIgnoreEvents = false;
                }
            }
        });
        
        // Crop changes made on the representation, for example by sync, are turned into a mask
        // normalized to the image size.
        mRepresentation.addPropertyChangeListener("crop", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pEvent) {
                if(mIgnoreEvents) {
                    // If we end up here, it was caused by an event on the crop mask ui.
                    return;
                }
                try {
                    mIgnoreEvents = true;
                    final Rectangle crop = (Rectangle)pEvent.getNewValue();
                    if(crop == null) {
                        // Set empty crop mask which is basically reset crop mask.
                        setCropMaskAspect();
                    } else {
                        if(mImageSize != null) {
                            final double w = mImageSize.getWidth();
                            final double h = mImageSize.getHeight();
                            // A crop that reaches past the right or bottom edge of the image
                            // resets the mask.
                            if(w < (crop.x + crop.width) || h < (crop.y + crop.height)) {
                                // If the crop is outside the actual image, the image must have been 
                                // updated, and we reset the crop mask. 
                                setCropMaskAspect();
                            } else {
                                // IMPL NOTE: will normalize crop sizes to [0.0 - 1.0]
                                mCropComponent.setCropMask(new ImageEdit.CropMask(crop.x / w, crop.y / h, crop.width / w, crop.height / h));
                            }
                        }
                    }
                } finally {
                    mIgnoreEvents = false;
                }
            }
        });
    }
    
    /**
     * mImageAspect has to be current before this runs, because it is passed to the crop component.
     */
    private void setCropMaskAspect() {
        // Without a known output aspect, the crop mask is reset.
        if(mCropMaskAspect > 0.0) {
            mCropComponent.setCropMaskAspect(mCropMaskAspect, mImageAspect);
        } else {
            mCropComponent.setCropMask(ImageEdit.CropMask.NULL);
        }
    }

    public void initLayout() {
        mLabel.setForeground(Color.WHITE);
        final CenteredLayeredPane layers = new CenteredLayeredPane();
        layers.setOpaque(false);
        // The image is on layer 0 and the crop component on layer 1, so the mask paints above the
        // image.
        layers.add(mImageContainer, Integer.valueOf(0));
        layers.add(mCropComponent, Integer.valueOf(1));

        layers.setBorder(new DropShadowBorder());
        setLayout(new BorderLayout());
      
        add(mLabel, BorderLayout.NORTH);
        add(layers, BorderLayout.CENTER);
    }

    public void initState() {
        mCropComponent.setActive(true);
    }

    public JComponent getRootComponent() {
        return this;
    }
    
    /**
     * 
     * @param pNewDisplayImage - The image to display
     * @param pRealSize - The real size of the image, i.e. not the zoomed size, but the actual size of
     *                                       the real content.
     */
    public void setImage(BufferedImage pNewDisplayImage, Dimension pRealSize) {
        // The crop is kept in pixels of the real size, while the display image may be scaled. The
        // size and aspect are set first because setCropMaskAspect reads the aspect.
        mImageSize = pRealSize;
        initImageAspect();

        final Rectangle crop = mRepresentation.getCrop();
        if(crop == null) {
            setCropMaskAspect();
        } else {
            // For example, a 100x50 crop at (20, 10) on a 200x100 image gives the mask (0.1, 0.1,
            // 0.5, 0.5).
            final double w = mImageSize.getWidth();
            final double h = mImageSize.getHeight();
            if(w < (crop.x + crop.width) || h < (crop.y + crop.height)) {
                // If the crop is outside the actual image, the image must have been 
                // updated, and we reset the crop mask. 
                setCropMaskAspect();
            } else {
                // IMPL NOTE: will normalize crop sizes to [0.0 - 1.0]
                mCropComponent.setCropMask(new ImageEdit.CropMask(crop.x / w, crop.y / h, crop.width / w, crop.height / h));
            }
        }
        // The display image is set last. The mask is in normalized units, so it fits the scaled
        // display image as well.
        mImageContainer.setImage(pNewDisplayImage);
    }

    @Override
    public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        mCropComponent.setActive(pEnabled);
    }

    /**
     * Displays a copy of the image scaled so that neither side exceeds MAX_SIZE.
     */
    private static class ImageComponent extends JComponent {

        private static final int MAX_SIZE = 480;

        // IMPL NOTE: the weak hash map is not thread safe, but for the iteration components, it will
        // be used from EDT only
        private static final Map<BufferedImage, BufferedImage> CACHE = new WeakHashMap<BufferedImage, BufferedImage>();

        private BufferedImage mImage;

        public ImageComponent() {
            setOpaque(true);
        }

        private BufferedImage createImage(BufferedImage pImage) {
            // Each source image is resampled only once.
            BufferedImage image = CACHE.get(pImage);
            if(image == null) {
                Dimension size = computeBounds(pImage);
                image = ImageUtil.createResampled(pImage, size.width, size.height, Image.SCALE_DEFAULT);
                CACHE.put(pImage, image);
            }
            return image;
        }

        private static Dimension computeBounds(BufferedImage pImage) {
            // For example, a 1000x500 image (aspect 2.0) becomes 480x240, and a 300x600 image
            // (aspect 0.5) becomes 240x480. An image with both sides at most 480 keeps its size.
            final double aspect = pImage.getWidth() / (double) pImage.getHeight();
            final int w = Math.min(MAX_SIZE, pImage.getWidth());
            final int h = Math.min(MAX_SIZE, pImage.getHeight());
            return aspect < 1.0 ? new Dimension((int) Math.round((double) h * aspect), h) : new Dimension(w, (int) Math.round((double) w / aspect));
        }

        @Override
        public Dimension getPreferredSize() {
            if(mImage != null) {
                return new Dimension(mImage.getWidth(), mImage.getHeight());
            }
            return super.getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics pGraphics) {
            if(mImage != null) {
                pGraphics.drawImage(mImage, 0, 0, null);
            }
        }

        void setImage(BufferedImage pNewImage) {
            mImage = createImage(pNewImage);
            revalidate();
        }
    }
}
