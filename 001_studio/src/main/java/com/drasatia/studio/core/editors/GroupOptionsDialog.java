/*
 * Shows a modal dialog that edits the group options of an element property through a
 * GroupOptionsEditorUI, with OK and Cancel buttons below a scaled headline. The init methods
 * depend on one another: initCommands and initComponents create the actions and buttons that
 * initListeners and initLayout then wire up and place. OK writes the editor's MapPropertyBinding
 * and closes the dialog, while Cancel, Escape or closing the window closes it without writing.
 * Once the dialog is gone, callers read isCanceled to tell which path was taken.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.Property;
import com.drasatia.domain.index.Element;
import com.drasatia.studio.core.binding.MapPropertyBinding;
import com.drasatia.studio.core.index.GroupOptionsEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

public class GroupOptionsDialog extends JDialog implements UIInitSequence {

  private static final float HEAD_LINE_FIELD_FONT_SIZE_FACTOR = 1.5f;

  private final Property<? extends Element> mPropertyElement;
  private final ResourceRecorder mResourceRecorder;
  private final PropertyEditorFactory mPropertyEditorFactory;
  private GroupOptionsEditorUI mGroupOptionsEditorUI;
  private JButton mOKButton;
  private JButton mCancelButton;
  /**
   * Starts false and is set on every way the dialog closes: true by CancelAction, false by
   * OKAction.
   */
  private boolean mCanceled;
  private Action mOKAction;
  private Action mCancelAction;

  public GroupOptionsDialog(JFrame pOwner,
                            Property<? extends Element> pPropertyElement,
                            ResourceRecorder pResourceRecorder,
                            PropertyEditorFactory pPropertyEditorFactory) {
    // The true argument makes the dialog modal, so showing it blocks the caller until one of the
    // actions disposes it.
    super(pOwner, true);
    mPropertyElement = pPropertyElement;
    mResourceRecorder = pResourceRecorder;
    mPropertyEditorFactory = pPropertyEditorFactory;
    
    SwingHelper.initialize(this);
  }

  public void initModels() {
    // No-op
  }

  public void initCommands() {
    mOKAction = new OKAction();
    mCancelAction = new CancelAction();
  }

  public void initComponents() {
    mGroupOptionsEditorUI = new GroupOptionsEditorUI(mPropertyElement, mResourceRecorder, mPropertyEditorFactory);
    mOKButton = new JButton(getString("okButton"));
    mCancelButton = new JButton(getString("cancelButton"));
  }

  public void initListeners() {
    mOKButton.addActionListener(mOKAction);
    mCancelButton.addActionListener(mCancelAction);
    // Makes Enter trigger OK through the root pane's default button.
    getRootPane().setDefaultButton(mOKButton);
    // Escape runs the cancel action anywhere within the focused window.
    getRootPane().registerKeyboardAction(mCancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent pEvent) {
        // Closing the window by its frame is treated exactly like Cancel, so mCanceled is true and
        // the binding is not written.
        mCancelAction.actionPerformed(null);
      }
    });
  }

  public void initLayout() {
    setTitle(getString("title"));

    setLayout(new BorderLayout());
    add(mGroupOptionsEditorUI.getRootComponent(), BorderLayout.CENTER);

    CellConstraints cellConstraints = new CellConstraints();
    // One column holds, in rows 1, 3, 5 and 7, the headline, the scrolled editor (the only row
    // that grows), a separator and the button bar, with 5dlu gaps in between.
    PanelBuilder groupOptionPanelBuilder = new PanelBuilder(new FormLayout("f:min:g", "p, 5dlu, f:d:g, 5dlu, p, 5dlu, p"));
    groupOptionPanelBuilder.add(createHeadLineComponent(), cellConstraints.xy(1, 1));
    groupOptionPanelBuilder.add(SwingHelper.scroll(mGroupOptionsEditorUI.getRootComponent()), cellConstraints.xy(1, 3));
    groupOptionPanelBuilder.addSeparator("", cellConstraints.xy(1, 5));
    // The leading growing column pushes both buttons to the right, and each button is at least
    // 50dlu wide.
    PanelBuilder buttonPanelBuilder = new PanelBuilder(new FormLayout("f:d:g, max(50dlu;pref), 2dlu, max(50dlu;pref)", "pref:n"));
    buttonPanelBuilder.add(mOKButton, cellConstraints.xy(2, 1));
    buttonPanelBuilder.add(mCancelButton, cellConstraints.xy(4, 1));
    groupOptionPanelBuilder.add(buttonPanelBuilder.getPanel(), cellConstraints.xy(1, 7));
    JPanel groupOptionPanel = groupOptionPanelBuilder.getPanel();
    groupOptionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // Putting this panel at CENTER replaces whatever was placed there before, so this panel is the
    // content that shows.
    add(groupOptionPanel, BorderLayout.CENTER);
    pack();
    Dimension dimension = getSize();
    // Clamps the packed height to the owner's height. For example, a packed height of 900 under a
    // 700-high owner becomes 700, while the width is kept.
    dimension.height = Math.min(dimension.height, getOwner().getHeight());
    setSize(dimension);
    setLocationRelativeTo(getOwner());
    // Runs last so that it reaches every text field already placed under the root pane.
    fixTextFieldEscapeKeyEvent(getRootComponent());
  }

  // Passes Escape (when nothing is selected) and Enter from text fields on to their parents
  private void fixTextFieldEscapeKeyEvent(JComponent pRoot) {
    SwingHelper.visitChildren(pRoot, new SwingHelper.ComponentVisitor() {
      public void visit(final Component pComponent) {
        if (pComponent instanceof JTextField) {
          pComponent.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent pEvent) {
              if (pEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (StringUtils.isEmpty(((JTextField) pComponent).getSelectedText())
                  && pComponent.getParent() != null) {
                  // Re-dispatches Escape to the parent only when the field has no selected text.
                  pComponent.getParent().dispatchEvent(pEvent);
                }
              } else if (pEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                if (pComponent.getParent() != null) {
                  // Enter is always forwarded to the parent when there is one.
                  pComponent.getParent().dispatchEvent(pEvent);
                }
              }
            }
          });
        }
      }
    }, false);
  }

  private JTextArea createHeadLineComponent() {
    // Fills the resource "label" with the element descriptor's label as its argument.
    String headLineString = getString("label", mPropertyElement.getValue().getDescriptor().getLabel());
    JTextArea titleTextArea = new JTextArea();
    titleTextArea.setWrapStyleWord(true);
    titleTextArea.setLineWrap(true);
    titleTextArea.setEditable(false);
    Font textAreaFont = UIManager.getFont("TextArea.font");
    // Scales the look-and-feel text area font by 1.5, so a 12pt font becomes 18pt.
    Font scaledFont = textAreaFont.deriveFont(textAreaFont.getSize2D() * HEAD_LINE_FIELD_FONT_SIZE_FACTOR);
    titleTextArea.setFont(scaledFont);
    titleTextArea.setText(headLineString);
    // Asks for a minimum width of 400 and borrows the dialog's current minimum height.
    titleTextArea.setMinimumSize(new Dimension((int) 400, (int) getMinimumSize().getHeight()));
    SwingHelper.fixComponentOrientation(titleTextArea);
    return titleTextArea;
  }

  public MapPropertyBinding getGroupOptionsBinding() {
    return mGroupOptionsEditorUI.getGroupOptionsBinding();
  }

  public void initState() {
    // No-op
  }

  public JComponent getRootComponent() {
    return getRootPane();
  }
  
  private String getString(String pName) {
  	// Resource keys are prefixed with the fully qualified class name, for example
  	// "com.drasatia.studio.core.editors.GroupOptionsDialog.title".
  	return Application.getInstance().getContext().getResourceMap().
  			getString(GroupOptionsDialog.class.getName() + "." + pName);
  }
  
  private String getString(String pName, String... pArgs) {
  	return Application.getInstance().getContext().getResourceMap().
  			getString(GroupOptionsDialog.class.getName() + "." + pName, pArgs);
  }

  ////////////////////////////////////////////////////////////////////////////
  // Button actions
  ////////////////////////////////////////////////////////////////////////////

	public boolean isCanceled() {
    // Meaningful only after the dialog has closed, since each action sets the flag just before it
    // disposes the dialog.
    return mCanceled;
  }

  private class CancelAction extends AbstractAction {
    public void actionPerformed(ActionEvent pEvent) {
      mCanceled = true;
      dispose();
    }
  }

  private class OKAction extends AbstractAction {
    public void actionPerformed(ActionEvent pEvent) {
      mCanceled = false;
      // Writes the edited options back through the binding before the dialog is disposed.
      getGroupOptionsBinding().write();
      dispose();
    }
  }
}
