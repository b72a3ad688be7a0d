package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.core.editors.AbstractContentEditor;
import com.drasatia.swing.SwingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

import org.apache.commons.lang.StringUtils;

/**
 * A default UI part of the rich-text, containing the minimum of actions to be
 * supported.
 */
public final class XHTMLButtonBar extends AbstractXHTMLButtonBar {

  /*
   * The actions to be present in the button bar.
   */
  private static final List<Object> sActionKeys;
  static {
    // A null entry marks a separator position and a nested list becomes one compound drop-down.
    // Every string must be a key known to XHTMLDefaultAction, or its constructor throws.
    sActionKeys = Collections.unmodifiableList(Arrays.asList(new Object[]{"bold",
                                                      "italic",
                                                      "underline",
                                                      "strikethrough",
                                                      null,
                                                      "align-left",
                                                      "align-center",
                                                      "align-right",
                                                      "align-justify",
                                                      null,
                                                      "script-sub",
                                                      "script-super",
                                                      null,
                                                      Arrays.asList("style-template-paragraph",
                                                             "style-template-heading1",
                                                             "style-template-heading2",
                                                             "style-template-heading3",
                                                             "style-template-heading4",
                                                             "style-template-heading5",
                                                             "style-template-heading6"),
                                                      null,
                                                      "list-unordered",
                                                      "list-ordered",
                                                      null,
                                                      XHTMLDefaultAction.INSERT_TABLE_ACTION,
                                                      null,
                                                      XHTMLDefaultAction.LINK_TOOL_ACTION}));
  };

  private Collection<String> mBlacklist;

  /**
   * Creates a new button bar instance.
   *
   * @param pContentEditor the associated content editor (may not be null).
   */
  public XHTMLButtonBar(final AbstractContentEditor pContentEditor) {
    super(pContentEditor);
    SwingHelper.initialize(this);
  }

  @Override
  public void initModels() {
    super.initModels();
    // supportsAny reads this set, so actions must not be built before initModels has run.
    mBlacklist = getBlacklistedRichTextElements();
  }

  /*
   * Looks for module(s) of form ui:blacklisted-elements and collects the name
   * of the blacklisted elements.
   */
  private Collection<String> getBlacklistedRichTextElements() {
    Set<String> result;
    result = new HashSet<String>();

    for (PropertyDescriptor property : mContentEditor.getContentDescriptor()) {
      Collection<Module> modules;
      modules = property.getModules(Module.UI_MODULE_NAMESPACE, "blacklisted-elements");

      for (Module module : modules) {
        if (!StringUtils.isBlank(module.getContent())) {
          // Entries are separated by whitespace. Leading whitespace adds an empty entry, which
          // matches no element.
          result.addAll(Arrays.asList(module.getContent().split("[\\s]+")));
        }
      }
    }

    return result;
  }

  /*
   * Checks that none of the given elements is blacklisted.
   */
  private boolean supportsAny(final List<String> pElements) {
    for (String element : pElements) {
      if (mBlacklist.contains(element)) {
        return false;
      }
    }
    return true;
  }

  /*
   * Gets the actions associated with the given keys. If any key is null, a
   * separator is added. Otherwise, each key represents an XHTMLDefaultAction.
   */
  private List<Action> getActions(final List<Object> pActionKeys) {
    List<Action> actions;
    actions = new ArrayList<Action>(pActionKeys.size());

    for (Object actionKey : pActionKeys) {
      // Separators are never added first or twice in a row. A trailing separator can remain when
      // every action after it is filtered out.
      if (actionKey == null) {

        // separator:
        addSeparatorIfNecessary(actions);
      } else if (actionKey instanceof List) {

        // compound action:
        @SuppressWarnings("unchecked")
        List<Object> childActionKeys = (List<Object>) actionKey;
        List<Action> childActions;
        // Nested keys go through the same filtering, and a compound whose children are all
        // filtered out is left out entirely.
        childActions = getActions(childActionKeys);

        if (!childActions.isEmpty()) {
          CompoundAction action;
          action = new CompoundAction(childActions);
          actions.add(action);
        }
      } else {

        // simple action:
        XHTMLDefaultAction action;
        action = new XHTMLDefaultAction(actionKey.toString());

        if (supportsAny(action.getElements())) {
          actions.add(action);
        }
      }
    }

    return Collections.unmodifiableList(actions);
  }

  @Override
  protected Collection<Action> getActions() {

    return getActions(sActionKeys);
  }

  /*
   * Adds a separator instance to the action list, but only if the last item is
   * not already a separator. It also does not add anything if the given list is
   * empty.
   */
  private void addSeparatorIfNecessary(final List<Action> pActions) {
    if (pActions.isEmpty()) {

      return;
    }

    // This is an identity check against the shared SEPARATOR instance.
    if (pActions.get(pActions.size() - 1) == SEPARATOR) {

      return;
    }

    pActions.add(SEPARATOR);
  }

}
