/*
 * A Swing editor for one Link-typed property held in an AbstractPropertyBinding. It shows the
 * link's icon and title in a read-only text field, with edit, browse, remove and save buttons, and
 * it accepts one dropped file. syncWithLink is the one place that refreshes the icon, text,
 * tooltip and action enablement, and it runs whenever the value, the readOnly flag or the binding
 * changes. Browsing, dropping and external-edit changes all go through setValueFromFile, which
 * builds a new Link that reuses the last known relation. Editing copies the link to a temp file,
 * opens it externally and, unless read-only, watches it so that saved changes flow back into the
 * binding; dispose deletes those temp files.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.common.util.MimeTypeUtil;
import com.drasatia.domain.Constraint;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.constraint.LinkContentTypeConstraint;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.filter.MimeTypeFileFilter;
import com.drasatia.studio.core.schedule.FileMonitor;
import com.drasatia.studio.core.tasks.SaveLinkToFileTask;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SessionFileChooser;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class LinkPropertyEditorUI implements PropertyEditorUI
{

  /**
   * Supplies the text and titles for every dialog this editor shows.
   */
  private final ResourceMap mResourceMap = Application.getInstance().getContext().getResourceMap();
  private final AbstractPropertyBinding mBinding;
  private JPanel mPanel;
  private JLabel mIconLabel;
  private JTextField mNameField;
  private Action mBrowseAction;
  private Action mRemoveAction;
  private Action mEditAction;
  private Action mSaveAction;
  /**
   * The most recent non-null link seen by syncWithLink. It is not cleared when the value becomes
   * null, so after Remove a newly chosen file still inherits the old relation.
   */
  private Link mLastKnownValue;

  public LinkPropertyEditorUI(AbstractPropertyBinding pBinding)
  {
    Validate.notNull(pBinding, "Binding may no be null");
    // Uses equals on the declared type, so a property typed as a subclass of Link is rejected as
    // well as a null binding.
    Validate.isTrue(Link.class.equals(pBinding.getPropertyDescriptor().getType()), "Property must be of type Link: " + pBinding.getPropertyDescriptor());

    mBinding = pBinding;

    SwingHelper.initialize(this);
  }

  public void initModels()
  {
  }

  public void initCommands()
  {
    mBrowseAction = new BrowseAction();
    mRemoveAction = new RemoveAction();
    mEditAction = new EditAction();
    mSaveAction = new SaveAction();

  }

  public void initComponents()
  {
    mPanel = new JPanel();
    mIconLabel = new JLabel();
    mNameField = ComponentFactory.getInstance().createTextField("");

    mNameField.setEditable(false);
  }

  public void initListeners()
  {
    // All three listeners only call syncWithLink, so the display and enablement follow value,
    // readOnly and binding-state changes alike.
    mBinding.addPropertyChangeListener("value", new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent pEvent)
      {
        syncWithLink();
      }
    });

    mBinding.addPropertyChangeListener("readOnly", new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent pEvent)
      {
        syncWithLink();
      }
    });

    mBinding.addBindingListener(new BindingListener<Object>() {

      public void bindingUpdated(BindingEvent<Object> pEvent)
      {
        syncWithLink();
      }
    });

    mIconLabel.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent pEvent)
      {
        // A double-click on the icon edits only when the edit action is enabled, meaning bound
        // with a non-null link. The null event is fine because EditAction never reads it.
        if (mEditAction.isEnabled() && SwingHelper.isLeftDoubleClick(pEvent))
        {
          mEditAction.actionPerformed(null);
        }
      }
    });

    // One handler instance serves both the panel and the name field, so a drop on either one sets
    // the value.
    DropHandler dropHandler = new DropHandler();
    mPanel.setTransferHandler(dropHandler);
    mNameField.setTransferHandler(dropHandler);
  }

  public void initLayout()
  {
    mIconLabel.setBorder(Borders.createEmptyBorder("0,0,0,3dlu"));

    ButtonBarBuilder builder = new ButtonBarBuilder(mPanel);

    builder.appendColumn("p");
    builder.add(mIconLabel);

    builder.nextColumn();
    builder.appendGlueColumn();
    builder.add(mNameField);
    builder.nextColumn();
    // The descriptor's read-only flag decides once, at layout time, whether any buttons exist; the
    // binding's readOnly flag later only toggles their enablement.
    if (!getPropertyDescriptor().isReadOnly())
    {
      builder.addRelatedGap();
      builder.addFixedNarrow(createButton(mEditAction));
      builder.addRelatedGap();
      builder.addFixedNarrow(createButton(mBrowseAction));
      builder.addRelatedGap();
      builder.addFixedNarrow(createButton(mRemoveAction));
      builder.addRelatedGap();
      builder.addFixedNarrow(createButton(mSaveAction));
    }
  }

  public void initState()
  {

    syncWithLink();
  }

  public PropertyDescriptor getPropertyDescriptor()
  {
    return mBinding.getPropertyDescriptor();
  }

  public AbstractPropertyBinding getBinding()
  {
    return mBinding;
  }

  public void dispose()
  {
    // The cast holds because initCommands assigns an EditAction, so initCommands must have run
    // before dispose.
    EditAction editAction = (EditAction) mEditAction;
    editAction.cleanupTempFiles();
  }

  public JComponent getRootComponent()
  {
    return mPanel;
  }

  private JComponent createButton(Action pAction)
  {
    JButton button = new JButton(pAction);
    button.setContentAreaFilled(false);
    button.setBorder(Borders.EMPTY_BORDER);
    return button;
  }

  private void syncWithLink()
  {
    // Any state other than UNBOUND counts as bound.
    boolean bound = mBinding.getState() != BindingState.UNBOUND;
    Link link = (Link) mBinding.getValue();
    String text = "";
    String toolTip = null;
    Icon icon = null;
    if (link != null)
    {
      text = link.getTitle();
      // The tooltip lists every field of the link through reflection, in multi-line form.
      toolTip = ToStringBuilder.reflectionToString(link, ToStringStyle.MULTI_LINE_STYLE);
      icon = getIconForLink(link);
      mLastKnownValue = link;

    }
    mIconLabel.setIcon(icon);
    mIconLabel.setToolTipText(toolTip);
    mNameField.setText(text);
    // Browse needs only a bound, writable binding and Remove also needs a link, while Edit and
    // Save stay enabled on read-only bindings because they only read the link.
    mBrowseAction.setEnabled(bound && !mBinding.isReadOnly());
    mRemoveAction.setEnabled(bound && link != null && !mBinding.isReadOnly());
    mEditAction.setEnabled(bound && link != null);
    mSaveAction.setEnabled(bound && link != null);
  }

  private void setValueFromFile(File pFile)
  {
    setValueFromFile(pFile, false);
  }

  private void setValueFromFile(File pFile, boolean pKeepOldFileName)
  {
    String contentType = MimeTypeUtil.guessMimeType(pFile);
    // The content type is guessed from the file. Keep-name mode serves the file monitor: editing
    // "report.pdf" watches a temp file "<uuid>.pdf", and a change produces a Link to the temp
    // file's URI whose title stays "report.pdf".
    mBinding.setValue(new Link(pFile.toURI(), (mLastKnownValue != null ? mLastKnownValue.getRelation() : null), contentType, (pKeepOldFileName && mLastKnownValue != null ?mLastKnownValue.getTitle() :pFile.getName())));
  }

  private String createRandomFileNameWithExtension(Link pLink)
  {
    // The extension comes from the title first, then the MIME type, otherwise the literal "null".
    // For example, title "photo.jpg" gives "<uuid>.jpg", and a title with no extension gives
    // "<uuid>." because getExtension returns an empty string.
    if (pLink.getTitle() != null)
    {
      return UUID.randomUUID().toString() + "." + FilenameUtils.getExtension(pLink.getTitle());
    }
    else if (pLink.getMimeType() != null)
    {
      return UUID.randomUUID().toString() + "." + MimeTypeUtil.getExtension(pLink.getMimeType());
    }
    else
    {
      return UUID.randomUUID().toString() + ".null";
    }
  }

  private Icon getIconForLink(Link pLink)
  {
    // The icon is looked up in this order: a readable local file, then the title's extension, then
    // an extension derived from the MIME type; the method returns null when none applies.
    if (pLink.getHref() != null)
    {
      if (pLink.isLocalFile())
      {
        File file = new File(pLink.getHref());
        if (file.exists() && file.canRead())
        {
          return SwingHelper.getIconForFile(file, false);
        }
      }
    }
    String fileName = pLink.getTitle();
    if (fileName != null && !fileName.isEmpty())
    {
      return SwingHelper.getIconForExtension(FilenameUtils.getExtension(fileName), false);
    }
    String mimeType = pLink.getMimeType();
    if (mimeType != null && !mimeType.isEmpty())
    {
      // Unlike the title branch above, this branch passes the extension with a leading dot.
      return SwingHelper.getIconForExtension("." + MimeTypeUtil.getExtension(mimeType), false);
    }

    return null;
  }

  private class BrowseAction extends ConfiguredAction {

    private JFileChooser mFileChooser;

    public BrowseAction()
    {
      super("com.drasatia.studio.core.editors.LinkPropertyEditorUI.browse");
    }

    public void actionPerformed(ActionEvent pEvent)
    {
      // TODO: check if this link is remote?

      if (mFileChooser == null)
      {
        mFileChooser = new SessionFileChooser("ContentStudio.OpenFiles");
        mFileChooser.setFileSelectionMode(SessionFileChooser.FILES_ONLY);
        mFileChooser.setMultiSelectionEnabled(false);
      }

      // The filter is reset on every open, so a property without a content-type constraint shows
      // all files; if several such constraints exist, the last one wins.
      mFileChooser.setFileFilter(null);

      for (Constraint constraint : getBinding().getPropertyDescriptor().getConstraints())
      {
        if (constraint instanceof LinkContentTypeConstraint)
        {
          mFileChooser.setFileFilter(new MimeTypeFileFilter(((LinkContentTypeConstraint) constraint).getAllowedContentTypes()));
        }
      }

      int result = mFileChooser.showOpenDialog(mPanel.getRootPane());

      if (result == JFileChooser.APPROVE_OPTION)
      {
        File targetFile = mFileChooser.getSelectedFile();
        // On a bad choice the message names the first failing reason in this order: missing,
        // unreadable, otherwise generic (for example, a directory). The value is then left
        // unchanged.
        if (!targetFile.canRead() || !targetFile.exists() || !targetFile.isFile())
        {
          String message;
          if (!targetFile.exists())
          {
            message = mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.badFile.notFound",
                                             targetFile.getName());
          }
          else if (!targetFile.canRead())
          {
            message = mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.badFile.cantRead",
                                             targetFile.getName());
          }
          else
          {
            message = mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.badFile.unknown",
                                             targetFile.getName());
          }

          JOptionPane.showMessageDialog(mPanel.getRootPane(),
                                        message,
                                        mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.badFile.title"),
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
        setValueFromFile(targetFile);
      }
    }
  }

  private class RemoveAction extends ConfiguredAction {

    public RemoveAction()
    {
      super("com.drasatia.studio.core.editors.LinkPropertyEditorUI.remove");
    }

    public void actionPerformed(ActionEvent pEvent)
    {
      getBinding().setValue(null);
    }
  }

  private class EditAction extends ConfiguredAction {

    private final List<File> mTempFiles;

    public EditAction()
    {
      super("com.drasatia.studio.core.editors.LinkPropertyEditorUI.edit");
      mTempFiles = new ArrayList<File>();
    }

    public void actionPerformed(ActionEvent pEvent)
    {
      // Check if this is a composite or not
      final Link link = (Link) getBinding().getValue();
      // MIME types with this prefix open inside the studio's content editor container by href and
      // title; every other link is copied to a temp file and opened externally.
      if (link.getMimeType() != null && link.getMimeType().startsWith("application/vnd.drasatia"))
      {
        ContentStudio.getInstance().getContentEditorContainer().open(link.getHref(), link.getTitle());
      }
      else
      {
        // Lets copy it
        File targetFile = new File(System.getProperty("java.io.tmpdir"), createRandomFileNameWithExtension(link));
        // The file is both marked for deletion at exit and recorded in mTempFiles, so dispose can
        // remove it sooner.
        targetFile.deleteOnExit();
        // Disabling blocks a second edit while the copy runs; finished calls syncWithLink, which
        // re-enables the action according to the current state.
        setEnabled(false);
        mTempFiles.add(targetFile);

        SaveLinkToFileTask task = new SaveLinkToFileTask("com.drasatia.studio.core.editors.LinkPropertyEditorUI.edit.failed", link, targetFile, mPanel.getRootPane()) {

          protected File doInBackground() throws Exception
          {
            // The superclass copies the link into the target file on the background thread, and
            // the external editor is launched from that same thread.
            File tempFile = super.doInBackground();
            SwingHelper.openFileInExternalEditor(tempFile);
            return tempFile;
          }

          protected void succeeded(File pResult)
          {
            super.succeeded(pResult);
            // Watching starts only if the binding is writable at the moment of success. Every
            // later change replaces the bound value with a link to the temp file.
            if (!mBinding.isReadOnly())
            {
              FileMonitor.getInstance().addFileChangeListener(pResult, new FileMonitor.FileChangeListener() {

                public void fileDeleted(File pFile) throws Exception
                {
                }

                public void fileChanged(File pFile) throws Exception
                {
                  // TODO: Need to make sure that file name are not changed.
                  setValueFromFile(pFile, true);
                  // TODO: add a final "notifier" which checks if it could
                  // remove the monitored file
                }
              });
            }
          }

          @Override
          protected void failed(Throwable pCause)
          {
            // A missing source is reported as the task message naming the href, instead of through
            // the default failure handling.
            if (pCause instanceof FileNotFoundException)
            {
              setMessage(getResourceMap().getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.edit.unavailable", link.getHref()
                  .toString()));
            }
            else
            {
              super.failed(pCause);
            }
          }

          @Override
          protected void finished()
          {
            // finished runs after both success and failure, so enablement is always restored here.
            syncWithLink();
          }
        };
        task.execute();
      }
    }

    public void cleanupTempFiles()
    {
      if (mTempFiles != null)
      {
        for (File tempFile : mTempFiles)
        {
          // The return value of delete is ignored, so a file that cannot be deleted now is left
          // for deleteOnExit.
          tempFile.delete();
        }
      }
    }

  }

  private class SaveAction extends ConfiguredAction {

    private JFileChooser mFileChooser;

    public SaveAction()
    {
      super("com.drasatia.studio.core.editors.LinkPropertyEditorUI.save");
    }

    public void actionPerformed(ActionEvent pEvent)
    {
      final Link link = (Link) getBinding().getValue();

      if (mFileChooser == null)
      {
        mFileChooser = new SessionFileChooser("ContentStudio.SaveFile");
        mFileChooser.setFileSelectionMode(SessionFileChooser.FILES_ONLY);
        mFileChooser.setMultiSelectionEnabled(false);
      }

      if (link.getTitle() != null)
      {
        // Pre-fills the dialog with the link's title as the suggested file name.
        mFileChooser.setSelectedFile(new File(link.getTitle()));
      }

      int result = mFileChooser.showSaveDialog(mPanel.getRootPane());

      if (result == JFileChooser.APPROVE_OPTION)
      {
        File targetFile = mFileChooser.getSelectedFile();

        if (targetFile.exists())
        {
          // Ask before overwriting
          int overwrite = JOptionPane.showConfirmDialog(mPanel.getRootPane(), mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.overWrite.message", targetFile.getName()), mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.overWrite.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
          // Declining the overwrite re-runs this action and reopens the dialog; this repeats until
          // the user confirms, picks another file or cancels.
          if (overwrite != JOptionPane.OK_OPTION)
          {
            this.actionPerformed(pEvent);
            // Retry, new save file dialog
            return;
          }
        }
        // The copy runs as a task on the chosen file, and the bound value is never changed by
        // saving.
        SaveLinkToFileTask task = new SaveLinkToFileTask("com.drasatia.studio.core.editors.LinkPropertyEditorUI.save.failed", link, targetFile, mPanel.getRootPane()) {
          @Override
          protected void failed(Throwable pCause)
          {
            if (pCause instanceof FileNotFoundException)
            {
              setMessage(getResourceMap().getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.save.unavailable", link.getHref()
                  .toString()));
            }
            else
            {
              super.failed(pCause);
            }
          }

        };
        task.execute();
      }
    }
  }

  private class DropHandler extends TransferHandler
  {
    @Override
    public boolean canImport(TransferSupport pSupport)
    {
      // Only drops are accepted
      if (!pSupport.isDrop())
      {
        return false;
      }

      // Suppresses drawing of a drop location.
      pSupport.setShowDropLocation(false);

      // An unbound editor rejects drops. The readOnly flag is not checked here.
      if (mBinding.getState() == BindingState.UNBOUND)
      {
        return false;
      }

      // Verify formats
      if (!pSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
        return false;
      }

      return true;
    }

    @Override
    public boolean importData(TransferSupport pSupport)
    {
      if (!canImport(pSupport))
      {
        return false;
      }

      // Extract transferable
      Transferable t = pSupport.getTransferable();

      try
      {
        List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
        // Exactly one file is required; zero or several files show a warning and the drop is
        // refused.
        if (files.size() != 1)
        {
          JOptionPane.showMessageDialog(getRootComponent(), mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.drop.multiple"), null, JOptionPane.WARNING_MESSAGE);
          return false;
        }

        File file = (File) files.get(0);
        // isFile is false for directories and for paths that no longer exist, and both are refused
        // with a warning.
        if (!file.isFile())
        {
          JOptionPane.showMessageDialog(getRootComponent(), mResourceMap.getString("com.drasatia.studio.core.editors.LinkPropertyEditorUI.drop.notfile"), null, JOptionPane.WARNING_MESSAGE);
          return false;
        }

        setValueFromFile(file);
        return true;
      }
      catch (UnsupportedFlavorException e)
      {
        // A transfer that cannot deliver the file list is refused silently, with no dialog.
        return false;
      }
      catch (IOException e)
      {
        return false;
      }

    }
  }
}
