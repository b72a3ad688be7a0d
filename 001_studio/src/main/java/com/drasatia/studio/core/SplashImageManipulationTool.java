package com.drasatia.studio.core;

import com.drasatia.common.util.JSONMap;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

/**
 * Utility to manipulate the splash image.
 */
public final class SplashImageManipulationTool {

  /**
   * Logger instance.
   */
  protected static final Logger mLogger = Logger.getLogger(SplashImageManipulationTool.class.getName());

  /**
   * Command-line entry point. Arguments are the source image path, the target image path and a
   * JSON text whose "specs" list holds the text placements. Any failure exits with status 1.
   */
  public static void main(String... pArguments) {
    if (pArguments.length < 3) {
      // Expects source file, target file and JSON specs.
      mLogger.warning("Not enough arguments");
      System.exit(1);
      return;
    }


    File sourceFile = new File(pArguments[0]);
    File targetFile = new File(pArguments[1]);
    String json = pArguments[2];

    // Parse the specs.
    JSONMap specs = new JSONMap(json);

    if (mLogger.isLoggable(Level.INFO)) {
      mLogger.info("Processing image: " + sourceFile.getAbsolutePath());
      mLogger.info("Headless is " + GraphicsEnvironment.isHeadless());
    }

    try {
      // Load the source image.
      BufferedImage image = ImageIO.read(sourceFile);

      processImage(image, targetFile, specs);

      mLogger.info("Image processing completed successfully");
    } catch (Exception e) {
      mLogger.log(Level.WARNING, "Image processing could not be completed", e);
      System.exit(1);
    }
  }

  private static String pretty(String pText) {
    // Replaces every "{year}" in the text with the current calendar year.
    return pText.replace("{year}", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
  }

  private static void processImage(final BufferedImage pImage, final File pTargetFile,
                                   JSONMap pSpecs) throws IOException {
    BufferedImage image = pImage;

    // Each spec needs text, x, y, font and color; font goes through Font.decode and color through
    // Color.decode, so color is a number such as #FFFFFF. Specs are drawn in list order, later
    // text over earlier.
    for (Object object : pSpecs.getAsList("specs")) {
      JSONMap spec = (JSONMap) object;

      image = placeText(image, pretty(spec.getAsString("text")), spec.getAsInteger("x"),
                        spec.getAsInteger("y"), Font.decode(spec.getAsString("font")), Color.decode(spec.getAsString("color")));
    }

    // The target file extension determines the output image format.
    String extension = FilenameUtils.getExtension(pTargetFile.getName());
    // ImageIO.write returns false when no writer exists for the extension, for example a target
    // name without a known image extension.
    if (ImageIO.write(image, extension, pTargetFile)) {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.info("Successfully processed image: " + pTargetFile.getAbsolutePath());
        }
    } else {
      throw new IOException("Could not generate image file: " + pTargetFile.getAbsolutePath());
    }
  }

  private static BufferedImage placeText(final BufferedImage pImage,
                                         String pText,
                                         int pX, int pY,
                                         Font pFont, Color pColor) {
    // Create a new image of the same size as the source image.
    BufferedImage textImage = createTextImage(pImage.getWidth(), pImage.getHeight(),
                                             pText, pX, pY, pFont, pColor);

    // The text layer is drawn onto the source image itself, so the image passed in is modified and
    // returned rather than copied.
    Graphics2D graphics2D = pImage.createGraphics();
    try {
      graphics2D.drawImage(textImage, 0, 0, null);
    } finally {
      graphics2D.dispose();
    }

    return pImage;
  }

  private static BufferedImage createTextImage(int pWidth, int pHeight,
                                               String  pText,
                                               int  pX, int  pY,
                                               Font  pFont, Color  pColor) {
    // We make a copy so we're not changing the incoming parameters with any coordinate changes.
    int x = pX;
    int y = pY;

    // ARGB so the cleared background is fully transparent and only the text pixels cover the
    // source image.
    BufferedImage image1 = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics2D = image1.createGraphics();
    try {
      // Clear the whole image first.
      graphics2D.setComposite(AlphaComposite.Clear);
      graphics2D.fillRect(0, 0, pWidth, pHeight);

      // Set the composite as source-over, so that the text will be properly rendered.
      graphics2D.setComposite(AlphaComposite.SrcOver);

      graphics2D.setFont(pFont);
      graphics2D.setColor(pColor);
      graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      int stringWidth = graphics2D.getFontMetrics().stringWidth(pText);
      // Special value which means we want to center the string along the horizontal axis.
      if (x == 0) {
        x = (pWidth - stringWidth) / 2;
      } else if (x < 0) {
        x = x + (pWidth - stringWidth);
      }

      // A negative y coordinate is specified relative to the vertical bottom.
      if (y < 0) {
        // y is the text baseline; a negative y counts up from the bottom, so height 300 and y=-10
        // give baseline 290. A y of 0 puts the baseline on the top edge.
        y = y + pHeight;
      }

      graphics2D.drawString(pText, x, y);
    } finally {
      graphics2D.dispose();
    }

    return image1;
  }
}
