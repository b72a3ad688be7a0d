/*
 * Connects scripts to the studio by forwarding JsStudioContext calls to a menu handler, the editor
 * container, a script panel container and a drop handler. It also turns studio changes into events
 * on the registered EventEmitter. The constructor subscribes to the editor container at once.
 * setJsPanelHandler must run before any panel operation, and setEventEmitter before the first
 * panel or tab event, because those listeners use the emitter without a null check. Active-editor
 * changes are the exception: they are dropped while no emitter is set.
 */
package com.drasatia.studio.core.script;

import com.drasatia.domain.ContentReference;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.dnd.JsContextDropHandler;
import com.drasatia.studio.core.script.ui.LoadIconTask;
import com.drasatia.studio.core.script.ui.ScriptPanelContainer;
import com.drasatia.studio.editors.ContentEditor;
import com.drasatia.studio.editors.ContentEditorContainer;
import com.realobjects.edf.JXMLComponent;
import com.realobjects.edf.caret.Caret;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class JsStudioContextImpl implements JsStudioContext {

  /**
   * Event names emitted, inactive first, whenever the active editor changes.
   */
  public static String EDITOR_ACTIVE_PROPERTY = "editor-active";

  public static String EDITOR_INACTIVE_PROPERTY = "editor-inactive";

  protected final Logger mLogger = Logger.getLogger(getClass().getName());

  private final MenuItemHandler mMenuItemHandler;

  private final ContentEditorContainer mContentEditorContainer;

  private EventEmitter mEventEmitter;

  private ScriptPanelContainer mScriptPanelContainer;
  
  private final JsContextDropHandler mDropHandler;

  public JsStudioContextImpl(MenuItemHandler pMenuItemHandler, ContentEditorContainer pContentEditorContainer, JsContextDropHandler pDropHandler) {
    mMenuItemHandler = pMenuItemHandler;
    mContentEditorContainer = pContentEditorContainer;
    mDropHandler = pDropHandler;

    initListeners();
  }

  @Override
  public void addMenuItem(String pMenuPlacement, Action pAction) {
    // Each call wraps the action in a new JMenuItem, whereas removeMenuItem passes the action
    // itself to the handler.
    JMenuItem menuItem = new JMenuItem(pAction);
    mMenuItemHandler.addMenuItem(pMenuPlacement, menuItem);
  }

  @Override
  public void removeMenuItem(String pMenuName, Action pAction) {
    mMenuItemHandler.removeMenuItem(pMenuName, pAction);
  }

  @Override
  public void openEditor(String pURI) {
    // The URI string also goes in as the second argument; URI.create throws
    // IllegalArgumentException for a malformed string.
    mContentEditorContainer.open(URI.create(pURI), pURI);
  }

  @Override
  public void browse(String pURI) {
    // Failure to open the browser is logged at INFO and swallowed, so the script gets no error.
    try {
      ContentStudio.browse(pURI);
    } catch (IOException e) {
      mLogger.info("Unable to open browser at URI " + pURI + ": " + e);
    }
  }

  @Override
  public String getSelectedText() {
    // Reads from the focus owner: a Swing text component gives its own selection, and a
    // JXMLComponent gives its caret's selection. Anything else, no focus owner, or any exception
    // gives null.
    try {
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      if (kfm == null)
        return null;
      Object c = kfm.getFocusOwner();
      if (c instanceof JTextComponent)
        return ((JTextComponent) c).getSelectedText();

      if (!(c instanceof JXMLComponent))
        return null;
      Caret caret = ((JXMLComponent) c).getCaret();
      if (caret == null)
        return null;
      return caret.getSelectedText();
    } catch (Exception e) {
      mLogger.info("Unable to get selected text: " + e);
      return null;
    }
  }

  @Override
  public String[] getSelectedItems() {
    // Only a focused JList is read; each selected ContentReference with a non-null URI adds that
    // URI. Other focus owners give an empty array, but a missing focus manager gives null.
    try {
      List<String> result = new ArrayList<String>();
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      if (kfm == null)
        return null;
      Component c = kfm.getFocusOwner();
      if (c instanceof JList) {
        Object[] values = ((JList<?>) c).getSelectedValues();
        for (int i = 0; i < values.length; i++) {
          if (values[i] instanceof ContentReference) {
            String uri = ((ContentReference) values[i]).getURI();
            if (uri != null)
              result.add(uri.toString());
          }
        }
      }
      return result.toArray(new String[result.size()]);
    } catch (Exception e) {
      mLogger.info("Unable to get selected text");
      return new String[0];
    }
  }

  @Override
  public void enableDrop(String pMimeType) {
    mDropHandler.enableDrop(pMimeType);
  }

  @Override
  public void disableDrop(String pMimeType) {
    mDropHandler.disableDrop(pMimeType);
  }

  @Override
  public void requestCloseEditor(String pURI) {
    mContentEditorContainer.close(URI.create(pURI));
  }

  @Override
  public void createPanel(String pURI, EmitterAction pAction, EventEmitter pEvent, String pIconUri) {
    // Needs the container from setJsPanelHandler; before that call the field is null.
    mScriptPanelContainer.addPanel(pURI, pAction, pEvent, pIconUri);
  }

  @Override
  public void createTab(String pURI, String pName, String pIconUri) {
    // Null and empty values are both rejected: null with a NullPointerException, empty with an
    // IllegalArgumentException from Validate.
    Validate.notEmpty(Objects.requireNonNull(pURI, "URI is null"), "URI is empty");
    Validate.notEmpty(Objects.requireNonNull(pName, "Name is null"), "Name is empty");

    final URI uri = URI.create(pURI);
    // A blank icon URI, or the literal text "undefined", adds the tab at once with no icon.
    if (StringUtils.isBlank(pIconUri) || pIconUri.equals("undefined")) {
      mContentEditorContainer.addPinnedTab(uri, pName, null);
      return;
    }

    // Otherwise the icon loads on the secondary task service, and the tab is added only in
    // succeeded. createTab therefore returns before the tab exists, and if loading fails, no tab
    // is added.
    new LoadIconTask(pIconUri) {
      @Override
      protected void succeeded(Icon pIcon) {
        super.succeeded(pIcon);

        mContentEditorContainer.addPinnedTab(uri, pName, pIcon);
      }
    }.execute(ContentStudio.getInstance().getSecondaryTaskService());
  }

  @Override
  public void showTab(String pTabUri) {
    mContentEditorContainer.showPinnedTab(URI.create(pTabUri));
  }

  @Override
  public void removeTab(String pTabUri) {
    mContentEditorContainer.removePinnedTab(URI.create(pTabUri));
  }

  @Override
  public void openPanel(String pMethodUri) {
    mScriptPanelContainer.openPanel(pMethodUri);
  }

  @Override
  public void removePanel(String pURI) {
    mScriptPanelContainer.removePanel(pURI);
  }

  @Override
  public void setEventEmitter(EventEmitter pEventEmitter) {
    mEventEmitter = pEventEmitter;
    // The drop handler shares the same emitter, so drop events reach scripts through it too.
    mDropHandler.setEventEmitter(mEventEmitter);
  }

  public void setJsPanelHandler(ScriptPanelContainer pJsPanelHandler) {
    mScriptPanelContainer = pJsPanelHandler;

    PropertyChangeListener panelLifeListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent pEvent) {
        // Lifecycle events carry the whole PanelControl, while show and hide events carry only its
        // URI; either way, the new value must be a PanelControl or the cast fails.
        PanelControl panelControl = (PanelControl) pEvent.getNewValue();
        mEventEmitter.emit(pEvent.getPropertyName(), panelControl);
      }
    };

    // One listener serves both names because the property name is forwarded as the event name.
    mScriptPanelContainer.addPropertyChangeListener("panel-init", panelLifeListener);
    mScriptPanelContainer.addPropertyChangeListener("panel-destroy", panelLifeListener);
    
    PropertyChangeListener panelVisibilityListener = new PropertyChangeListener() {
      
      @Override
      public void propertyChange(PropertyChangeEvent pEvent) {
        PanelControl panelControl = (PanelControl) pEvent.getNewValue();
        mEventEmitter.emit(pEvent.getPropertyName(), panelControl.getUri());
      }
    };
    mScriptPanelContainer.addPropertyChangeListener("panel-show", panelVisibilityListener);
    mScriptPanelContainer.addPropertyChangeListener("panel-hide", panelVisibilityListener);
  }

  private void initListeners() {

    // Each active-editor change emits two events, the old editor's and then the new one's, each as
    // an EditorControl.
    mContentEditorContainer.addPropertyChangeListener("activeEditor", new PropertyChangeListener() {

      private final EditorControl createEditorControl(ContentEditor pEditor) {
        EditorControl editorControl = new EditorControl();
        // A null editor yields an EditorControl whose name and URI are both null; a missing
        // resource handle leaves only the URI null.
        if (pEditor != null) {
          editorControl.setDisplayName(pEditor.getTitle());
          if (pEditor.getResourceHandle() != null) {
            editorControl.setUri(pEditor.getResourceHandle().getURI().toString());
          }
        }
        return editorControl;
      }

      @Override
      public void propertyChange(PropertyChangeEvent pEvent) {
        ContentEditor inactiveEditor = (ContentEditor) pEvent.getOldValue();
        ContentEditor activeEditor = (ContentEditor) pEvent.getNewValue();

        if (mEventEmitter != null) {
          mEventEmitter.emit(JsStudioContextImpl.EDITOR_INACTIVE_PROPERTY, createEditorControl(inactiveEditor));
          mEventEmitter.emit(JsStudioContextImpl.EDITOR_ACTIVE_PROPERTY, createEditorControl(activeEditor));
        }
      }
    });

    PropertyChangeListener tabLifeListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent pEvent) {
        // Forwards the property name and new value unchanged; unlike the active-editor listener,
        // this one does not check for a missing emitter.
        mEventEmitter.emit(pEvent.getPropertyName(), pEvent.getNewValue());
      }
    };
    mContentEditorContainer.addPropertyChangeListener("tab-init", tabLifeListener);
    mContentEditorContainer.addPropertyChangeListener("tab-remove", tabLifeListener);
  }

  /**
   * Lets the studio place menu items; placement and menu names are strings that the implementation
   * interprets.
   */
  public interface MenuItemHandler {

    public void addMenuItem(String pMenuPlacement, JMenuItem pMenuItem);

    void removeMenuItem(String pMenuName, Action pAction);
  }

}
