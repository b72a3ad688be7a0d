/*
 * Provides a Swing rich-text editor for one XHTML-valued property. It shows the document held by
 * an XHTMLPropertyBinding and keeps its enabled, editable and inherited-mode state in step with
 * that binding. The constructor reorders the editor kit's import and export flavors, so pasted
 * HTML passes a class white list and inline content summaries and files can be transferred. The
 * init methods must run in order. initCommands registers the actions that initComponents looks up
 * for the table menu and context popup. initState then loads the document through setDocument,
 * which rewires that popup, and applies read-only state using the replace action. Listeners
 * registered on the spell-check manager and the system clipboard are removed again in dispose.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.common.xml.filter.fieldcleaner.TidyFieldCleaner;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.binding.DelegatingBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.TabFocusTraversalKeylistener;
import com.drasatia.studio.core.action.SwitchToInheritedModeAction;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.core.binding.delegating.DelegatingXHTMLPropertyBinding;
import com.drasatia.studio.core.editors.spellcheck.martha.MarthaSpellCheckerAdapter;
import com.drasatia.studio.core.search.field.FieldSearchManager;
import com.drasatia.studio.core.search.field.FieldSearchModel;
import com.drasatia.studio.core.search.field.FieldSearchUI;
import com.drasatia.studio.core.search.field.XHTMLFieldSearchManager;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.binding.DefaultMultipleChoiceBindingConstraint;
import com.drasatia.swing.binding.MultipleChoiceBindingConstraint;
import com.drasatia.swing.binding.SimpleBindingConstraint;
import com.drasatia.util.xml.XMLValidatorUtil;
import com.realobjects.edf.ContextActionManager;
import com.realobjects.edf.JXMLComponent;
import com.realobjects.edf.XMLAction;
import com.realobjects.edf.XMLEditorKit;
import com.realobjects.edf.action.DefaultXMLAction;
import com.realobjects.edf.action.InsertionAction;
import com.realobjects.edf.caret.Caret;
import com.realobjects.edf.caret.SelectionDescriptor;
import com.realobjects.edf.editop.ElementList;
import com.realobjects.edf.format.AttributeFormatDescriptor;
import com.realobjects.edf.format.FormatToolkit;
import com.realobjects.edf.references.HyperlinkDeletion;
import com.realobjects.edf.references.ReferenceToolkit;
import com.realobjects.edf.spellcheck.SpellCheckMenuItemBuilder;
import com.realobjects.edf.transfer.ExportFlavor;
import com.realobjects.edf.transfer.ExportHandler;
import com.realobjects.edf.transfer.ImportFlavor;
import com.realobjects.edf.transfer.ImportHandler;
import com.realobjects.edf.xhtml.FileListImportFlavor;
import com.realobjects.edf.xhtml.HTMLImportFlavor;
import com.realobjects.edf.xhtml.XHTMLEditorKit;
import com.realobjects.util.dom.BoundaryContainer;
import com.realobjects.util.dom.DOMToolkit;
import com.realobjects.util.swing.SwingToolkit;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.sourceloader.XMLContainer;

import java.awt.AWTKeyStroke;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.tidy.Tidy;

/**
 * WYSIWYG XHTML editor component for a property bound to an
 * {@link XHTMLPropertyBinding}.
 */
public class XHTMLEditorUI extends JXMLComponent implements PropertyEditorUI {

  /**
   * Keys shared by the kit registration in initCommands and the table menu in initComponents. Both
   * places must use the same string, or getActionMap().get finds no action to put in the menu.
   */
  private static final String SPLIT_CELLS = "split-cells";
  private static final String MERGE_CELLS = "merge-cells";
  /**
   * Key of the action that opens the selected inline content or link. It is registered in
   * initCommands and fetched again for the context menu and the popup enabling logic.
   */
  private static final String OPEN_INLINE_SELECTED_ACTION_KEY = "openInlineSelected";
  /**
   * Every resource key this class reads is built from this prefix. Example: the table menu title
   * is read from the prefix plus table.Action.text.
   */
  private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI.";
  /**
   * Per-instance logger, used by PasteHTMLAction when reading the clipboard fails.
   */
  private final Logger mLogger = Logger.getLogger(getClass().getName());

  /**
   * Application singleton cast to SingleFrameApplication. Several branches check separately
   * whether it is a ContentStudio before using studio services such as spell checking, delegating
   * actions and field search.
   */
  private final SingleFrameApplication mApplication = (SingleFrameApplication) Application.getInstance(SingleFrameApplication.class);
  /**
   * A single disabled placeholder item shared by every editor instance. It is shown in the
   * suggestions submenu when a word is marked wrong but no suggestions exist.
   */
  private static final JMenuItem sNoSpellingSuggestionMenu;

  static {
    // Built in a static initializer, so the application instance and its resource map must already
    // exist when this class is first loaded.
    sNoSpellingSuggestionMenu = new JMenuItem(Application.getInstance()
                                                  .getContext()
                                                  .getResourceMap()
                                                  .getString(RESOURCE_PREFIX
                                                             + "spelling.noSuggestionAvailable"));
    sNoSpellingSuggestionMenu.setEnabled(false);
  }

  /**
   * Reference back to the property editor UI which encapsulates this view, used
   * for dispatching actions defined in the property editor.
   */
  private final XHTMLPropertyEditorUI mXHTMLPropertyEditorUI;
  /**
   * Supplies the document value, the read-only and inherited flags, and the relations list that
   * getContentSummaryById searches for inline content.
   */
  private final XHTMLPropertyBinding mBinding;
  /**
   * Handed to every inline options dialog and released as a whole in dispose through disposeAll.
   */
  private final ResourceRecorder mResourceRecorder;

  /**
   * Table submenu. Each time the popup opens it is enabled only if the context actions at the
   * selection include table.
   */
  private JMenu mTableMenu;
  /**
   * Spelling submenu. populateSpellSuggestionsMenu rebuilds it and inserts it at the top of the
   * popup, or removes it again.
   */
  private JMenu mSpellingSuggestionMenu;

  /**
   * Shared field search panel taken from the studio. It stays null outside ContentStudio, and then
   * no search manager is created.
   */
  private FieldSearchUI mFieldSearchUI;
  /**
   * Created only for delegating bindings. While it is null, the context menu gets no
   * inherited-mode check box.
   */
  private SwitchToInheritedModeAction mSwitchToInheritedModeAction = null;
  /**
   * Extra context-action style sheet. It is plugged into the kit while the binding reports
   * inherited and unplugged otherwise.
   */
  private ContextActionManager mInheritedModeStylesheet;
  /**
   * Kept so dispose can unregister it from the spell-check manager. It is assigned only when spell
   * checking is enabled.
   */
  private PropertyChangeListener mSpellCheckerChangeListener;
  /**
   * Kept so dispose can remove it from the system clipboard, which is shared by the whole
   * application and outlives this component.
   */
  private FlavorListener mFlavorListener;

  /**
   * Fixed at construction. It is true only when the application is a ContentStudio and the
   * property does not switch spell checking off.
   */
  private final boolean mSpellCheckerEnabled;
  private final PropertyEditorFactory mPropertyEditorFactory;
  private final XHTMLEditorKit mXHTMLEditorKit;
  /**
   * Held in a field so setComponentState can disable replacing whenever the binding is read-only.
   */
  private ReplaceAction mReplaceAction;
  /**
   * Created in initComponents only when a field search UI exists. FindAction and ReplaceAction
   * call it directly.
   */
  private FieldSearchManager mFieldSearchManager;
  /**
   * Inline settings derived once from the property descriptor. They are shared with the import
   * flavors, the inline options dialogs and callers of getInlineOptions.
   */
  private final InlineOptions mInlineOptions;

  public XHTMLEditorUI(
      XHTMLPropertyEditorUI pEditor,
      XHTMLPropertyBinding pBinding,
      ResourceRecorder pResourceRecorder,
      PropertyEditorFactory pPropertyEditorFactory) {
    // All four collaborators are mandatory. Validate.notNull throws IllegalArgumentException with
    // the given message before any field is assigned.
    Validate.notNull(pEditor,
                     "XHTMLPropertyEditorUI may not be null");
    Validate.notNull(pBinding,
                     "Binding may not be null");
    Validate.notNull(pResourceRecorder,
                     "Property editor recorder may not be null");
    Validate.notNull(pPropertyEditorFactory,
                     "Property editor factory may not be null");

    mXHTMLPropertyEditorUI = pEditor;
    mPropertyEditorFactory = pPropertyEditorFactory;
    mBinding = pBinding;

    mResourceRecorder = pResourceRecorder;

    // Must be built before the kit, because the anonymous kit initializer below passes it to the
    // content summary and file import flavors.
    mInlineOptions = new InlineOptions(pBinding.getPropertyDescriptor());

    // The instance initializer of this anonymous kit subclass runs during construction. It
    // rearranges the kit's default import and export flavors before setEditorKit installs the kit.
    mXHTMLEditorKit = new XHTMLEditorKit() {
      {
        ImportHandler importHandler = getImportHandler();
        List<ImportFlavor> importFlavors = new ArrayList<ImportFlavor>();
        ImportFlavor htmlImportFlavor = null;

        // remove all import flavours and add the new instances to the list
        for (int i = importHandler.getImportFlavorCount() - 1; i >= 0; i--) {
          // Walking from the last index down keeps the remaining indexes valid while flavors are
          // removed. Example: with three flavors the loop reads indexes 2, 1, 0, so the collected
          // list holds them in reverse order.
          ImportFlavor importFlavor = importHandler.getImportFlavor(i);
          importHandler.removeImportFlavor(importFlavor);

          // File list and HTML flavors are not collected for re-adding. The HTML flavor is kept
          // aside to receive the filter, and the file list flavor is dropped from the handler.
          if (!(importFlavor instanceof FileListImportFlavor)
              && !(importFlavor instanceof HTMLImportFlavor)) {
            importFlavors.add(importFlavor);
          }

          if (importFlavor instanceof HTMLImportFlavor) {
            htmlImportFlavor = importFlavor;
          }
        }

        // If the defaults contain no HTML flavor, one is created by class name, so the white list
        // filter below still has a flavor to attach to.
        if (htmlImportFlavor == null) {
          htmlImportFlavor = createImportFlavor("com.realobjects.edf.xhtml.HTMLImportFlavor");
        }

        // Allowed class names come from the property's style-class UI modules. The filter checks
        // pasted HTML against this set.
        final Set<String> uiClassNames = getUIClassNames();
        htmlImportFlavor.addImportFilter(new WhiteListImportFilter(uiClassNames));
        // The filtered HTML flavor is added first, followed by the content summary and file
        // flavors, and then the remaining defaults.
        importHandler.addImportFlavor(htmlImportFlavor);

        importHandler.addImportFlavor(new ContentSummaryImportFlavor(mApplication,
                                                                     pBinding,
                                                                     mInlineOptions));
        importHandler.addImportFlavor(new FileImportFlavor(mApplication,
                                                           pBinding,
                                                           mInlineOptions));

        // re-add all other import flavours
        for (ImportFlavor flavor : importFlavors) {
          // The other defaults go back after the custom flavors, in reverse of their original
          // order, because they were collected while walking backwards.
          importHandler.addImportFlavor(flavor);
        }

        // Export flavors are rearranged so that the first default stays at index 0, the content
        // summary flavor comes next, and the others follow.
        ExportHandler exportHandler = getExportHandler();
        List<ExportFlavor> exportFlavors = new ArrayList<ExportFlavor>();

        // remove all export flavours except for the first one and add the new
        // instances to the list
        for (int i = exportHandler.getExportFlavorCount() - 1; i > 0; i--) {
          // The loop stops before index 0, so the first default export flavor is never removed.
          // Example: with four flavors, indexes 3, 2 and 1 are removed and later re-added in that
          // order after the new flavor.
          ExportFlavor exportFlavor = exportHandler.getExportFlavor(i);
          exportHandler.removeExportFlavor(exportFlavor);
          exportFlavors.add(exportFlavor);
        }

        // put the ContentSummary export flavour in between
        exportHandler.addExportFlavor(new ContentSummaryExportFlavor(mApplication,
                                                                     pBinding));

        // re-add additional export flavours
        for (ExportFlavor flavor : exportFlavors) {
          exportHandler.addExportFlavor(flavor);
        }
      }
    };

    // Installs the configured kit. initCommands later reads it back through getEditorKit and adds
    // the custom actions to it.
    setEditorKit(mXHTMLEditorKit);

    // The short-circuit skips the property lookup outside ContentStudio. Inside it, a missing or
    // blank enable-spellchecker module means enabled, because true is passed as the default.
    mSpellCheckerEnabled = mApplication instanceof ContentStudio && isSpellCheckerEnabled(pBinding.getPropertyDescriptor(),
                                                                                          true);

    // intentionally last
    SwingHelper.initialize(this);
  }

  @Override
  public String getToolTipText(MouseEvent pEvent) {
    // Ignores the mouse position and returns the component-wide tool tip, so the tip is the same
    // anywhere in the document.
    return getToolTipText();
  }

  /**
   * Creates a plain tool tip bound to this component.
   */
  @Override
  public JToolTip createToolTip() {
    JToolTip tip = new JToolTip();
    tip.setComponent(this);

    return tip;
  }

  public PropertyDescriptor getPropertyDescriptor() {
    return mBinding.getPropertyDescriptor();
  }

  public AbstractPropertyBinding getBinding() {
    return mBinding;
  }

  @Override
  public Dimension getPreferredSize() {
    // Preferred size follows the laid-out view root, so containers size the editor to its rendered
    // content instead of a fixed size.
    return new Dimension(getViewRoot().getWidth(), getViewRoot().getHeight());
  }

  /**
   * Uses the text area background of the current look and feel.
   */
  @Override
  public void updateUI() {
    super.updateUI();

    // Runs after super.updateUI so that a look-and-feel switch does not reset the background to
    // the component default.
    setBackground(UIManager.getColor("TextArea.background"));
  }

  /**
   * Detaches what was registered with longer-lived objects. Without this, the spell-check manager
   * and the system clipboard would still hold listeners referencing this editor.
   */
  public void dispose() {
    // The listener was only added when spell checking is enabled, which also guarantees the cast
    // to ContentStudio holds.
    if (mSpellCheckerEnabled) {

      ((ContentStudio) mApplication).getSpellCheckManager()
          .removePropertyChangeListener(mSpellCheckerChangeListener);
    }
    Toolkit.getDefaultToolkit()
           .getSystemClipboard()
           .removeFlavorListener(mFlavorListener);
    // Clearing the drop target and transfer handler stops further drag-and-drop and clipboard
    // transfers into the disposed editor.
    setDropTarget(null);
    setTransferHandler(null);

    mResourceRecorder.disposeAll();

    // Null when no field search UI was available during initComponents.
    if (mFieldSearchManager != null) {
      mFieldSearchManager.dispose();
    }
  }

  public void initModels() {
  }

  /**
   * Registers the custom actions on the kit. It must run before initComponents, which looks these
   * actions up by key for the menus, and before initState, whose setComponentState uses
   * mReplaceAction.
   */
  @SuppressWarnings("unchecked")
  public void initCommands() {
    ResourceMap resourceMap = mApplication.getContext().getResourceMap();
    XHTMLEditorKit kit = (XHTMLEditorKit) getEditorKit();

    // Empty traversal key sets keep the focus manager from consuming Tab and Shift+Tab for this
    // component. Those keystrokes then reach the editor and its key listeners, and Ctrl+Tab stays
    // free for indentation.
    disableDefaultTraversalKeys();
    setIndentationAccelerators(kit);
    kit.putAction(new InsertTableAction("insert-table",
                                        kit,
                                        resourceMap));

    // Registered under the key pasteHtml, which updatePasteHTMLActionState looks up whenever the
    // clipboard contents change.
    kit.putAction(new PasteHTMLAction(kit));

    kit.putAction(new FormatToolkit.ClearFormattingAction("clearFormatting",
                                                          true,
                                                          kit,
                                                          null));
    // Built with the shared key constants, so the table menu entries built in initComponents
    // resolve to these instances.
    kit.putAction(new MergeCellsAction(MERGE_CELLS,
                                       kit,
                                       mApplication));
    kit.putAction(new SplitCellsAction(SPLIT_CELLS,
                                       kit,
                                       mApplication));
    kit.putAction(new PropertiesAction("properties",
                                       kit,
                                       resourceMap.getString(RESOURCE_PREFIX
                                                             + "properties")));

    kit.putAction(new InsertLinkAction("insert-link",
                                       kit,
                                       resourceMap));
    kit.putAction(new RemoveLinkAction("remove-link",
                                       kit,
                                       resourceMap));

    kit.putAction(new InsertLineBreakAction("insert-line-break",
                                            kit,
                                            resourceMap));

    // Receives the enclosing property editor UI so that editing the raw XHTML is dispatched
    // through it.
    kit.putAction(new EditXHTMLAction("edit-xhtml",
                                      RESOURCE_PREFIX + "edit-xhtml",
                                      kit,
                                      resourceMap,
                                      mXHTMLPropertyEditorUI));

    kit.putAction(new OpenSelectedAction(OPEN_INLINE_SELECTED_ACTION_KEY,
                                         kit,
                                         resourceMap.getString(RESOURCE_PREFIX
                                                               + "openSelected")));
    // Only delegating bindings can switch between inherited and own values. A DelegatingBinding
    // passed here must also be a DelegatingXHTMLPropertyBinding, or the cast throws
    // ClassCastException.
    if (getBinding() instanceof DelegatingBinding) {
      mSwitchToInheritedModeAction = new SwitchToInheritedModeAction((DelegatingBinding) getBinding(),
                                                                     ((DelegatingXHTMLPropertyBinding) getBinding()).getParentBinding()
                                                                         .getPropertyDescriptor(),
                                                                     DefaultUndoManager.getDefaultUndoManager(mBinding.getContext())) {

        @Override
        protected Object getValueForSwitchOfMode() {
          // On a mode switch the value handed over is only the body markup that
          // XHTMLEditorUtil.getBodyXML extracts from the current document, not the whole document.
          final DelegatingXHTMLPropertyBinding binding = (DelegatingXHTMLPropertyBinding) getBinding();
          return XHTMLEditorUtil.getBodyXML(binding.getValue());
        }
      };
    }

    // only macros whose step inserts text are turned into actions
    final Pattern macrosWhiteList = Pattern.compile("macro");

    // create an action for each macro
    for (Module macroModule : XHTMLPropertyBinding.getNamedXHTMLEditorModules(getPropertyDescriptor(),
                                                                              macrosWhiteList)) {
      // A macro module is read together with its step and label child modules in its own
      // namespace. The step's attributes describe what the generated action inserts.
      Module stepModule = macroModule.getModule(macroModule.getURI(),
                                                "step");
      Module labelModule = macroModule.getModule(macroModule.getURI(),
                                                 "label");

      // must have name and step.action tags
      if (StringUtils.isBlank((String) macroModule.getAttributes().get("name"))
          || StringUtils.isBlank((String) stepModule.getAttributes().get("action"))) {
        continue;
      }

      String action = ((String) stepModule.getAttributes().get("action")).trim();

      // Only insert steps become actions. Any other action value, even after trimming, produces
      // nothing.
      if (!action.equals("insert")) {
        continue;
      }

      // A missing label module yields an empty label, and a null label content is turned into an
      // empty string when the action is built.
      String label = labelModule != null ? labelModule.getContent()
          : "";
      // The prefix keeps macro keys apart from the built-in action keys. Example: a macro named
      // bold is registered as custom-action-bold.
      String name = "custom-action-" + ((String) macroModule.getAttributes().get("name")).trim();
      // wrap-element and class may be absent. InsertTextAction then inserts plain text, or an
      // element without a class attribute.
      String elementName = (String) stepModule.getAttributes().get("wrap-element");
      String className = (String) stepModule.getAttributes().get("class");
      String text = (String) stepModule.getAttributes().get("text");

      kit.putAction(new InsertTextAction(name,
                                         kit,
                                         (label == null) ? ""
                                             : label,
                                         elementName,
                                         className,
                                         text));
    }

    // use and observe author style sheets
    kit.getStyleTemplateManager()
        .getProvider()
        .setUseAuthorSheets(true);
    kit.getStyleTemplateManager()
        .getProvider()
        .setObserveAuthorSheets(true);

    // Find and replace open the shared field search panel through mFieldSearchManager rather than
    // a dialog of their own.
    kit.putAction(new FindAction("find",
                                 true,
                                 kit,
                                 resourceMap.getString("actions.find.Action.text")));

    // Also kept in a field, because setComponentState toggles it together with the read-only flag.
    mReplaceAction = new ReplaceAction("replace",
                                       true,
                                       kit,
                                       resourceMap.getString("actions.replace.Action.text"));
    kit.putAction(mReplaceAction);
  }

  /**
   * Changes the accelerators of the kit's built-in indent actions. Each action is put back under
   * its own key after the change so the kit holds the updated action.
   */
  private void setIndentationAccelerators(final XHTMLEditorKit pKit) {
    // Indentation is bound to CTRL+TAB and CTRL+SHIFT+TAB.
    final XMLAction increaseIndentAction = pKit.getAction("increase-indent");
    increaseIndentAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                                                               InputEvent.CTRL_MASK));
    pKit.putAction(increaseIndentAction);

    final XMLAction decreaseIndentAction = pKit.getAction("decrease-indent");
    decreaseIndentAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                                                               InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
    pKit.putAction(decreaseIndentAction);
  }

  /**
   * Replaces both traversal key sets with empty ones. Without this, the focus manager would take
   * Tab keystrokes before the editor could handle them.
   */
  private void disableDefaultTraversalKeys() {
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                          new HashSet<AWTKeyStroke>());
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                          new HashSet<AWTKeyStroke>());
  }

  /**
   * Fetches a registered action and renames it from the table resources. Example: the key
   * delete-row reads RESOURCE_PREFIX plus table.delete-row. The action object is changed in place,
   * so the new name shows wherever that action is used. The key must already be registered.
   */
  private Action getTableMenuAction(String pActionKey) {
    ResourceMap resourceMap = mApplication.getContext().getResourceMap();
    Action action = getActionMap().get(pActionKey);
    action.putValue(Action.NAME,
                    resourceMap.getString(RESOURCE_PREFIX
                                          + "table."
                                          + pActionKey));

    return action;
  }

  /**
   * Builds the table submenu, the context popup, the inherited-mode style sheet and the field
   * search manager. It needs initCommands to have run, because every menu entry is looked up in
   * the action map by key.
   */
  @SuppressWarnings("unchecked")
  public void initComponents() {
    ResourceMap resourceMap = mApplication.getContext().getResourceMap();

    mTableMenu = new JMenu(resourceMap.getString(RESOURCE_PREFIX
                                                 + "table.Action.text"));
    mTableMenu.add(getTableMenuAction("insert-row-before"));
    mTableMenu.add(getTableMenuAction("insert-row-after"));

    mTableMenu.add(getTableMenuAction("insert-column-before"));
    mTableMenu.add(getTableMenuAction("insert-column-after"));

    mTableMenu.addSeparator();
    mTableMenu.add(getTableMenuAction("delete-row"));
    mTableMenu.add(getTableMenuAction("delete-column"));
    mTableMenu.add(getTableMenuAction("delete-table"));

    mTableMenu.addSeparator();
    mTableMenu.add(getTableMenuAction(MERGE_CELLS));
    mTableMenu.add(getTableMenuAction(SPLIT_CELLS));

    mTableMenu.add(getTableMenuAction("merge-table"));
    mTableMenu.add(getTableMenuAction("split-table"));

    // Created empty here. It only enters the popup when populateSpellSuggestionsMenu inserts it.
    mSpellingSuggestionMenu = new JMenu(resourceMap.getString(RESOURCE_PREFIX
                                                              + "spelling.suggestions"));
    JPopupMenu contextMenu = new JPopupMenu();
    contextMenu.add(getActionMap().get(OPEN_INLINE_SELECTED_ACTION_KEY));

    // Cut, copy, paste, undo and search entries come from the studio's delegating actions, so they
    // appear only inside ContentStudio.
    if (mApplication instanceof ContentStudio) {
      ContentStudio contentStudio = (ContentStudio) mApplication;
      Map<String, Action> studioActions = contentStudio.getDelegatingActions();
      contextMenu.add(studioActions.get("cut"));
      contextMenu.add(studioActions.get("copy"));
      contextMenu.add(studioActions.get("paste"));

      contextMenu.add(studioActions.get("pasteHtml"));
      contextMenu.add(studioActions.get("clearFormatting"));
      contextMenu.addSeparator();
      contextMenu.add(studioActions.get("undo"));
      contextMenu.add(studioActions.get("redo"));
      contextMenu.addSeparator();
      contextMenu.add(studioActions.get("find"));
      contextMenu.add(studioActions.get("replace"));
      contextMenu.addSeparator();

    }
    contextMenu.add(getActionMap().get("edit-xhtml"));
    contextMenu.addSeparator();

    contextMenu.add(getActionMap().get("insert-line-break"));
    contextMenu.add(getActionMap().get("insert-link"));
    contextMenu.add(getActionMap().get("remove-link"));
    contextMenu.add(mTableMenu);

    // The inherited-mode check box appears only for delegating bindings, in its own separator
    // group.
    if (mSwitchToInheritedModeAction != null) {
      contextMenu.addSeparator();
      contextMenu.add(new JCheckBoxMenuItem(mSwitchToInheritedModeAction));
    }
    contextMenu.addSeparator();
    contextMenu.add(getActionMap().get("properties"));
    // setDocument later replaces this popup's listeners with one that enables and disables the
    // entries added here.
    setComponentPopupMenu(contextMenu);

    // Prepared here but not plugged in. The inherited listener plugs and unplugs it as the
    // binding's inherited flag changes.
    mInheritedModeStylesheet = new ContextActionManager();
    mInheritedModeStylesheet.addStyleSheet(getClass().getResource("/martha-inherited-mode.css")
                                               .toString());

    // The orientation set here is read in setDocument to decide whether the right-to-left
    // context-action style sheet is added.
    SwingHelper.fixComponentOrientation(this,
                                        true);

    if (mApplication instanceof ContentStudio) {
      ContentStudio contentStudio = (ContentStudio) mApplication;
      mFieldSearchUI = contentStudio.getFieldSearchUI();
    }

    // Connects the studio's shared search model and view to this editor through a manager of its
    // own.
    if (mFieldSearchUI != null) {
      mFieldSearchManager = new XHTMLFieldSearchManager(this);
      mFieldSearchManager.setModel(mFieldSearchUI.getModel());
      mFieldSearchManager.setView(mFieldSearchUI);
    }
  }

  /**
   * Attaches mouse, focus, binding, spell-check and clipboard listeners. The listeners on
   * application-wide objects are stored in fields so that dispose can remove them.
   */
  @SuppressWarnings("serial")
  public void initListeners() {
    addKeyListener(new TabFocusTraversalKeylistener());

    // scroll while dragging the mouse inside the component
    final MouseMotionListener doScrollRectToVisible = new MouseMotionAdapter() {
      @Override
      public void mouseDragged(MouseEvent e) {
        // A one-pixel rectangle at the pointer. Scrolling it into view moves the viewport toward
        // the drag position.
        Rectangle r = new Rectangle(e.getX(),
                                    e.getY(),
                                    1,
                                    1);
        JComponent c = (JComponent) e.getSource();

        // The point is tested in the component's own coordinates, so only drag positions inside
        // its bounds cause scrolling.
        if (c.contains(r.getLocation())) {
          c.scrollRectToVisible(r);
        }
      }
    };
    addMouseMotionListener(doScrollRectToVisible);

    setAutoscrolls(true); // enable realtime drag's

    addMouseListener(new XHTMLEditorMouseAdapter());

    // Each new document value is installed through setDocument. A null new value leaves the
    // current document displayed.
    mBinding.addPropertyChangeListener("value",
                                       new PropertyChangeListener() {
                                         public void propertyChange(PropertyChangeEvent pEvent) {
                                           if (pEvent.getNewValue() != null) {
                                             final PSVIDocumentImplExt document = (PSVIDocumentImplExt) pEvent.getNewValue();
                                             setDocument(document);
                                           }
                                         }
                                       });

    // A read-only change re-runs setComponentState so that editability and the replace action
    // follow it.
    mBinding.addPropertyChangeListener("readOnly",
                                       new PropertyChangeListener() {
                                         public void propertyChange(PropertyChangeEvent pEvt) {
                                           setComponentState();
                                         }
                                       });

    mBinding.addPropertyChangeListener("inherited",
                                       new PropertyChangeListener() {

                                         public void propertyChange(PropertyChangeEvent pEvent) {
                                           // A null new value counts as not inherited. A true
                                           // value plugs the inherited-mode style sheet into the
                                           // kit, and false unplugs it.
                                           final boolean isInherited = (pEvent.getNewValue() != null) ? (Boolean) pEvent.getNewValue()
                                               : false;
                                           if (isInherited) {
                                             mInheritedModeStylesheet.plug(getEditorKit());
                                           } else {
                                             mInheritedModeStylesheet.unPlug();
                                           }
                                         }
                                       });

    // Any binding update re-evaluates enablement, which covers transitions into and out of
    // UNBOUND.
    mBinding.addBindingListener(new BindingListener<Object>() {
      public void bindingUpdated(BindingEvent<Object> pEvent) {
        setComponentState();
      }
    });
    // Closes the open undoable edit on a permanent focus loss, so edits made before and after
    // leaving the editor undo separately. Temporary losses, such as those caused by popups, keep
    // the edit open.
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if (!e.isTemporary()) {
          getUndoableEditManager().endUndoableEdit();
        }
      }
    });

    if (mSpellCheckerEnabled) {
      mSpellCheckerChangeListener = new PropertyChangeListener() {

        // spellChecker events swap the engine through changeSpellChecker. On
        // spellChecker.learnWord, an enabled checker is switched off and back on, and a disabled
        // one is left alone.
        public void propertyChange(PropertyChangeEvent pEvent) {
          if (pEvent.getPropertyName()
              .equals("spellChecker")) {

            changeSpellChecker((DrasatiaSpellChecker) pEvent.getNewValue());
          } else if (pEvent.getPropertyName()
              .equals("spellChecker.learnWord")) {

            if (getSpellChecker().isEnabled()) {
              getSpellChecker().setEnabled(false);
              getSpellChecker().setEnabled(true);
            }
          }
        }
      };

      ((ContentStudio) mApplication).getSpellCheckManager()
          .addPropertyChangeListener(mSpellCheckerChangeListener);
    }

    // moves the caret to the start of the document on request
    getBinding().addPropertyChangeListener("hackCaretMoveEvent",
                                           new PropertyChangeListener() {

                                             // Any event under this property name moves the caret
                                             // to the document start, whatever old and new values
                                             // it carries.
                                             public void propertyChange(PropertyChangeEvent pEvt) {
                                               getCaret().moveDocumentStart();
                                             }
                                           });

    // A change in the clipboard's available flavors re-evaluates whether pasteHtml can be enabled.
    mFlavorListener = new FlavorListener() {
      public void flavorsChanged(FlavorEvent pEvent) {
        updatePasteHTMLActionState();
      }
    };
    Toolkit.getDefaultToolkit()
           .getSystemClipboard()
           .addFlavorListener(mFlavorListener);
  }

  public void initLayout() {
    setContinuousLayout(true);
  }

  /**
   * setDocument edits the popup built in initComponents, and setComponentState uses mReplaceAction
   * from initCommands, so both must have run before this.
   */
  public void initState() {
    setValueFromBinding();
    setComponentState();
    updatePasteHTMLActionState();
  }

  private void setValueFromBinding() {
    // An unbound binding loads nothing, and a null value keeps whatever the editor already shows.
    if (getBinding().getState() != BindingState.UNBOUND) {
      PSVIDocumentImplExt document = (PSVIDocumentImplExt) getBinding().getValue();

      if (document != null) {
        setDocument(document);

      }
    }
  }

  @Override
  public JComponent getRootComponent() {
    return this;
  }

  /**
   * Unbound bindings disable the whole component. Otherwise editing and replace follow the
   * read-only flag. Example: a bound, read-only binding gives an enabled but non-editable editor
   * with replace switched off.
   */
  private void setComponentState() {

    if (getBinding().getState() == BindingState.UNBOUND) {
      setEnabled(false);
    } else {
      setEnabled(true);

      setEditable(!mBinding.isReadOnly());
      mReplaceAction.setEnabled(!mBinding.isReadOnly());
    }
  }

  /**
   * pasteHtml is enabled whenever the system clipboard offers plain string data, not only HTML.
   * The null check covers a kit without a pasteHtml action.
   */
  private void updatePasteHTMLActionState() {
    final XMLAction pasteHtmlAction = getEditorKit().getAction("pasteHtml");
    if (pasteHtmlAction != null) {
      final Clipboard clipboard = Toolkit.getDefaultToolkit()
          .getSystemClipboard();
      pasteHtmlAction.setEnabled(clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor));
    }
  }

  /**
   * Wraps the document in a container, initializes the component with it, then rebuilds the
   * context-action style sheets and the popup listener. It is called from initState and from the
   * binding's value listener, so each new document replaces the previous popup wiring.
   */
  void setDocument(PSVIDocumentImplExt pDocument) {
    XMLContainer container = new XMLContainer();
    container.setDocumentType(1);

    container.setDocument(pDocument);

    // The checker is configured before init. If no engine results, a new adapter is installed but
    // disabled, and changeSpellChecker enables it once the manager reports a checker.
    if (mSpellCheckerEnabled) {
      changeSpellChecker(((ContentStudio) mApplication).getSpellCheckManager()
          .getSpellChecker());

      if (getSpellCheckEngine() == null) {
        setSpellCheckEngine(new MarthaSpellCheckerAdapter());
        getSpellChecker().setEnabled(false);
      }
    }

    init(container);

    // A fresh manager for each document combines the kit's XHTML context-action sheet with the
    // bundled one. The popup listener below captures it to compute the actions available at the
    // selection.
    final ContextActionManager contextActionManager = new ContextActionManager();
    contextActionManager.addStyleSheet(XHTMLEditorKit.XHTML_CONTEXTACTION_STYLESHEET);
    contextActionManager.addStyleSheet(getClass().getResource("/realobjects-context-actions.css")
                                           .toString());

    final ComponentOrientation orientation = getComponentOrientation();
    // Right-to-left orientation adds a third style sheet. A null orientation is treated as
    // left-to-right.
    if (orientation != null && !orientation.isLeftToRight()) {
      contextActionManager.addStyleSheet(getClass().getResource("/realobjects-rtl.css")
                                             .toString());
    }

    contextActionManager.plug(getEditorKit());

    // Existing listeners are removed first, so repeated setDocument calls leave exactly one popup
    // listener, tied to the newest context-action manager.
    for (final PopupMenuListener listener : getComponentPopupMenu().getPopupMenuListeners()) {
      getComponentPopupMenu().removePopupMenuListener(listener);
    }

    getComponentPopupMenu().addPopupMenuListener(new PopupMenuListener() {

      public void popupMenuWillBecomeVisible(final PopupMenuEvent pEvent) {
        // Right-clicking an image first moves the caret onto it. The image then becomes the
        // selection that the context actions are computed for.
        final Point currentMousePosition = getMousePosition();
        if (isPointOnNode(currentMousePosition,
                          "img")) {
          getCaret().moveToPoint(currentMousePosition);
        }

        final BoundaryContainer selection = getCaret().getSelection();

        Set<String> currentActions;
        // There are three cases. No selection gives no context actions. A collapsed selection uses
        // the actions at its single point and then moves the caret to the pointer. A range
        // selection uses the actions for the whole range and is kept.
        if (selection == null) {
          currentActions = new HashSet<String>();
        } else if (selection.getStartBoundaryPoint()
                       .compareTo(selection.getEndBoundaryPoint()) == 0) {
          currentActions = contextActionManager.getContextActions(selection.getStartBoundaryPoint());
          // move the caret to the mouse position
          getCaret().moveToPoint(currentMousePosition);
        } else {
          currentActions = contextActionManager.getContextActions(selection);
        }

        mTableMenu.setEnabled(currentActions.contains("table"));

        final boolean editable = isEditable();
        // Suggestions are built only when spelling is on, the editor is editable and a selection
        // exists. populateSpellSuggestionsMenu then decides whether the submenu stays.
        if (mSpellCheckerEnabled && editable && selection != null) {
          populateSpellSuggestionsMenu(selection);
        }

        // Read-only popups and popups without a selection drop any spelling submenu left over from
        // an earlier popup.
        if (!editable || selection == null) {
          getComponentPopupMenu().remove(mSpellingSuggestionMenu);
        }

        // Remove link is offered only when the editor is editable and the caret's container lies
        // inside an a element, found by walking up its ancestors.
        boolean isAnchorNode = false;
        if (getCaret().getDot() != null && getCaret().getDot()
                                               .getContainer() != null) {

          final Node node = getCaret().getDot()
              .getContainer();
          final Node anchorNode = DOMToolkit.getAncestorByName(node,
                                                               "a",
                                                               false);
          isAnchorNode = editable && anchorNode != null;
        }

        // Properties and open-selected need the properties context action and an editable editor.
        // Insert-link is offered exactly when properties is absent, so an editable popup enables
        // one kind or the other, never both.
        getActionMap().get("properties")
            .setEnabled(editable && currentActions.contains("properties"));

        getActionMap().get("insert-link")
            .setEnabled(editable && !currentActions.contains("properties"));

        getActionMap().get("remove-link")
            .setEnabled(isAnchorNode);

        getActionMap().get(OPEN_INLINE_SELECTED_ACTION_KEY)
            .setEnabled(editable && currentActions.contains("properties"));
      }

      public void popupMenuCanceled(PopupMenuEvent pEvent) {
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent) {
      }
    });
  }

  /**
   * Probes the node under a point by moving the caret there. The previous caret position and
   * selection are restored in finally, so the probe leaves no visible change even if it throws.
   * Names are compared ignoring case, so IMG and img both match.
   */
  private boolean isPointOnNode(
      Point pPoint,
      String... pNodenames) {

    final SelectionDescriptor selectionDescriptor = getCaret().getSelectionDescriptor();
    final Point oldPosition = getCaret().getDotPosition();
    boolean nodeClicked = false;

    try {
      getCaret().moveToPoint(pPoint);

      final BoundaryContainer caretSelection = getCaret().getSelection();

      // Only a selection made of exactly one node can match. Text or multi-node selections give
      // false.
      if (caretSelection.isSingleNodeFragment()) {
        Node node = caretSelection.getSingleNodeFragmentNode();

        for (final String nodename : pNodenames) {
          if (nodename.equalsIgnoreCase(node.getNodeName())) {
            nodeClicked = true;
          }
        }
      }
    } finally {
      getCaret().moveToPoint(oldPosition);
      getCaret().select(selectionDescriptor);
    }

    return nodeClicked;
  }

  /**
   * Brings the installed engine in line with the manager's current checker. A null checker
   * disables checking, clears the misspelling markers and detaches the adapter. A non-null checker
   * goes into the existing adapter after initialization, or into a new adapter before it, and
   * checking is enabled again.
   */
  private void changeSpellChecker(DrasatiaSpellChecker pSpellChecker) {
    if (pSpellChecker == null) {
      if (getSpellCheckEngine() != null) {
        getSpellChecker().setEnabled(false);
        getSpellChecker().removeAllMisspelledMarker();

        ((MarthaSpellCheckerAdapter) getSpellCheckEngine()).setSpellChecker(pSpellChecker);
      }

    } else if (getSpellCheckEngine() != null) {
      // Disabled first and enabled again at the end, so checking restarts with the new checker.
      getSpellChecker().setEnabled(false);

      if (isInitialized()) {
        ((MarthaSpellCheckerAdapter) getSpellCheckEngine()).setSpellChecker(pSpellChecker);
      } else {
        setSpellCheckEngine(new MarthaSpellCheckerAdapter(pSpellChecker));
      }

      getSpellChecker().setEnabled(true);
    } else if (!isInitialized()) {
      setSpellCheckEngine(new MarthaSpellCheckerAdapter(pSpellChecker));
      getSpellChecker().setEnabled(true);
    }
  }

  /**
   * Rebuilds the spelling submenu for the word at the selection start. For a word marked wrong it
   * lists the suggestions, or the shared placeholder, followed by add-to-dictionary and
   * ignore-once. Otherwise the menu stays empty and is removed from the popup.
   */
  private void populateSpellSuggestionsMenu(BoundaryContainer pSelection) {
    final SpellCheckMenuItemBuilder builder = getSpellChecker().getMenuItemBuilder(pSelection.getStartBoundaryPoint());
    mSpellingSuggestionMenu.removeAll();
    mSpellingSuggestionMenu.setEnabled(false);

    if (builder.isMarkedWrong(pSelection.getStartBoundaryPoint())) {
      final Action[] suggestionActions = builder.getSuggestionActions(pSelection.getStartBoundaryPoint());
      if (suggestionActions != null && suggestionActions.length > 0) {
        for (final Action suggestionAction : suggestionActions) {
          mSpellingSuggestionMenu.add(suggestionAction);
        }
      } else {
        mSpellingSuggestionMenu.add(sNoSpellingSuggestionMenu);
      }

      mSpellingSuggestionMenu.setEnabled(true);
      mSpellingSuggestionMenu.addSeparator();

      final ResourceMap resourceMap = mApplication.getContext()
          .getResourceMap();
      mSpellingSuggestionMenu.add(builder.getAddToDictionaryAction(resourceMap.getString(RESOURCE_PREFIX
                                                                                        + "spelling.addToDictionary"),
                                                                   pSelection.getStartBoundaryPoint()));
      mSpellingSuggestionMenu.add(builder.getIgnoreAction(resourceMap.getString(RESOURCE_PREFIX
                                                                                + "spelling.ignoreOnce"),
                                                          pSelection.getStartBoundaryPoint()));
    }

    // Inserted at index 0, so spelling suggestions head the context popup.
    if (mSpellingSuggestionMenu.getItemCount() > 0) {
      getComponentPopupMenu().insert(mSpellingSuggestionMenu,
                                     0);
    } else {
      getComponentPopupMenu().remove(mSpellingSuggestionMenu);
    }
  }

  /**
   * Checks whether the spell checker is enabled for the given property,
   * falling back to the given default state.
   *
   * @param pPropertyDescriptor
   *          the descriptor of the property.
   * @param pDefaultState
   *          the state used when the property does not configure it.
   * @return true if enabled else false.
   */
  private boolean isSpellCheckerEnabled(PropertyDescriptor pPropertyDescriptor,
                                        boolean pDefaultState) {

    // Example: module content true, yes or on enables spell checking, and any other non-blank
    // content such as false disables it. A blank or missing module keeps pDefaultState.
    boolean spellerEnabled = pDefaultState;

    Module spellCheckEnableModule = pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE,
                                                                  "enable-spellchecker");
    if (spellCheckEnableModule != null && !StringUtils.isBlank(spellCheckEnableModule.getContent())) {
      spellerEnabled = BooleanUtils.toBoolean(spellCheckEnableModule.getContent());
    }

    return spellerEnabled;
  }

  /**
   * Finds the node that dialogs and open actions work on. A selected image wins. Otherwise the
   * nearest a element from the caret's container upward is returned, or null if there is none or
   * the caret is null.
   */
  private Node getSelectedObject(Caret pCaret) {
    if (pCaret == null) {
      return null;
    }

    if (pCaret.hasSelection()) {
      // Checking for image
      final BoundaryContainer selection = pCaret.getSelection();
      if (selection != null) {
        final Node node = selection.getSingleNodeFragmentNode();

        if (node != null && node.getNodeName()
            .equalsIgnoreCase("img")) {
          return node;
        }
      }
    }

    // The walk starts at the caret's container itself and climbs through parents, testing each
    // node that still has a parent.
    for (Node container = pCaret.getDot()
             .getContainer(); container.getParentNode() != null; container = container.getParentNode()) {
      if (container.getNodeName()
          .equalsIgnoreCase("a")) {
        return container;
      }
    }

    return null;
  }

  /**
   * @param pId
   *          synthetic ID of the inline content
   * @return ContentSummaryBinding inline object
   */
  private ContentSummaryBinding getContentSummaryById(UUID pId) {
    if (pId == null) {
      return null;
    }
    // Linear scan of the relation bindings for a ContentSummary whose synthetic ID equals pId.
    // Values that are not summaries are skipped, and no match returns null.
    final ArrayListListModel<AbstractPropertyBinding> inlineBindings = mBinding.getRelationsBinding()
        .getListModel();

    for (final AbstractPropertyBinding inlineBinding : inlineBindings) {
      final Object o = inlineBinding.getDomainValue();

      if (o instanceof ContentSummary) {
        final ContentSummary cs = (ContentSummary) o;

        if (cs.getSyntheticID()
            .equals(pId)) {
          return (ContentSummaryBinding) inlineBinding;
        }
      }
    }

    return null;
  }

  /**
   * Collects the set of UIs (css) class names which are allowed for the current
   * field. This is done by looking at the UI modules "style-class" elements.
   */
  private Set<String> getUIClassNames() {
    // Example: style-class modules named note, warning and one with a blank name yield the set
    // note and warning. Duplicate names collapse in the HashSet.
    final List<Module> styleClassModules = mBinding.getPropertyDescriptor()
        .getModules(Module.UI_MODULE_NAMESPACE,
                    "style-class");
    final Set<String> classNames = new HashSet<String>();

    for (final Module module : styleClassModules) {
      final String className = (String) module.getAttributes()
          .get("name");

      if (StringUtils.isNotBlank(className)) {
        classNames.add(className);
      }
    }

    return classNames;
  }

  public InlineOptions getInlineOptions() {
    return mInlineOptions;
  }

  /**
   * Does not insert a table itself. It opens an InsertTablePopup for the kit, where the insertion
   * is carried out.
   */
  @SuppressWarnings("serial")
  private static class InsertTableAction extends InsertionAction {

    /**
     * Constructor, creates a new insert table action using the specified key.
     * The resulting action is appropriate when a table should be inserted
     * relative to a caret or selection end point.
     *
     * @param pKey
     *          the key for the action.
     * @param pEditorKit
     *          the realeditor pEditorKit.
     */
    public InsertTableAction(
        final String pKey,
        final XMLEditorKit pEditorKit,
        final ResourceMap pResourceMap) {
      super(pKey,
            true,
            pEditorKit,
            pResourceMap.getString(RESOURCE_PREFIX
                                   + "table."
                                   + pKey));
    }

    protected void actionPerformedImpl(ActionEvent pEvent) {
      // The event source must be a JComponent, because the popup is placed at its bottom-left
      // corner using the invoker's height as the offset.
      JComponent invoker = (JComponent) pEvent.getSource();
      InsertTablePopup insertTablePopup = new InsertTablePopup(getEditorKit());
      insertTablePopup.show(invoker,
                            0,
                            invoker.getHeight());
    }
  }

  @SuppressWarnings("serial")
  private static class MergeCellsAction extends XHTMLEditorKit.MergeCellsAction {

    private final SingleFrameApplication mApplication;

    /**
     * Constructor, creates a new merge cells action using the specified key.
     *
     * @param pKey
     *          the key for the action.
     * @param pEditorKit
     *          the realeditor pEditorKit.
     */
    public MergeCellsAction(
        final String pKey,
        final XHTMLEditorKit pEditorKit,
        final SingleFrameApplication pApplication) {
      super(pKey,
            pEditorKit,
            pKey);
      mApplication = pApplication;
      setEnabled(false);
    }

    /**
     * @see com.realobjects.edf.xhtml.XHTMLEditorKit.MergeCellsAction#ifNotMerged(java.awt.event.ActionEvent)
     */
    public void ifNotMerged(ActionEvent pEvent) {

      // The dialog is parented to the main frame and titled with the action's name.
      JOptionPane.showMessageDialog(mApplication.getMainFrame(),
                                    mApplication.getContext()
                                        .getResourceMap()
                                        .getString(RESOURCE_PREFIX
                                                   + "table.merge-cells-failed"),
                                    getName(),
                                    JOptionPane.INFORMATION_MESSAGE);
    }
  }

  @SuppressWarnings("serial")
  private static class SplitCellsAction extends XHTMLEditorKit.SplitCellsAction {

    /**
     * Created on first use and reused on later splits.
     */
    private SplitDialog mDialog;
    private final SingleFrameApplication mApplication;

    /**
     * Constructor, creates a new split cells action using the specified key.
     *
     * @param pKey
     *          the key for the action.
     * @param pEditorKit
     *          the realeditor pEditorKit.
     */
    public SplitCellsAction(
        final String pKey,
        final XHTMLEditorKit pEditorKit,
        final SingleFrameApplication pApplication) {
      super(pKey,
            pEditorKit,
            pKey);
      mApplication = pApplication;
      setEnabled(false);
    }

    /**
     * @see com.realobjects.edf.xhtml.XHTMLEditorKit.SplitCellsAction#getDataForSplit(java.awt.event.ActionEvent)
     */
    public void getDataForSplit(ActionEvent pEvent) {

      if (mDialog == null) {
        mDialog = new SplitDialog(mApplication,
                                  mApplication.getMainFrame(),
                                  RESOURCE_PREFIX + "table.splitDialog");
      }

      mApplication.show(mDialog);

      // Cancelling the dialog leaves the table unchanged. Only accepted row and column counts
      // reach splitCells.
      if (mDialog.isAccepted()) {
        splitCells(mDialog.getRowCount(),
                   mDialog.getColumnCount(),
                   false);
      }
    }
  }

  /**
   * A non-static inner class, because it opens a LinkEditorDialog bound to the enclosing editor,
   * its caret and its application.
   */
  @SuppressWarnings("serial")
  private final class InsertLinkAction extends ReferenceToolkit.InsertHyperlinkAction {

    /**
     * Constructor, creates a new insert link action using the specified key.
     *
     * @param pKey
     *          the key for the action.
     * @param pKit
     *          the realeditor kit.
     */
    public InsertLinkAction(
        final String pKey,
        final XHTMLEditorKit pKit,
        ResourceMap pResourceMap) {
      super(pKey,
            true,
            pKit,
            pResourceMap.getString(RESOURCE_PREFIX
                                   + pKey));

      putValue(Action.ACCELERATOR_KEY,
               pResourceMap.getKeyStroke(RESOURCE_PREFIX
                                         + pKey
                                         + ".Action.accelerator"));
    }

    protected void actionPerformedImpl(ActionEvent pActionEvent) {
      // A detached a element is prepared. If the selection is plain text, that text becomes the
      // link content, so selecting a word and inserting a link wraps it.
      Element he = getEditorKit().createElement(getDocument().getDocumentElement(),
                                                "a");

      if (getCaret().hasSelection()) {
        final BoundaryContainer selection = getCaret().getSelection();

        // The user might have made a multi-node selection so we cannot hold on
        // it for sure and understand it accordingly.
        if (selection.isTextFragment()) {
          Text text = getEditorKit().createTextNode(getCaret().getSelection()
                                                        .getTextFragmentContent());
          he.appendChild(text);
        }
      }

      // The dialog edits the prepared element. On OK it inserts the element at the caret or
      // replaces the text selection with it.
      AbstractNodeEditorDialog editorDialog = new LinkEditorDialog(he);

      mApplication.show(editorDialog);
    }
  }

  @SuppressWarnings("serial")
  private final class RemoveLinkAction extends ReferenceToolkit.RemoveHyperlinkAction {

    /**
     * Constructor, creates a new remove link action using the specified key.
     *
     * @param pKey
     *          the key for the action.
     * @param pKit
     *          the realeditor kit.
     */
    public RemoveLinkAction(
        final String pKey,
        final XHTMLEditorKit pKit,
        final ResourceMap pResourceMap) {
      super(pKey,
            true,
            pKit,
            pResourceMap.getString(RESOURCE_PREFIX
                                   + pKey));

      putValue(Action.ACCELERATOR_KEY,
               pResourceMap.getKeyStroke(RESOURCE_PREFIX
                                         + pKey
                                         + ".Action.accelerator"));

    }

    protected void actionPerformedImpl(final ActionEvent pActionEvent) {
      // Does nothing when no hyperlinks are found. Otherwise a HyperlinkDeletion is set up with
      // descriptors for the a element's title and target attributes, each with an empty value, and
      // then performed.
      ElementList el = getHyperlinks();

      if (el != null) {
        HyperlinkDeletion hlDeletion = new HyperlinkDeletion(getEditorKit());
        hlDeletion.setHyperlinkList(el);
        hlDeletion.addFormatDescriptor(new AttributeFormatDescriptor("a",
                                                                     "title",
                                                                     new String[] {""},
                                                                     true));

        hlDeletion.addFormatDescriptor(new AttributeFormatDescriptor("a",
                                                                     "target",
                                                                     new String[] {""},
                                                                     true));
        hlDeletion.setRecorderByChangeToolkit();
        hlDeletion.perform();
      }
    }
  }

  /**
   * Edits the attributes of one a element. OK stays disabled until the node editor's root binding
   * reports a valid edited state.
   */
  @SuppressWarnings("serial")
  private class LinkEditorDialog extends AbstractNodeEditorDialog {

    private ElementList elementList;

    public LinkEditorDialog(Element pElement) {
      super(RESOURCE_PREFIX + "LinkEditorDialog",
            (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                                       XHTMLEditorUI.this),
            pElement,
            XHTMLEditorUI.this,
            XHTMLEditorUI.this.mApplication.getContext()
                .getResourceMap());

      SwingHelper.initialize(this);

      mResourceMap.injectComponent(this);

      // Confirm starts disabled, so an unedited link cannot be confirmed.
      mConfirmAction.setEnabled(false);
    }

    @Override
    protected List<NodeEditor.NodeAttribute> getAttributeList() {
      // href is checked by a URI constraint and title is unconstrained. target is built from _self
      // and _blank, and rel from an empty value and noFollow.
      MultipleChoiceBindingConstraint htmlAnchorTargetValueConstraints = new DefaultMultipleChoiceBindingConstraint(false,
                                                                                                                    "_self",
                                                                                                                    new String[] {"_blank"});
      MultipleChoiceBindingConstraint relConstraints = new DefaultMultipleChoiceBindingConstraint(false,
                                                                                                  "",
                                                                                                  new String[] {"noFollow"});
      return Arrays.asList(new NodeEditor.NodeAttribute("href",
                                                        new NodeEditor.ValidURIConstraint()),
                           new NodeEditor.NodeAttribute("title",
                                                        null),
                           new NodeEditor.NodeAttribute("target",
                                                        (SimpleBindingConstraint) htmlAnchorTargetValueConstraints),
                           new NodeEditor.NodeAttribute("rel",
                                                        (SimpleBindingConstraint) relConstraints));
    }

    @Override
    protected void onInitListeners() {
      CompositeBinding<Node> binding = mNodeEditor.getRootBinding();
      BindingListener listener = new BindingListener() {
        public void bindingUpdated(BindingEvent pEvent) {
          // Only BOUND_EDITED_VALID enables confirm, so unedited or invalid states, such as an
          // href failing the URI constraint, keep it disabled.
          if (binding.getState() == BindingState.BOUND_EDITED_VALID) {
            mConfirmAction.setEnabled(true);
          } else {
            mConfirmAction.setEnabled(false);
          }
        }
      };
      binding.addBindingListener(listener);
    }

    @Override
    protected void onOKAction() {
      // A text selection is replaced by the link. A non-text selection inserts nothing. Without a
      // selection the link is inserted at the caret.
      if (getCaret().hasSelection()) {
        final BoundaryContainer selection = getCaret().getSelection();

        // The user might have made a multi-node selection so we cannot hold on
        // it for sure and understand it accordingly.
        if (selection.isTextFragment()) {
          getEditorKit().replaceNode(getCaret().getSelectionStartIndex(),
                                     getCaret().getSelectionEndIndex(),
                                     mSelectedNode,
                                     "Insert Link...");
        }
      } else {
        getEditorKit().insertNode(mSelectedNode,
                                  "Insert link...");
      }
    }

    @Override
    protected void onCancelAction() {
    }

    @Override
    protected JPanel createNorthPanel() {
      return null;
    }

    public void initModels() {
    }

    public void initState() {
    }
  }

  /**
   * Opens the inline options dialog for the selected image or enclosing link. It passes the
   * matching inline content binding, which is null when no relation carries the node's ID.
   */
  @SuppressWarnings("serial")
  private class PropertiesAction extends DefaultXMLAction {

    public PropertiesAction(String pId,
                            XHTMLEditorKit pEditorKit,
                            String pName) {
      super(pId,
            true,
            pEditorKit,
            pName,
            39);
    }

    @SuppressWarnings("incomplete-switch")
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        final Node node = getSelectedObject(getCaret());
        if (node != null) {
          final ContentSummaryBinding summaryBinding = getContentSummaryById(XHTMLEditorUtil.getNodeId(node));

          final InlineOptionsDialog dialog = new InlineOptionsDialog((JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                                                                                                XHTMLEditorUI.this),
                                                                     node,
                                                                     XHTMLEditorUI.this,
                                                                     mApplication.getContext()
                                                                         .getResourceMap(),
                                                                     summaryBinding,
                                                                     mResourceRecorder,
                                                                     mPropertyEditorFactory,
                                                                     mInlineOptions);
          mApplication.show(dialog);
        }
      } catch (Throwable e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Reads plain text from the system clipboard, treats it as HTML and hands it to a background
   * task. Blank text, an unavailable string flavor or no attached component end the action
   * quietly.
   */
  @SuppressWarnings("serial")
  private class PasteHTMLAction extends DefaultXMLAction {

    private PasteHTMLAction(XMLEditorKit pEditorKit) {
      super("pasteHtml",
            true,
            pEditorKit,
            null,
            4);
    }

    @Override
    protected void actionPerformedImpl(final ActionEvent pEvent) {
      JXMLComponent component = getComponent();
      if (component == null) {
        return;
      }

      final Clipboard clipboard = Toolkit.getDefaultToolkit()
          .getSystemClipboard();
      if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
        return;
      }

      try {
        final String text = (String) clipboard.getData(DataFlavor.stringFlavor);
        if (StringUtils.isNotBlank(text)) {
          new PasteHTMLTask(text).execute();
        }
      } catch (UnsupportedFlavorException pException) {
        mLogger.log(Level.WARNING,
                    "String data flavor is not supported",
                    pException);
      } catch (IOException pException) {
        mLogger.log(Level.WARNING,
                    "Data is not available for String data flavor",
                    pException);
      }
    }
  }

  /**
   * Cleans and validates the markup in doInBackground, then pastes the result from succeeded as an
   * HTML import.
   */
  @SuppressWarnings("serial")
  private class PasteHTMLTask extends StudioTask<String, String> {

    private final String mText;

    /**
     * @param pText
     *          the HTML text to clean up and paste
     */
    public PasteHTMLTask(String pText) {
      super(XHTMLEditorUI.class.getName() + ".PasteHTMLTask",
            false);
      mText = pText;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.core.StudioTask#doInBackground()
     */
    @Override
    protected String doInBackground() throws Exception {
      final String cleanedText = cleanUpHtml(mText);
      // If validation throws, the task fails and succeeded is not reached, so markup that fails
      // validation is not pasted.
      XMLValidatorUtil.validateWithHtml5Entities(cleanedText);
      return cleanedText;
    }

    /*
     * (non-Javadoc)
     * @see com.drasatia.studio.core.StudioTask#succeeded(java.lang.Object)
     */
    @Override
    protected void succeeded(String pResult) {
      super.succeeded(pResult);

      final Map<String, Object> map = new HashMap<String, Object>(1);
      // The flavor-id hint names the HTML import flavor, which the constructor fitted with the
      // class white-list filter.
      map.put("com.realobjects.edf.xml.flavor-id",
              "com.realobjects.edf.xhtml.HTMLImportFlavor");
      pasteString(pResult,
                  "text/ro-html;class=java.lang.String",
                  map);
    }

    /**
     * Tidy is set to emit XHTML with numeric entities in UTF-8 and to omit the doctype. It keeps
     * empty paragraphs, empty elements and proprietary attributes, stays quiet, and forces output
     * even for badly broken input.
     */
    private String cleanUpHtml(final String pSource) {
      final TidyFieldCleaner fieldCleaner = new TidyFieldCleaner();

      final Tidy tidy = new Tidy();
      tidy.setQuiet(true);
      tidy.setDropEmptyParas(false);
      tidy.setDropProprietaryAttributes(false);
      tidy.setDocType("omit");
      tidy.setShowWarnings(false);
      tidy.setForceOutput(true);
      tidy.setInputEncoding("UTF-8");
      tidy.setOutputEncoding("UTF-8");
      tidy.setXHTML(true);
      tidy.setTrimEmptyElements(false);
      tidy.setNumEntities(true);

      fieldCleaner.setTidy(tidy);

      final String sourceText = fieldCleaner.clean(pSource);

      return sourceText;
    }
  }

  /**
   * Inserts a br element at the caret, bound to Shift+Enter through the accelerator set in the
   * constructor.
   */
  @SuppressWarnings("serial")
  private static class InsertLineBreakAction extends InsertionAction {

    /**
     * Constructor, creates a new insert line break action using the specified
     * key.
     *
     * @param pKey
     *          the key for the action.
     * @param pEditorKit
     *          the realeditor kit.
     */
    public InsertLineBreakAction(final String pKey,
                                 final XMLEditorKit pEditorKit,
                                 final ResourceMap pResourceMap) {
      super(pKey,
            true,
            pEditorKit,
            pResourceMap.getString(RESOURCE_PREFIX
                                   + "text"
                                   + "."
                                   + pKey));
      putValue(Action.ACCELERATOR_KEY,
               KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                                      InputEvent.SHIFT_DOWN_MASK));
    }

    /**
     * @see com.realobjects.edf.action.InsertionAction#actionPerformedImpl(java.awt.event.ActionEvent)
     */
    @Override
    protected void actionPerformedImpl(final ActionEvent pEvent) {
      insertNode(createLineBreak(),
                 getName());
    }

    /**
     * The kit creates the br element with the document element as context. Without a document,
     * null is returned.
     */
    private Node createLineBreak() {
      final Document document = getDocument();
      if (document != null) {
        return getEditorKit().createElement(document.getDocumentElement(),
                                            "br");
      }

      return null;
    }
  }

  /**
   * Inserts fixed macro text. Example: wrap-element span, class note and text TBD insert a span
   * with class note containing TBD. Without wrap-element only the text is inserted.
   */
  @SuppressWarnings("serial")
  private static class InsertTextAction extends InsertionAction {

    private final String mText;
    private final String mClassName;
    private final String mElementName;

    public InsertTextAction(
        String pKey,
        XMLEditorKit pEditorKit,
        String pLabel,
        String pElementName,
        String pClassName,
        String pText) {

      super(pKey,
            true,
            pEditorKit,
            pLabel);
      mElementName = pElementName;
      mClassName = pClassName;
      mText = pText;
    }

    /**
     * @see com.realobjects.edf.action.InsertionAction#actionPerformedImpl(java.awt.event.ActionEvent)
     */
    @Override
    protected void actionPerformedImpl(ActionEvent pEvent) {
      if (StringUtils.isNotEmpty(mElementName)) {
        // Created directly through the DOM document, unlike createLineBreak, which goes through
        // the kit.
        final Element element = (Element) getDocument().createElement(mElementName);

        if (StringUtils.isNotEmpty(mClassName)) {
          element.setAttribute("class",
                               mClassName);
        }

        element.appendChild(getDocument().createTextNode(mText));

        insertNode(element);
      } else {
        // no wrapping element configured, insert the plain text
        insertString(mText);
      }
    }
  }

  /**
   * Opens the selected inline content in a studio editor. If the node is an a element with no
   * matching content binding, its href is passed to ContentStudio.browse instead.
   */
  @SuppressWarnings("serial")
  private class OpenSelectedAction extends DefaultXMLAction {

    public OpenSelectedAction(String pId,
                              XHTMLEditorKit pEditorKit,
                              String pName) {
      super(pId,
            true,
            pEditorKit,
            pName,
            39);
    }

    @SuppressWarnings("incomplete-switch")
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        final Node node = getSelectedObject(getCaret());
        if (node != null) {
          final ContentStudio contentStudio = ContentStudio.getInstance();
          final ContentSummaryBinding summaryBinding = getContentSummaryById(XHTMLEditorUtil.getNodeId(node));

          if (summaryBinding != null) {
            contentStudio.getContentEditorContainer()
                .open(summaryBinding.getDomainValue()
                          .getContentLink()
                          .getHref(),
                      summaryBinding.getDomainValue()
                          .getContentLink()
                          .getTitle());
          } else if (("a").equalsIgnoreCase(node.getNodeName())) {
            // The href attribute is read directly. URI.create rejects malformed values with
            // IllegalArgumentException, which is logged as a warning together with the value.
            final String hrefValue = node.getAttributes()
                .getNamedItem("href")
                .getNodeValue();

            try {
              ContentStudio.browse(URI.create(hrefValue));
            } catch (IllegalArgumentException ex) {
              contentStudio.getLogger()
                  .log(Level.WARNING,
                       "Malformed URI for the \"href\" attribute of the hyperlink. URI: "
                                        + hrefValue,
                       ex);
            }
          }
        }
      } catch (Throwable e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * A double-click opens the inline options dialog like PropertiesAction, but only while the
   * editor is editable. Presses and releases request focus if the editor does not already own it.
   */
  private class XHTMLEditorMouseAdapter extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      if (SwingHelper.isLeftDoubleClick(e)) {
        if (!isEditable()) {
          return;
        }

        try {

          final Node node = getSelectedObject(getCaret());
          if (node != null) {
            final ContentSummaryBinding summaryBinding = getContentSummaryById(XHTMLEditorUtil.getNodeId(node));

            final InlineOptionsDialog dialog = new InlineOptionsDialog((JFrame) SwingUtilities.getAncestorOfClass(JFrame.class,
                                                                                                                  XHTMLEditorUI.this),
                                                                       node,
                                                                       XHTMLEditorUI.this,
                                                                       mApplication.getContext()
                                                                           .getResourceMap(),
                                                                       summaryBinding,
                                                                       mResourceRecorder,
                                                                       mPropertyEditorFactory,
                                                                       mInlineOptions);
            mApplication.show(dialog);
          }
        } catch (Throwable e1) {
          e1.printStackTrace();
        }
      }
    }

    public XHTMLEditorMouseAdapter() {
    }

    @Override
    public void mousePressed(MouseEvent e) {
      focus(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      focus(e);
    }

    private void focus(MouseEvent e) {
      if (!isFocusOwner()) {
        requestFocusInWindow();
      }
    }
  }

  @SuppressWarnings("serial")
  private class FindAction extends XMLAction {

    public FindAction(
        String id,
        boolean accessible,
        XMLEditorKit xmlEditorKit,
        String name) {

      super(id,
            accessible,
            xmlEditorKit,
            name);

      // The accelerator is built with SwingToolkit.getKeyStroke for F with only the first flag
      // set. ReplaceAction uses the same key with the last flag also set.
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_F,
                                               true,
                                               false,
                                               false));
    }

    /**
     * @see java.awt.event.ActionListener
     */
    public void actionPerformed(final ActionEvent pEvent) {
      // Shows the search manager created in initComponents in find mode.
      mFieldSearchManager.show(FieldSearchModel.Mode.FIND);
    }
  }

  @SuppressWarnings("serial")
  private class ReplaceAction extends XMLAction {

    public ReplaceAction(
        String id,
        boolean accessible,
        XMLEditorKit xmlEditorKit,
        String name) {

      super(id,
            accessible,
            xmlEditorKit,
            name);
      putValue(XMLAction.ACCELERATOR_KEY,
               SwingToolkit.getKeyStroke(KeyEvent.VK_F,
                                         true,
                                         false,
                                         true));
    }

    /**
     * @see java.awt.event.ActionListener
     */
    public void actionPerformed(final ActionEvent pEvent) {
      // Shows the same manager in replace mode. setComponentState disables this action for
      // read-only bindings.
      mFieldSearchManager.show(FieldSearchModel.Mode.REPLACE);
    }
  }
}
