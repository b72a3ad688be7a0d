/*
 * Holds immutable image edit parameters (rotation, crop mask, scale, flip, sharpness, brightness,
 * contrast) as bound bean properties and applies them as a BufferedImageOp. filter first crops the
 * source, then applies one affine transform from getTransform (rotation, then flip, then scale,
 * each shifted back to the origin), then blurs or sharpens, then adjusts brightness and contrast.
 * getBounds2D and createCompatibleDestImage repeat the same crop and transform, so a destination
 * they size matches what filter writes. Each setter fires a property change, and UndoableImageEdit
 * records a change to one named property so it can be undone and redone.
 */
package com.drasatia.studio.core.image;

import com.jhlabs.image.ContrastFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.UnsharpFilter;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdesktop.application.AbstractBean;

/**
 * A class for editing images. It supports following parameters:
 * <ul>
 * <li>Rotation</li>
 * <li>Crop mask (a.k.a trim)</li>
 * <li>Scale</li>
 * <li>Flip (horizontal and/or vertical)</li>
 * <li>Sharpness</li>
 * <li>Brightness</li>
 * <li>Contrast</li>
 * </ul>
 */
public class ImageEdit extends AbstractBean implements BufferedImageOp {

    /**
     * Each parameter starts at its NULL instance, the neutral value that isModified compares
     * against and filter skips; the setters reject null, so these fields are never null.
     */
    private Rotation mRotation = Rotation.NULL;
    private CropMask mCropMask = CropMask.NULL;
    private Scale mScale = Scale.NULL;
    private Flip mFlip = Flip.NULL;
    private Sharpness mSharpness = Sharpness.NULL;
    private Brightness mBrightness = Brightness.NULL;
    private Contrast mContrast = Contrast.NULL;

    /**
     * @see java.awt.image.BufferedImageOp#filter(java.awt.image.BufferedImage,
     *      java.awt.image.BufferedImage)
     */
    public BufferedImage filter(final BufferedImage pSource, BufferedImage pDestination) {

        // With nothing to change and no destination given, the source object itself is returned,
        // not a copy.
        if (!isModified() && pDestination == null) {
            return pSource;
        }

        BufferedImage source = pSource;

        // Crop image
        if (mCropMask != CropMask.NULL) {
            // The mask holds fractions of the source size, e.g. mask (0.25, 0, 0.5, 1) on a
            // 400x300 image gives x=100, y=0, width=200, height=300.
            final Rectangle crop = mCropMask.getBounds(getImageBounds(pSource).getSize());
            source = source.getSubimage(crop.x, crop.y, crop.width, crop.height);
        }

        // Interrupt checks between stages let a render on a worker thread stop early; the caller
        // then gets null instead of a partly edited image.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        // The transform is built from the cropped size, so rotation and flip act on what remains
        // after the crop.
        final AffineTransform transform = getTransform(getImageBounds(source));

        // Bicubic interpolation only when the transform rotates or scales
        final RenderingHints renderHints;
        // Quarter-turn rotations, flips and translations map pixels one to one, so null hints
        // (nearest neighbour) suffice; a free rotation or any scale gets bicubic interpolation.
        if ((transform.getType() & AffineTransform.TYPE_GENERAL_ROTATION) == 0
                && (transform.getType() & AffineTransform.TYPE_MASK_SCALE) == 0) {
            renderHints = null;
        } else {
            renderHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                                             RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }

        // transform image; free rotations are rendered into a default RGB destination image
        final AffineTransformOp transformOp = new AffineTransformOp(transform, renderHints);
        // A free rotation leaves empty corners, and the default ARGB model lets them stay
        // transparent. pSource is passed uncropped here because getBounds2D applies the crop
        // itself.
        if (pDestination == null && (transform.getType() & AffineTransform.TYPE_GENERAL_ROTATION) != 0) {
            pDestination = createCompatibleDestImage(pSource, ColorModel.getRGBdefault());
        }

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        // With a null destination, AffineTransformOp creates its own image; this is the case for
        // transforms without a free rotation.
        BufferedImage image = transformOp.filter(source, pDestination);
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        // sharpeness
        if (mSharpness.getAmount() < 0) {
            // Negative sharpness blurs with radius 1 plus its magnitude, positive sharpness
            // unsharp-masks with radius 1 plus the amount, and zero skips both; e.g. -0.1 gives a
            // blur radius of 1.1.
            final GaussianFilter blur = new GaussianFilter();
            blur.setRadius(1 + Math.abs(mSharpness.getAmount()));
            // The filtered image is also passed as the destination, so the result replaces the
            // image in place.
            image = blur.filter(image, image);
        } else if (mSharpness.getAmount() > 0) {
            final UnsharpFilter sharpen = new UnsharpFilter();
            sharpen.setRadius(1 + mSharpness.getAmount());
            image = sharpen.filter(image, image);
        }
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        // brightness and contrast
        if (mBrightness.getAmount() != 1 || mContrast.getAmount() != 1) {
            // 1 is the neutral value of both Brightness.NULL and Contrast.NULL, so the filter runs
            // only when either differs from it.
            final ContrastFilter contrast = new ContrastFilter();
            contrast.setBrightness(mBrightness.getAmount());
            contrast.setContrast(mContrast.getAmount());
            image = contrast.filter(image, image);
        }
        return image;
    }

    private static Rectangle getImageBounds(final BufferedImage pSource) {
        return new Rectangle(pSource.getWidth(), pSource.getHeight());
    }

    /*
     * @see java.awt.image.BufferedImageOp#createCompatibleDestImage(java.awt.image.BufferedImage,
     *      java.awt.image.ColorModel)
     */
    public BufferedImage createCompatibleDestImage(final BufferedImage pSource, final ColorModel pColorModel) {

        // A null color model falls back to the source's.
        final ColorModel colorModel = pColorModel == null ? pSource.getColorModel() : pColorModel;
        // The size comes from getBounds2D, so it is the cropped and transformed size rounded to
        // whole pixels; e.g. a 400x300 image turned 90 degrees gives 300x400.
        final Rectangle2D bounds = getBounds2D(pSource);

        // getTransform shifts each stage's bounds back to the origin, so a raster starting at 0,0
        // covers the whole result.
        return new BufferedImage(colorModel,
                                 colorModel.createCompatibleWritableRaster((int) Math.round(bounds.getWidth()),
                                                                           (int) Math.round(bounds.getHeight())),
                                 colorModel.isAlphaPremultiplied(), null);
    }

    /**
     * @see java.awt.image.BufferedImageOp#getBounds2D(java.awt.image.BufferedImage)
     */
    public Rectangle2D getBounds2D(final BufferedImage pSource) {
        // Mirrors the order in filter, crop first and then transform, so these bounds describe the
        // image filter produces; createCompatibleDestImage uses only their width and height.
        Rectangle bounds = getImageBounds(pSource);

        if (mCropMask != CropMask.NULL) {
            bounds = mCropMask.getBounds(bounds.getSize());
        }

        final AffineTransform transform = getTransform(bounds);
        return transform.createTransformedShape(bounds).getBounds2D();
    }

    /**
     * Each stage is preConcatenated, so it applies after the stages before it, and each one is
     * translated so that the bounds it produces start at 0,0 again.
     */
    private AffineTransform getTransform(final Rectangle pRectangle) {
        final AffineTransform transform = new AffineTransform();
        Rectangle2D transformedBounds = pRectangle;

        // Rotate
        if (mRotation != Rotation.NULL && mRotation.getDegrees() % 360 != 0) {
            // Turns about the centre, then translates by the negative corner of the turned box;
            // e.g. a 400x300 box turned 90 degrees about (200,150) spans x 50..350 and y -50..350,
            // so it is moved by (-50, 50) to a 300x400 box at the origin. Whole turns such as 360
            // degrees are skipped by the % 360 test.
            final AffineTransform rotation = AffineTransform.getRotateInstance(mRotation.getRadians(),
                                                                               transformedBounds.getCenterX(),
                                                                               transformedBounds.getCenterY());
            final Rectangle2D rotatedBounds = rotation.createTransformedShape(transformedBounds).getBounds2D();
            final AffineTransform rotateAndTranslateBack = AffineTransform.getTranslateInstance(-rotatedBounds.getX(),
                                                                                                -rotatedBounds.getY());
            rotateAndTranslateBack.concatenate(rotation);
            transform.preConcatenate(rotateAndTranslateBack);
            // The bounds after rotation feed the flip and scale steps below.
            transformedBounds = rotateAndTranslateBack.createTransformedShape(transformedBounds).getBounds2D();
        }

        // Flip
        if (mFlip != Flip.NULL && (mFlip.isHorizontal() || mFlip.isVertical())) {
            // Scaling by -1 mirrors the box into negative coordinates. The translate runs before
            // the mirror, so it is divided by the same sign; e.g. a box at x 0..300 mirrors to
            // -300..0, and the translate is 300 / -1 = -300, moving it to -300..0 before mirroring
            // back to 0..300.
            final AffineTransform flip = AffineTransform.getScaleInstance(mFlip.isHorizontal() ? -1 : 1,
                                                                          mFlip.isVertical() ? -1 : 1);
            final Rectangle2D bounds = flip.createTransformedShape(transformedBounds).getBounds2D();
            flip.translate(-bounds.getX() / (mFlip.isHorizontal() ? -1 : 1),
                           -bounds.getY() / (mFlip.isVertical() ? -1 : 1));
            transform.preConcatenate(flip);
            // The bounds after flipping feed the scale step.
            transformedBounds = flip.createTransformedShape(transformedBounds).getBounds2D();
        }

        // Scale
        if (mScale != Scale.NULL && (mScale.getScaleX() != 1 || mScale.getScaleY() != 1)) {
            // Scale comes last. As with the flip, the translate is divided by the factor because
            // it applies before scaling, and this division depends on Scale rejecting zero
            // factors.
            final AffineTransform scale = AffineTransform.getScaleInstance(mScale.getScaleX(), mScale.getScaleY());
            final Rectangle2D bounds = scale.createTransformedShape(transformedBounds).getBounds2D();
            scale.translate(-bounds.getX() / mScale.getScaleX(), -bounds.getY() / mScale.getScaleY());
            transform.preConcatenate(scale);
        }

        return transform;
    }

    /**
     * @see java.awt.image.BufferedImageOp#getPoint2D(java.awt.geom.Point2D, java.awt.geom.Point2D)
     */
    public Point2D getPoint2D(final Point2D pSource, final Point2D pDestination) {
        // Always throws, so single points cannot be mapped through this op.
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.awt.image.BufferedImageOp#getRenderingHints()
     */
    public RenderingHints getRenderingHints() {
        // No hints are reported; filter chooses interpolation for each transform on its own.
        return null;
    }

    /**
     * @return The current rotation parameter. If on {@link Rotation#NULL} the image is not rotated.
     */
    public Rotation getRotation() {
        return mRotation;
    }

    /**
     * @param pRotation The rotation parameter. Use {@link Rotation#NULL} if you do not want to
     *            rotate the image.
     */
    public void setRotation(final Rotation pRotation) {
        // Null is rejected with an IllegalArgumentException, so the field stays non-null; NULL is
        // the value that clears the parameter.
        Validate.notNull(pRotation, "Rotation may not be null. Please use Rotation.NULL");

        // The local shadows the field and keeps the old value for the event. A change event is
        // sent only when the old and new values differ, and Parameter.equals compares by value.
        final Rotation mRotation = this.mRotation;
        this.mRotation = pRotation;
        firePropertyChange("rotation", mRotation, pRotation);
    }

    /**
     * @return The current crop mask parameter. If on {@link CropMask#NULL} the image is not cropped.
     */
    public CropMask getCropMask() {
        return mCropMask;
    }

    /**
     * @param pCropMask The crop mask parameter. Use {@link CropMask#NULL} if you do not want to crop
     *            the image.
     */
    /**
     * @param pBack false to turn a crop mask of the unrotated image into one of the image as rotated
     *            by quarter turns (as the crop component shows it), true for the way back.
     */
    public CropMask turnCropMask(final CropMask pCropMask, final boolean pBack) {
        // Each quarter turn maps mask (x, y, w, h) to (1 - y - h, x, h, w), turning it 90 degrees
        // inside the unit square. The number of turns is the rotation rounded to quarter turns,
        // negated when pBack is true, and reduced mod 4. E.g. at 90 degrees, (0.1, 0.2, 0.3, 0.4)
        // becomes (0.4, 0.1, 0.4, 0.3); with pBack, 90 degrees gives 3 turns, which lead back to
        // the first mask.
        CropMask mask = pCropMask;
        final long turns = Math.floorMod(Math.round(mRotation.getDegrees() / 90) * (pBack ? -1 : 1), 4);
        // NULL maps onto itself, so the loop stops early for it.
        for (int i = 0; i < turns && !mask.equals(CropMask.NULL); i++) {
            // Math.max keeps floating-point error from pushing x below 0, which the CropMask
            // constructor would reject.
            mask = new CropMask(Math.max(0, 1 - mask.getY() - mask.getHeight()), mask.getX(), mask.getHeight(),
                                mask.getWidth());
        }
        return mask;
    }

    public void setCropMask(final CropMask pCropMask) {
        // Same pattern as setRotation: reject null, swap the field, and fire "cropMask" with the
        // old and new values.
        Validate.notNull(pCropMask, "CropMask may not be null. Please use CropMask.NULL");

        final CropMask mCropMask = this.mCropMask;
        this.mCropMask = pCropMask;
        firePropertyChange("cropMask", mCropMask, pCropMask);
    }

    /**
     * @return The current scale parameter. If on {@link Scale#NULL} the image is not scaled.
     */
    public Scale getScale() {
        return mScale;
    }

    /**
     * @param pScale The scale mask parameter. Use {@link Scale#NULL} if you do not want to scale the
     *            image.
     */
    public void setScale(final Scale pScale) {
        Validate.notNull(pScale, "Scale may not be null. Please use Scale.NULL");

        final Scale mScale = this.mScale;
        this.mScale = pScale;
        firePropertyChange("scale", mScale, pScale);
    }

    /**
     * @return The current flip parameter. If on {@link Flip#NULL} the image is not flipped.
     */
    public Flip getFlip() {
        return mFlip;
    }

    /**
     * @param pFlip The flip mask parameter. Use {@link Flip#NULL} if you do not want to flip the
     *            image.
     */
    public void setFlip(final Flip pFlip) {
        Validate.notNull(pFlip, "Flip may not be null. Please use Flip.NULL");

        final Flip mFlip = this.mFlip;
        this.mFlip = pFlip;
        firePropertyChange("flip", mFlip, pFlip);
    }

    /**
     * @return The current sharpness parameter. If on {@link Sharpness#NULL} the image is not
     *         sharpened.
     */
    public Sharpness getSharpness() {
        return mSharpness;
    }

    /**
     * @param pSharpness The sharpness mask parameter. Use {@link Sharpness#NULL} if you do not want
     *            to sharpen the image.
     */
    public void setSharpness(final Sharpness pSharpness) {
        Validate.notNull(pSharpness, "Sharpness may not be null. Please use Sharpness.NULL");

        final Sharpness mSharpness = this.mSharpness;
        this.mSharpness = pSharpness;
        firePropertyChange("sharpness", mSharpness, pSharpness);
    }

    /**
     * @return The current brightness parameter. If on {@link Brightness#NULL} the image brightness
     *         is not changed.
     */
    public Brightness getBrightness() {
        return mBrightness;
    }

    /**
     * @param pBrightness The brightness mask parameter. Use {@link Brightness#NULL} if you do not
     *            want to brighten the image.
     */
    public void setBrightness(final Brightness pBrightness) {
        Validate.notNull(pBrightness, "Brightness may not be null. Please use Brightness.NULL");

        final Brightness mBrightness = this.mBrightness;
        this.mBrightness = pBrightness;
        firePropertyChange("brightness", mBrightness, pBrightness);
    }

    /**
     * @return The current contrast parameter. If on {@link Contrast#NULL} the image contrast is not
     *         changed.
     */
    public Contrast getContrast() {
        return mContrast;
    }

    /**
     * @param pContrast The contrast mask parameter. Use {@link Contrast#NULL} if you do not want to
     *            contrast the image.
     */
    public void setContrast(final Contrast pContrast) {
        Validate.notNull(pContrast, "Contrast may not be null. Please use Contrast.NULL");

        final Contrast mContrast = this.mContrast;
        this.mContrast = pContrast;
        firePropertyChange("contrast", mContrast, pContrast);
    }

    /**
     * Convenience method for setting all parameters to their default ({@code NULL}) values.
     */
    public void reset() {
        // Each setter fires its own event, so listeners get one event for each parameter that
        // actually changed, up to seven.
        setRotation(Rotation.NULL);
        setCropMask(CropMask.NULL);
        setScale(Scale.NULL);
        setFlip(Flip.NULL);
        setSharpness(Sharpness.NULL);
        setBrightness(Brightness.NULL);
        setContrast(Contrast.NULL);
    }

    /**
     * @return Returns {@code true} if any of the parameters is different from it's default value.
     */
    public boolean isModified() {
        // Compares by value through Parameter.equals, so a new Rotation(0) counts as unmodified
        // like NULL, while a 360 degree rotation counts as modified even though getTransform skips
        // it.
        return !Rotation.NULL.equals(getRotation()) || !CropMask.NULL.equals(getCropMask())
               || !Scale.NULL.equals(getScale()) || !Flip.NULL.equals(getFlip())
               || !Sharpness.NULL.equals(getSharpness()) || !Brightness.NULL.equals(getBrightness())
               || !Contrast.NULL.equals(getContrast());
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Lists every field of this edit, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    // Parameters -------------------------------------------------------------------------------

    public abstract static class Parameter {

        /*
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // The hash is computed from the subclass's fields by reflection, so it agrees with
            // equals below.
            return HashCodeBuilder.reflectionHashCode(this);
        }

        /*
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object pOther) {
            // The exact class must match, so Brightness(1) never equals Contrast(1) although their
            // fields hold the same value.
            return pOther != null && getClass().equals(pOther.getClass())
                   && EqualsBuilder.reflectionEquals(this, pOther);
        }

        /*
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    public static class Rotation extends Parameter {

        /**
         * Zero radians is the neutral value that filter and isModified treat as no rotation.
         */
        public final static Rotation NULL = new Rotation(0);

        private final double mRadians;

        public Rotation(double pRadians) {
            mRadians = pRadians;
        }

        public static Rotation radians(final double pAngle) {
            return new Rotation(pAngle);
        }

        public static Rotation degrees(final double pAngle) {
            return new Rotation(Math.toRadians(pAngle));
        }

        /**
         * Rotations are immutable: each add or subtract returns a new instance, and the angle is
         * not normalised, so repeated quarter turns can reach 450 degrees, which getTransform
         * handles with % 360 and turnCropMask with floorMod.
         */
        public Rotation addRadians(final double pAngle) {
            return Rotation.radians(getRadians() + pAngle);
        }

        public Rotation addDegrees(final double pAngle) {
            return Rotation.degrees(getDegrees() + pAngle);
        }

        public Rotation subtractRadians(final double pAngle) {
            return Rotation.radians(getRadians() - pAngle);
        }

        public Rotation subtractDegrees(final double pAngle) {
            return Rotation.degrees(getDegrees() - pAngle);
        }

        public double getRadians() {
            return mRadians;
        }

        public double getDegrees() {
            return Math.toDegrees(mRadians);
        }

        /*
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return new ToStringBuilder(this).append("Radians", mRadians).append("Degrees",
                                                                                getDegrees()).toString();
        }
    }// Rotation

    public static class CropMask extends Parameter {

        /**
         * The whole image, from origin 0,0 with width and height 1; all four values are fractions
         * of the image size.
         */
        public final static CropMask NULL = new CropMask(0, 0, 1, 1);

        private final double mX;
        private final double mY;
        private final double mWidth;
        private final double mHeight;

        public CropMask(final double pX, final double pY, final double pWidth, final double pHeight) {
            // The rectangle must fit inside the unit square, so (0.5, 0, 0.6, 1) is rejected
            // because x + width is 1.1.
            Validate.isTrue(pX >= 0 && pX <= 1, "x must be in the range [0 .. 1]: " + pX);
            Validate.isTrue(pY >= 0 && pY <= 1, "y must be in the range [0 .. 1]: " + pY);
            Validate.isTrue(pWidth >= 0 && pX + pWidth <= 1,
                            "width must be >= 0 and x + width must be <= 1: w=" + pWidth + ", w+x="
                                    + (pWidth + pX));
            Validate.isTrue(pHeight >= 0 && pY + pHeight <= 1,
                            "height must be >= 0 and y + height must be <= 1: h=" + pHeight + ", h+y="
                                    + (pHeight + pY));

            mX = pX;
            mY = pY;
            mWidth = pWidth;
            mHeight = pHeight;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }

        public double getWidth() {
            return mWidth;
        }

        public double getHeight() {
            return mHeight;
        }

        public Rectangle getBounds(final int pWidth, final int pHeight) {
            return getBounds(new Dimension(pWidth, pHeight));
        }

        public Rectangle getBounds(final Dimension pSize) {
            Validate.notNull(pSize, "Size may not be null");
            // Each value is rounded separately, e.g. a third of 100 pixels becomes 33.
            return new Rectangle((int) Math.round(mX * pSize.width), (int) Math.round(mY * pSize.height),
                                 (int) Math.round(mWidth * pSize.width),
                                 (int) Math.round(mHeight * pSize.height));
        }
    }// CropMask

    public static class Scale extends Parameter {

        /**
         * A factor of 1 on both axes leaves the size unchanged.
         */
        public final static Scale NULL = new Scale(1, 1);

        private final double mScaleX;
        private final double mScaleY;

        public Scale(final double pScaleX, final double pScaleY) {
            // A zero factor would collapse the image, and getTransform divides by these factors.
            Validate.isTrue(pScaleX != 0, "Scale x must be != 0");
            Validate.isTrue(pScaleY != 0, "Scale y must be != 0");

            mScaleX = pScaleX;
            mScaleY = pScaleY;
        }

        public double getScaleX() {
            return mScaleX;
        }

        public double getScaleY() {
            return mScaleY;
        }

        public Dimension getSize(final int pWidth, final int pHeight) {
            return getSize(new Dimension(pWidth, pHeight));
        }

        public Dimension getSize(final Dimension pSize) {
            Validate.notNull(pSize, "Size may not be null");
            // E.g. factors 0.5 and 0.5 on 400x300 give 200x150.
            return new Dimension((int) Math.round(mScaleX * pSize.width),
                                 (int) Math.round(mScaleY * pSize.height));
        }
    }// Scale

    public static class Flip extends Parameter {

        /**
         * Neither axis mirrored; getTransform skips this case.
         */
        public final static Flip NULL = new Flip(false, false);

        private final boolean mHorizontal;
        private final boolean mVertical;

        public Flip(final boolean pHorizontal, final boolean pVertical) {
            mHorizontal = pHorizontal;
            mVertical = pVertical;
        }

        public static Flip horizontal() {
            return new Flip(true, false);
        }

        public static Flip vertical() {
            return new Flip(false, true);
        }

        public static Flip both() {
            return new Flip(true, true);
        }

        public boolean isHorizontal() {
            return mHorizontal;
        }

        public boolean isVertical() {
            return mVertical;
        }

        public Flip flipHorizontally() {
            // Toggles the axis, so two calls restore the original flip.
            return new Flip(!mHorizontal, mVertical);
        }

        public Flip flipVertically() {
            return new Flip(mHorizontal, !mVertical);
        }
    }// Flip

    public static class Sharpness extends Parameter {

        /**
         * Zero means no change; the sign chooses blur or sharpen in filter.
         */
        public final static Sharpness NULL = new Sharpness(0);

        private final float mAmount;

        public Sharpness(final float pAmount) {
            mAmount = pAmount;
        }

        public float getAmount() {
            return mAmount;
        }

        public Sharpness increase() {
            // Steps by 0.05, returning a new instance.
            return add(0.05f);
        }

        public Sharpness decrease() {
            return subtract(0.05f);
        }

        public Sharpness add(final float pAmount) {
            return new Sharpness(mAmount + pAmount);
        }

        public Sharpness subtract(final float pAmount) {
            return new Sharpness(mAmount - pAmount);
        }
    }// Sharpness

    public static class Brightness extends Parameter {

        /**
         * 1 is the neutral value that makes filter skip the brightness and contrast step.
         */
        public final static Brightness NULL = new Brightness(1);

        private final float mAmount;

        public Brightness(final float pAmount) {
            mAmount = pAmount;
        }

        public float getAmount() {
            return mAmount;
        }

        public Brightness increase() {
            return add(0.05f);
        }

        public Brightness decrease() {
            return subtract(0.05f);
        }

        public Brightness add(final float pAmount) {
            return new Brightness(mAmount + pAmount);
        }

        public Brightness subtract(final float pAmount) {
            return new Brightness(mAmount - pAmount);
        }
    }// Brightness

    public static class Contrast extends Parameter {

        /**
         * 1 is the neutral value, as with Brightness.
         */
        public final static Contrast NULL = new Contrast(1);

        private final float mAmount;

        public Contrast(final float pAmount) {
            mAmount = pAmount;
        }

        public float getAmount() {
            return mAmount;
        }

        public Contrast increase() {
            return add(0.05f);
        }

        public Contrast decrease() {
            return subtract(0.05f);
        }

        public Contrast add(final float pAmount) {
            return new Contrast(mAmount + pAmount);
        }

        public Contrast subtract(final float pAmount) {
            return new Contrast(mAmount - pAmount);
        }
    }// Contrast

    /**
     * Records a change to one property, named as a bean property such as "rotation". The
     * constructor reads the current value through its getter as the undo value and applies the new
     * value at once, so creating the edit performs the change.
     */
    public static class UndoableImageEdit extends AbstractUndoableEdit {

        private final ImageEdit mImageEdit;
        private final String mProperty;
        private final Object mUndoValue;
        private final Object mRedoValue;

        public UndoableImageEdit(final ImageEdit pImageEdit, final String pProperty,
                final Object pNewValue) {
            try {
                mImageEdit = pImageEdit;
                mProperty = pProperty;
                mUndoValue = PropertyUtils.getSimpleProperty(mImageEdit, mProperty);
                mRedoValue = pNewValue;
            } catch (final Exception e) {
                // Reflection failures, such as an unknown property name, are rethrown unchecked.
                throw new RuntimeException(e);
            }

            set(mRedoValue);
        }

        /*
         * @see javax.swing.undo.AbstractUndoableEdit#undo()
         */
        @Override
        public void undo() throws CannotUndoException {
            // super.undo throws CannotUndoException when the edit cannot be undone, before any
            // value is touched.
            super.undo();
            set(mUndoValue);
        }

        /*
         * @see javax.swing.undo.AbstractUndoableEdit#redo()
         */
        @Override
        public void redo() throws CannotRedoException {
            // super.redo throws CannotRedoException when the edit cannot be redone, before any
            // value is touched.
            super.redo();
            set(mRedoValue);
        }

        private void set(final Object pValue) {
            try {
                // Goes through the public setter, so the property change still fires and a null
                // value still fails Validate; any such failure is wrapped unchecked.
                PropertyUtils.setSimpleProperty(mImageEdit, mProperty, pValue);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
    }// UndoableImageEdit
}
