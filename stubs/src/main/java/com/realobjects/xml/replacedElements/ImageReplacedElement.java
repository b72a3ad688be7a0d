// Stand-in for RealObjects edit-on's ImageReplacedElement: paints the image an img element's src names,
// loaded in the background (each address once).
package com.realobjects.xml.replacedElements;

import com.realobjects.xml.core.view.css.BoxView;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageReplacedElement extends ReplacedElement {

    private static final Map<String, Image> sImages = new ConcurrentHashMap<String, Image>();

    private Image mImage;

    @Override
    public void init(BoxView pView) {
        super.init(pView);
        String source = pView.getElement().getAttribute("src");
        try {
            mImage = sImages.computeIfAbsent(source, pSource -> {
                try {
                    return Toolkit.getDefaultToolkit().createImage(new URL(pSource));
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            });
        } catch (IllegalArgumentException e) {
            return;
        }
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        if ((toolkit.checkImage(mImage, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.ERROR)) == 0) {
            toolkit.prepareImage(mImage, -1, -1, pView.getImageObserver());
        }
    }

    /**
     * True once the image has loaded without error.
     */
    public boolean isImagePaintable() {
        return mImage != null
               && (Toolkit.getDefaultToolkit().checkImage(mImage, -1, -1, null) & ImageObserver.ALLBITS) != 0;
    }

    @Override
    public int getIntrinsicWidth() {
        if (!isImagePaintable()) {
            return getLength("width", getLength("height", DEFAULT_SIZE));
        }
        int height = getLength("height", 0);
        int natural = mImage.getWidth(null);
        return getLength("width", height > 0 ? height * natural / Math.max(mImage.getHeight(null), 1) : natural);
    }

    @Override
    public int getIntrinsicHeight() {
        if (!isImagePaintable()) {
            return getLength("height", getLength("width", DEFAULT_SIZE));
        }
        int width = getLength("width", 0);
        int natural = mImage.getHeight(null);
        return getLength("height", width > 0 ? width * natural / Math.max(mImage.getWidth(null), 1) : natural);
    }

    @Override
    public void paintContent(Graphics2D pGraphics) {
        if (isImagePaintable()) {
            pGraphics.drawImage(mImage, 0, 0, getIntrinsicWidth(), getIntrinsicHeight(), null);
        }
    }
}
