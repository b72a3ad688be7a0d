/*
 * A modal dialog for editing the attributes of one selected XHTML node through a NodeEditor that
 * works on a deep clone of that node. The UIInitSequence methods depend on one another:
 * initCommands builds the actions that initComponents turns into buttons, and initLayout and
 * initListeners then use those buttons and the editor. Confirming writes the editor's bindings
 * into the clone and copies its attributes, and for anchors its first child, back onto the real
 * node. It then runs the subclass hook and refreshes the editor component. Cancelling leaves the
 * real node unchanged. Subclasses supply the attribute list, the optional north panel and the OK
 * and cancel hooks.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.studio.core.editors.xhtml.NodeEditor.NodeAttribute;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.MultipleChoiceBindingConstraint;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.realobjects.edf.JXMLComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.ResourceMap;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Subclasses choose the editable attributes through getAttributeList, which is called again for
 * every attribute lookup on confirm.
 */
public abstract class AbstractNodeEditorDialog extends JDialog implements UIInitSequence {
  private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
  private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  protected final ResourceMap mResourceMap;
  protected final Node mSelectedNode;
  protected final JXMLComponent mXHTMLEditorComponent;
  protected NodeEditor mNodeEditor;
  protected Action mConfirmAction;
  protected Action mCancelAction;
  protected JButton mConfirmButton;
  protected JButton mCancelButton;

  public AbstractNodeEditorDialog(String pName, JFrame pOwner, Node pSelectedNode,
      JXMLComponent pXHTMLEditorComponent, ResourceMap pResourceMap) {
    // Document-modal: while open, it blocks input to the other windows of the owner's document.
    super(pOwner, Dialog.ModalityType.DOCUMENT_MODAL);
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    Validate.notNull(pSelectedNode, "Selected node may not be null");
    Validate.notNull(pXHTMLEditorComponent, "XHTML editor component may not be null");
    setName(pName);
    mSelectedNode = pSelectedNode;
    mXHTMLEditorComponent = pXHTMLEditorComponent;
    mResourceMap = pResourceMap;
  }

  /* (non-Javadoc)
   * @see com.drasatia.swing.UIInitSequence#getRootComponent()
   */
  @Override
  public JComponent getRootComponent() {
    return getRootPane();
  }

  /**
   * Both checks compare the selected node's name case-insensitively, so IMG and img both count as
   * an image.
   */
  protected boolean isImage() {
    return "img".equalsIgnoreCase(mSelectedNode.getNodeName());
  }

  protected boolean isAnchor() {
    return "a".equalsIgnoreCase(mSelectedNode.getNodeName());
  }

  /* (non-Javadoc)
  * @see com.drasatia.swing.UIInitSequence#initCommands()
  */
  @Override
  public final void initCommands() {
    mConfirmAction = new OkAction();
    mCancelAction = new CancelAction();
  }

  /* (non-Javadoc)
  * @see com.drasatia.swing.UIInitSequence#initListeners()
  */
  @Override
  public final void initListeners() {
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window counts as cancel only while the root binding is still bound; once OK
        // has unbound it, the cancel hook is skipped.
        if (mNodeEditor.getRootBinding().getState() != BindingState.UNBOUND) {
          mCancelAction.actionPerformed(null);
        }
      }
    });

    getRootPane().setDefaultButton(mConfirmButton);

    // remove ESCAPE and ENTER bindings on components within nodeEditor and map ENTER to confirm
    if (mNodeEditor != null) {
      Component[] components = mNodeEditor.getComponents();

      for (Component component : components) {
        if (component instanceof JComponent) {
          JComponent jComponent = (JComponent) component;
          jComponent.getInputMap().remove(ESCAPE);
          jComponent.getInputMap().remove(ENTER);
          jComponent.getInputMap().put(ENTER, (Action) mConfirmAction);
        }
      }
    }

    // Escape clicks the cancel button instead of calling the hook directly, so it runs
    // CancelAction just as a mouse click would.
    SwingHelper.bindAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        mCancelButton.doClick();
      }
    }, getRootPane(), ESCAPE, JComponent.WHEN_IN_FOCUSED_WINDOW);

    onInitListeners();
  }

  /* (non-Javadoc)
   * @see com.drasatia.swing.UIInitSequence#initComponents()
   */
  @Override
  public void initComponents() {
    mConfirmButton = new JButton(mConfirmAction);
    mCancelButton = new JButton(mCancelAction);
    // The editor gets a deep clone so that edits stay off the real DOM until OK copies them back;
    // the buttons need mConfirmAction and mCancelAction to exist already from initCommands.
    mNodeEditor = new NodeEditor(mResourceMap, mSelectedNode.cloneNode(true), getAttributeList());
  }

  protected abstract List<NodeAttribute> getAttributeList();

  protected abstract void onInitListeners();

  protected abstract void onOKAction();

  protected abstract void onCancelAction();

  /* (non-Javadoc)
   * @see com.drasatia.swing.UIInitSequence#initLayout()
   */
  @Override
  public final void initLayout() {
    JPanel root = new JPanel(new BorderLayout());
    root.setBorder(Borders.DIALOG_BORDER);

    JPanel northPanel = createNorthPanel();
    if (northPanel != null) {
      root.add(northPanel, BorderLayout.NORTH);
    }

    // With no constraint given, the editor fills the center of the BorderLayout.
    root.add(mNodeEditor);
    root.add(ButtonBarFactory.buildOKCancelBar(mConfirmButton, mCancelButton), BorderLayout.SOUTH);

    getContentPane().add(root);

    pack();
    // The packed size becomes the minimum, so the dialog cannot shrink below its laid-out content.
    setMinimumSize(getSize());
    setLocationRelativeTo(getOwner());
  }

  protected abstract JPanel createNorthPanel();

  private class OkAction extends ConfiguredAction {
    public OkAction() {
      super("com.drasatia.studio.core.editors.xhtml.InlinePropertiesDialog.confirm", mResourceMap);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // write mNodeEditor DOM values
      mNodeEditor.getRootBinding().write();
      // Unbinding here also makes the window-closing listener skip cancel.
      mNodeEditor.getRootBinding().unbind();
      getAttributeList();
      // transfer back mNodeEditor DOM values to real, original DOM node
      NamedNodeMap attributes = mNodeEditor.getNode().getAttributes();

      // Only attributes on the clone are visited, so any attribute the real node has but the clone
      // lacks is left as it is.
      for (int i = 0; i < attributes.getLength(); i++) {
        Node node = attributes.item(i);
        NodeAttribute nodeAttribute = lookupAttributeByName(node.getNodeName());

        // An empty value under a multiple-choice constraint that forbids empty means the attribute
        // is removed from the real node rather than set to empty.
        if ((nodeAttribute != null)
            && (nodeAttribute.getConstraint() instanceof MultipleChoiceBindingConstraint)
            && !((MultipleChoiceBindingConstraint) nodeAttribute.getConstraint())
                .isEmptyAllowed()
            && StringUtils.isEmpty(node.getNodeValue())) {
          // if this attrib exists prior to any updates made to real DOM node, remove it from
          // real DOM node
          if (mSelectedNode.getAttributes().getNamedItem(node.getNodeName()) != null) {
            mSelectedNode.getAttributes().removeNamedItem(node.getNodeName());
          }
        } else {
          Node attribute = node.cloneNode(true);

          // setNamedItem replaces an existing attribute of the same name; a blank value instead
          // removes the attribute, so clearing title deletes it from the real node.
          if (!StringUtils.isBlank(node.getTextContent())) {
            // add the attrib to real DOM node
            mSelectedNode.getAttributes().setNamedItem(attribute);
          } else if (mSelectedNode.getAttributes().getNamedItem(node.getNodeName()) != null) {
            // remove the cleared attrib from real DOM node
            mSelectedNode.getAttributes().removeNamedItem(node.getNodeName());
          }
        }
      }

      // Sync the anchor content if this is an anchor
      if (isAnchor()) {
        // The anchor's text is copied from the clone's first child, replacing the real first child
        // or being appended when the real anchor has none.
        if (mSelectedNode.getFirstChild() != null) {
          mSelectedNode.replaceChild(
            mNodeEditor.getNode().getFirstChild().cloneNode(true),
            mSelectedNode.getFirstChild());
        } else {
          mSelectedNode.appendChild(
            mNodeEditor.getNode().getFirstChild().cloneNode(true));
        }
      }

      // The subclass hook runs after the real node is updated and before the editor component is
      // refreshed.
      onOKAction();

      // Refresh the UI
      mXHTMLEditorComponent.refresh(1);

      AbstractNodeEditorDialog.this.setVisible(false);
      AbstractNodeEditorDialog.this.dispose();
    }
  }

  /**
   * Linear case-insensitive search over a fresh getAttributeList result; returns null when no
   * editable attribute has that name.
   */
  private NodeAttribute lookupAttributeByName(String pAttribName) {
    List<NodeAttribute> attrList = getAttributeList();
    for (NodeAttribute attribute : attrList) {
      if (pAttribName.equalsIgnoreCase(attribute.getName())) {
        return attribute;
      }
    }
    return null;
  }

  private class CancelAction extends ConfiguredAction {
    public CancelAction() {
      super("com.drasatia.studio.core.editors.xhtml.InlinePropertiesDialog.cancel", mResourceMap);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Cancel leaves the real node untouched, since every edit was made on the clone.
      onCancelAction();

      AbstractNodeEditorDialog.this.setVisible(false);
      AbstractNodeEditorDialog.this.dispose();
    }
  }
}
