package com.drasatia.studio.core.editors.xhtml;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/*
 * An event-delegating action, such as add/remove link, add/remove bold etc.
 */
class XHTMLDefaultAction extends XHTMLDelegatingAction {

  public static final String INSERT_TABLE_ACTION = "insert-table";
  public static final String LINK_TOOL_ACTION = "insert-link";

  /*
   * A map from the actionKey to the XML elements it produces.
   */
  private static final Map<String, List<String>> sElements;
  static {
    // Only keys in this map are accepted by the constructor. The element names drive blacklist
    // filtering; all four alignment actions share "p[align]", so blacklisting it removes all of
    // them.
    sElements = Collections.unmodifiableMap(
        new HashMap<String, List<String>>() {

          {
            put("bold", Arrays.asList("b", "strong"));
            put("italic", Arrays.asList("i", "em"));
            put("underline", Arrays.asList("u"));
            put("strikethrough", Arrays.asList("s", "strike"));
            put("align-left", Arrays.asList("p[align]", "p[align=left]"));
            put("align-center", Arrays.asList("p[align]", "p[align=center]"));
            put("align-right", Arrays.asList("p[align]", "p[align=right]"));
            put("align-justify", Arrays.asList("p[align]", "p[align=justify]"));
            put("script-sub", Arrays.asList("sub"));
            put("script-super", Arrays.asList("sup"));
            put("style-template-paragraph", Arrays.asList("p"));
            put("style-template-heading1", Arrays.asList("h1"));
            put("style-template-heading2", Arrays.asList("h2"));
            put("style-template-heading3", Arrays.asList("h3"));
            put("style-template-heading4", Arrays.asList("h4"));
            put("style-template-heading5", Arrays.asList("h5"));
            put("style-template-heading6", Arrays.asList("h6"));
            put("list-unordered", Arrays.asList("ul"));
            put("list-ordered", Arrays.asList("ol"));
            put(INSERT_TABLE_ACTION, Arrays.asList("table"));
            put(LINK_TOOL_ACTION, Arrays.asList("a"));
          }

        });
  };

  /*
   * A list of actions that are expected to be toggle.
   */
  private static final List<String> sToggleActions = Arrays.asList("bold",
                                                            "italic",
                                                            "underline",
                                                            "strikethrough",
                                                            "align-left",
                                                            "align-center",
                                                            "align-right",
                                                            "align-justify",
                                                            "script-sub",
                                                            "script-super",
                                                            "list-unordered",
                                                            "list-ordered");

  private final String mActionKey;
  private final List<String> mElements;

  /**
   * Creates a new action. The provider of actions need to listen for events
   * triggerd by the actions.
   *
   * @param pActionKey the key used to identify the action (may not be empty).
   */
  public XHTMLDefaultAction(final String pActionKey) {
    // The super call must come first, so the key reaches the parent before it is validated; a null
    // key is simply not found in the toggle list.
    super(pActionKey, sToggleActions.contains(pActionKey));

    Validate.notEmpty(pActionKey, "ActionKey may not be empty");
    // The key is appended to the message, for example "Unknown ActionKey: foo".
    Validate.isTrue(sElements.containsKey(pActionKey),
                    "Unknown ActionKey: ",
                    pActionKey);

    mActionKey = pActionKey;
    // The same fixed-size list is shared by every action with this key.
    mElements = sElements.get(pActionKey);
  }

  /**
   * Gets the key identifying the action. This is equal to the action command
   * key.
   *
   * @return see above.
   */
  public String getActionKey() {

    return mActionKey;
  }

  /**
   * Gets a list of XML elements produced by this action.
   *
   * @return see above.
   */
  public List<String> getElements() {

    return mElements;
  }

}
