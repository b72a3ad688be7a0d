package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.binding.XHTMLPropertyBinding;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.Validate;

/**
 * The UI part of the property editor, which generates the code necessary to tie
 * the XHTML property binding to the actual UI part. This includes generating
 * the markup for the property editor itself, including its rich-text and source
 * editor.
 */
public class XHTMLPropertyEditorUI extends JPanel
    implements PropertyEditorUI {

  private final PropertyEditorFactory mPropertyEditorFactory;
  private final XHTMLPropertyBinding mBinding;
  private final ResourceRecorder mResourceRecorder;

  private XHTMLSourceEditorUI mXHTMLSourceEditorUI;
  private XHTMLEditorUI mXHTMLEditorUI;
  private JComponent mCurrentTextComponent;

  /**
   * Creates a new rich-text property editor.
   *
   * @param pBinding          the binding tieing the rich-text property editor to
   *                          the property it will edit (may not be null).
   * @param pResourceRecorder the property editor recorder used for resources
   *                          that are references from within this rich-text
   *                          property, such as content links and images (may
   *                          not be null).
   * @param pPropertyEditorFactory the instance responsible for creating new property
   * editors, e.g. when switching between the rich-text editor and its source
   * editor (may not be null).
   */
  public XHTMLPropertyEditorUI(final XHTMLPropertyBinding pBinding,
                              final ResourceRecorder pResourceRecorder,
                              final PropertyEditorFactory pPropertyEditorFactory) {
    Validate.notNull(pBinding, "Binding may not be null");
    Validate.notNull(pResourceRecorder,
                     "Property editor recorder may not be null");
    Validate.notNull(pPropertyEditorFactory,
                     "Property editor factory may not be null");

    mPropertyEditorFactory = pPropertyEditorFactory;

    mBinding = pBinding;
    mResourceRecorder = pResourceRecorder;

    SwingHelper.initialize(this);
  }

  /**
   * Gets the XHTML editor UI part.
   *
   * @return see above.
   */
  public XHTMLEditorUI getXHTMLEditorUI() {

    return mXHTMLEditorUI;
  }

  /**
   * Gets the source XHTML UI part.
   *
   * @return see above.
   */
  public XHTMLSourceEditorUI getXHTMLSourceEditorUI() {

    return mXHTMLSourceEditorUI;
  }

  // -------------------------------------------------------------------------
  // implementations of PropertyEditorUI

  @Override
  public PropertyDescriptor getPropertyDescriptor() {

    return mBinding.getPropertyDescriptor();
  }

  @Override
  public AbstractPropertyBinding getBinding() {

    return mBinding;
  }

  @Override
  public void dispose() {
    // Both parts are created in initComponents, so dispose must not be called before it has run.
    mXHTMLSourceEditorUI.dispose();
    mXHTMLEditorUI.dispose();
    mResourceRecorder.disposeAll();
  }

  // -------------------------------------------------------------------------
  // implementation of PropertyEditUI interface

  public void initModels() {
  }

  public void initCommands() {
  }

  /**
   * This must run before initLayout and before either view is opened. The rich-text root starts
   * out as the current text component.
   */
  public void initComponents() {
    mXHTMLSourceEditorUI = new XHTMLSourceEditorUI(this, mBinding);
    mXHTMLEditorUI = new XHTMLEditorUI(this,
                                       mBinding,
                                       mResourceRecorder,
                                       mPropertyEditorFactory);
    mCurrentTextComponent = mXHTMLEditorUI.getRootComponent();
  }

  public void initListeners() {
  }

  public void initLayout() {
    setLayout(new BorderLayout());

    mXHTMLSourceEditorUI.setVisible(false);

    // Both parts stay in the panel and only their visibility is switched; this starts with the
    // source part hidden.
    add(mXHTMLEditorUI.getRootComponent(), BorderLayout.NORTH);
    add(mXHTMLSourceEditorUI.getRootComponent(), BorderLayout.SOUTH);

    setVisible(true);
  }

  public void initState() {
  }

  @Override
  public JComponent getRootComponent() {

    return this;
  }

  public JComponent getCurrentTextComponent() {

    return mCurrentTextComponent;
  }

  /*
   * Opens and activates the XTHML source editor.
   */
  void openSourceView() {
    mXHTMLEditorUI.setVisible(false);
    mXHTMLSourceEditorUI.setVisible(true);
    // The background is copied from the previous component before the reference is replaced, so
    // switching views keeps the colour.
    mXHTMLSourceEditorUI.getSourceTextArea()
        .setBackground(mCurrentTextComponent.getBackground());
    mCurrentTextComponent = mXHTMLSourceEditorUI.getSourceTextArea();
  }

  /*
   * Opens and activates the XHTML rich-text editor.
   */
  void openRichTextView() {
    mXHTMLSourceEditorUI.setVisible(false);
    mXHTMLEditorUI.setVisible(true);
    // Focus is requested only when returning to the rich-text view.
    mXHTMLEditorUI.requestFocusInWindow();
    mXHTMLEditorUI.getRootComponent()
        .setBackground(mCurrentTextComponent.getBackground());
    mCurrentTextComponent = mXHTMLEditorUI.getRootComponent();
  }

  @Override
  public void setBackground(final Color pBackground) {
    super.setBackground(pBackground);
    // Swing may call this from the JPanel constructor before the child editors exist, so each is
    // checked for null.
    if (mXHTMLEditorUI != null) {
      mXHTMLEditorUI.setBackground(pBackground);
    }
    if (mXHTMLSourceEditorUI != null) {
      mXHTMLSourceEditorUI.setBackground(pBackground);
    }
  }

}
