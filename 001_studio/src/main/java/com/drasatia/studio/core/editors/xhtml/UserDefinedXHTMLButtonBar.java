package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.swing.GlyphIcon;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * A UI part of the rich-text, which contains user defined action buttons.
 */
public final class UserDefinedXHTMLButtonBar extends AbstractXHTMLButtonBar {

  /**
   * Creates a new button bar instance.
   *
   * @param pContentEditor the associated content editor (may not be null).
   */
  public UserDefinedXHTMLButtonBar(final AbstractContentEditor pContentEditor) {
    super(pContentEditor);
    SwingHelper.initialize(this);
  }

  @Override
  protected Collection<Action> getActions() {
    // gather all custom module actions (remove duplicates):
    Map<String, XHTMLCustomAction> actionMap;
    // Insertion order is kept, so buttons follow the order modules are found; the first module
    // with a given trimmed name wins and later ones with the same name are skipped.
    actionMap = new LinkedHashMap<String, XHTMLCustomAction>();
    for (PropertyDescriptor property : mContentEditor.getContentDescriptor()) {
      Pattern elementNameFilter = Pattern.compile("style-class|macro");
      Collection<Module> modules;
      modules = XHTMLPropertyBinding.getNamedXHTMLEditorModules(property, elementNameFilter);
      for (Module module : modules) {
        String name = (String) module.getAttributes().get("name");
        if (StringUtils.isBlank(name)) {
          continue;
        }
        // The key is trimmed so " bold" and "bold" count as one action; the action's constructor
        // trims the same attribute again for its command key.
        name = name.trim();
        if (actionMap.containsKey(name)) {
          continue;
        }
        XHTMLCustomAction action;
        // Only "style-class" modules become toggle actions; every other matched module, such as a
        // macro, is a plain action.
        action = new XHTMLCustomAction(module, "style-class".equals(module.getElementName()));
        actionMap.put(name, action);
      }
    }

    // move drop down actions into compound actions:
    List<XHTMLCustomAction> allActions;
    // This is a copy, because the loop below removes entries from it.
    allActions = new ArrayList<XHTMLCustomAction>(actionMap.values());

    List<Action> result;
    result = new ArrayList<Action>(allActions.size());
    // Each drop-down action leads a compound and pulls every later action with the same drop-down
    // name out of the list, keeping their order. For example, A(x), B, C(x) gives [Compound(A, C),
    // B]. A drop-down with no partner still becomes a compound with one child.
    while (!allActions.isEmpty()) {
      XHTMLCustomAction action = allActions.remove(0);
      if (action.isDropDown()) {
        List<Action> children;
        children = new ArrayList<Action>();
        children.add(action);
        Iterator<XHTMLCustomAction> iterator = allActions.iterator();
        while (iterator.hasNext()) {
          XHTMLCustomAction child = iterator.next();
          // action.getDropDown() is not null here because isDropDown() passed; a child without a
          // drop-down name never matches.
          if (action.getDropDown().equals(child.getDropDown())) {
            iterator.remove();
            children.add(child);
          }
        }
        result.add(new CompoundAction(children));
      } else {
        result.add(action);
      }
    }
    return result;
  }

  /*
   * Gets the keystroke defined in the given module.
   */
  private KeyStroke getKeyStroke(final Module pModule) {
    Module keystrokeModule;
    keystrokeModule = pModule.getModule(Module.UI_MODULE_NAMESPACE, "keystroke");

    if ((keystrokeModule != null) &&
        (!StringUtils.isBlank(keystrokeModule.getContent()))) {

      // Swing returns null for a string it cannot parse, which leaves the accelerator unset.
      return KeyStroke.getKeyStroke(keystrokeModule.getContent());
    } else {

      return null;
    }
  }

  /*
   * Gets an icon defined in the given module.
   */
  private Icon getIcon(final Module pModule) {
    Module iconModule;
    iconModule = pModule.getModule(Module.UI_MODULE_NAMESPACE, "icon");

    if ((iconModule == null) || (iconModule.getContent() == null)) {

      return null;
    }

    String icon = iconModule.getContent().trim();
    // The order of checks decides the kind. A single character, even "A", is always a glyph. Other
    // letter or digit strings become text icons. A leading slash means a classpath resource, and
    // anything else is tried as a URL.
    if (icon.length() == 1) {

      // glyph icon:
      GlyphIcon glyphIcon;
      glyphIcon = new GlyphIcon(icon.charAt(0),
                                16,
                                null,
                                Color.BLACK,
                                GlyphIcon.Rotation.None);

      return convertToImageIcon(glyphIcon);
    } else if (icon.matches("[a-zA-Z0-9]+")) {

      // text icon:
      return new TextIcon(icon, 16, 16);
    } else if (icon.startsWith("/")) {

      // local icon:
      URL resource = getClass().getResource(icon);
      // A missing resource falls through to the URL attempt. A bare path such as "/x.png" has no
      // protocol, so it is logged as not found and null is returned.
      if (resource != null) {

        return new ImageIcon(resource);
      }
    }

    // anything else is interpreted as an URL to an icon:
    try {
      URL location;
      location = new URL(icon);
      return new ImageIcon(location);
    } catch (MalformedURLException ignore) {
      mLogger.log(Level.WARNING, String.format("No icon found: %s", icon));
    }

    return null;
  }

  /*
   * Converts the given icon to an instance of ImageIcon.
   */
  private ImageIcon convertToImageIcon(final GlyphIcon pIcon) {
    Validate.notNull(pIcon, "Icon may not be null");

    BufferedImage img;
    // The bitmap takes the glyph icon's own size, and the ARGB type keeps the area around the
    // glyph transparent.
    img = new BufferedImage(pIcon.getIconWidth(),
                            pIcon.getIconHeight(),
                            BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = img.createGraphics();

    try {
      // No component is given, so the glyph is painted without one. The graphics object is
      // released even if painting fails.
      pIcon.paintIcon(null, graphics, 0, 0);
    } finally {
      graphics.dispose();
    }

    return new ImageIcon(img);
  }

  /*
   * A delegating action acting on a custom action, such as those provided by
   * the 'style-class' module.
   */
  private class XHTMLCustomAction extends XHTMLDelegatingAction {

    private String mDropDown;

    /**
     * Creates a new action.
     *
     * @param pModule      the metadata associated with the action (may not be
     *                     null).
     * @param pToggle      true if the action is to be treated as a toggle
     *                     action.
     */
    public XHTMLCustomAction(final Module pModule, final boolean pToggle) {
      // The name attribute must be present here; getActions only builds actions for non-blank
      // names.
      super("custom-action-" + ((String) pModule.getAttributes().get("name")).trim(), pToggle);

      putValue(SMALL_ICON, getIcon(pModule));

      Module labelModule;
      labelModule = pModule.getModule(Module.UI_MODULE_NAMESPACE, "label");
      if ((labelModule != null) &&
          (!StringUtils.isBlank(labelModule.getContent()))) {

        putValue(NAME, labelModule.getContent());
      }

      Module descriptionModule;
      descriptionModule = pModule.getModule(Module.UI_MODULE_NAMESPACE, "description");
      if ((descriptionModule != null) &&
          (!StringUtils.isBlank(descriptionModule.getContent()))) {

        putValue(SHORT_DESCRIPTION, descriptionModule.getContent());
      }

      putValue(ACCELERATOR_KEY, getKeyStroke(pModule));

      mDropDown = (String) pModule.getAttributes().get("drop-down");
      // The name is trimmed so grouping compares trimmed values; a blank value counts as no
      // drop-down at all in isDropDown().
      if (mDropDown != null) {
        mDropDown = mDropDown.trim();
      }
    }

    @Override
    protected void syncProperties(final String... pKeys) {
      List<String> keys;
      keys = new ArrayList<String>(Arrays.asList(pKeys));
      keys.remove(SMALL_ICON);
      keys.remove(NAME);
      keys.remove(SHORT_DESCRIPTION);
      keys.remove(ACCELERATOR_KEY);
      super.syncProperties(keys.toArray(new String[keys.size()]));
    }

    /**
     * Checks if this action represents a drop down action, grouping other
     * actions together under one main/parent action.
     *
     * @return see above.
     */
    public boolean isDropDown() {

      return StringUtils.isNotBlank(mDropDown);
    }

    /**
     * Gets the name of the parent for this action.
     *
     * @return see above.
     */
    public String getDropDown() {

      return mDropDown;
    }

  }

}
