package com.drasatia.studio.core.editors;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.realobjects.css.parser.CSSOMParser;

import java.awt.Font;
import java.io.StringReader;

import javax.swing.text.Style;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;

/**
 * Tools for fiddling with fonts
 */
public final class FontUtil {
  /**
   * Throwing here means the utility class cannot be created even through reflection.
   */
  private FontUtil() {
    throw new AssertionError();
  }


  /**
   * Returns the font for a text property editor or field.
   *
   * @param pPropertyDescriptor the property descriptor
   * @param pDefaultFont        the default font
   * @param pIsTitleField       is this the special title editor?
   * @return a font
   */
  public static Font getFontForTextProperty(PropertyDescriptor pPropertyDescriptor,
                                            Font pDefaultFont,
                                            boolean pIsTitleField) {
    Validate.notNull(pPropertyDescriptor, "You may not provide a null property descriptor");
    Validate.notNull(pDefaultFont, "You may not provide a null default font");
    
    // This is the fallback when the style module gives no font; a 12pt default becomes 24pt for
    // the title field and 15pt otherwise.
    Font scaledFont = pDefaultFont.deriveFont(pDefaultFont.getSize2D() * (pIsTitleField ? 2f : 1.25f));
    
    final Font fontFromPropertyDescriptor = getFontFromPropertyDescriptor(pPropertyDescriptor, pDefaultFont);
    if (fontFromPropertyDescriptor != null) {
      scaledFont = fontFromPropertyDescriptor;
    }
    return scaledFont;
  }

  /**
   * Returns a non-default font for a text property editor if the <code>ns=ui, name=style</code> module has been set. If no style
   * module exists, or it does not analyze correctly as CSS, null is returned.
   *
   * @param pPropertyDescriptor the property descriptor for the property in question
   * @param pDefaultFont        the default font to be used
   * @return a font, or null if none could be established
   */
  public static Font getFontFromPropertyDescriptor(PropertyDescriptor pPropertyDescriptor, Font pDefaultFont) {
    // Stays null when there is no style module, its content is empty, the CSS fails to parse, or
    // it sets no font attribute.
    Font returnFont = null;

    final Module styleModule = pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE, "style");
    if (styleModule != null && !StringUtils.isEmpty(styleModule.getContent())) {

      Style bodyRule = null;

      StyleSheet ss = new StyleSheet();
      // Relative font sizes in the CSS are resolved against the default font size.
      ss.setBaseFontSize(pDefaultFont.getSize());

      StringReader cssReader = null;
      try {
        // Janky way to "validate" the css - a real parsing exception is OK
        cssReader = new StringReader(styleModule.getContent().trim());
        CSSOMParser cssParser = new CSSOMParser();
        // Every warning, error and fatal error is rethrown, so any CSS the parser objects to ends
        // in the catch below and yields no font.
        cssParser.setErrorHandler(new ErrorHandler() {
          public void warning(CSSParseException pParseException) throws CSSException {
            throw pParseException;
          }

          public void fatalError(CSSParseException pParseException) throws CSSException {
            throw pParseException;
          }

          public void error(CSSParseException pParseException) throws CSSException {
            throw pParseException;
          }
        });
        cssParser.parseStyleSheet(new InputSource(cssReader));

        // The first parse consumes the reader, so StyleSheet needs a fresh reader over the same
        // trimmed content.
        cssReader.close();
        cssReader = new StringReader(styleModule.getContent().trim());
        
        ss.loadRules(cssReader, null);
        bodyRule = ss.getRule("body");
      } catch (Exception ex) {
        // Any failure while parsing or loading leaves no body rule, so the method returns null.
        bodyRule = null;
      } finally {
        IOUtils.closeQuietly(cssReader);
      }

      // Remember - we get a body rule if there's anything declared regardless of whether it's of any use or not (there is *something*)
      if (bodyRule != null && bodyRule.getAttributeCount() > 1 && isAnyFontRelatedAttributeSet(bodyRule)) {
        returnFont = ss.getFont(bodyRule);
        // A font size given in percent, e g font-size="150%", is scaled from the default font here.
        if (bodyRule.isDefined(CSS.Attribute.FONT_SIZE)) {
          String attrValue = String.valueOf(bodyRule.getAttribute(CSS.Attribute.FONT_SIZE)).trim();
          if (attrValue.endsWith("%")) {
            try {
              float percentageValue = Float.parseFloat(attrValue.substring(0, attrValue.length() - 1));
              // The percentage is applied to the default font rather than the size StyleSheet
              // worked out; "150%" on a 12pt default gives 18pt.
              returnFont = returnFont.deriveFont(pDefaultFont.getSize2D() * percentageValue / 100f);
            } catch (NumberFormatException ex) {
              // A percentage that does not parse as a number discards the whole font, not just its
              // size.
              returnFont = null;
            }
          }
        }
      }
    }

    return returnFont;
  }

  /**
   * Checks the passed style for any of the font related properties
   *
   * @param pBodyStyle the style
   * @return true if any of the interesting attributes are set
   */
  private static boolean isAnyFontRelatedAttributeSet(Style pBodyStyle) {
    return
      pBodyStyle.isDefined(CSS.Attribute.FONT) ||
      pBodyStyle.isDefined(CSS.Attribute.FONT_FAMILY) ||
      pBodyStyle.isDefined(CSS.Attribute.FONT_SIZE) ||
      pBodyStyle.isDefined(CSS.Attribute.FONT_STYLE) ||
      pBodyStyle.isDefined(CSS.Attribute.FONT_VARIANT) ||
      pBodyStyle.isDefined(CSS.Attribute.FONT_WEIGHT);
  }

}
