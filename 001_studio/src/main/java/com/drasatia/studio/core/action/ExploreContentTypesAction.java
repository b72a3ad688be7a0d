/*
 * Shows a browser for the application's content metadata, created on first use and kept for later
 * invocations. The dialog is modeless and stacks three lists: content descriptors with their
 * summary descriptors, the properties of the selected descriptor, and details of the selected
 * property. Two selection listeners chain the lists, so choosing a row in one list replaces the
 * model of the list below it. All descriptors are read once, when the dialog is built.
 */
package com.drasatia.studio.core.action;

import com.drasatia.domain.Constraint;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ExploreContentTypesAction extends ConfiguredAction {

  /**
   * Created on the first invocation and then reused, so later invocations show the same window
   * with its previous selections, and the metadata it lists is what existed when it was first
   * built.
   */
  private ContentTypesDialog mDialog;

  public ExploreContentTypesAction() {
    super("com.drasatia.studio.core.action.ExploreContentTypesAction");
  }

  public void actionPerformed(ActionEvent pEvent) {
    // Packing and positioning relative to the main frame happen only on creation; later
    // invocations just pass the existing instance to show.
    if (mDialog == null) {
      mDialog = new ContentTypesDialog(ContentStudio.getInstance().getMainFrame());
      mDialog.pack();
      mDialog.setLocationRelativeTo(ContentStudio.getInstance().getMainFrame());
    }
    ContentStudio.getInstance().show(mDialog);
  }

  private static class ContentTypesDialog extends JDialog {

    public ContentTypesDialog(Window pOwner) {
      // Modeless, so the main frame stays usable while the browser is open.
      super(pOwner, Dialog.ModalityType.MODELESS);
      setName("com.drasatia.studio.core.action.ExploreContentTypesAction.dialog");

      // A descriptor's summary descriptor, when present, is added right after it, so it appears as
      // its own row directly below its parent.
      ArrayListListModel<ContentDescriptor> dataModel = new ArrayListListModel<>();
      for (ContentDescriptor descriptor : ContentStudio.getInstance().getMetadata()
          .getContentDescriptors()) {
        dataModel.add(descriptor);
        if (descriptor.getSummaryDescriptor() != null) {
          dataModel.add(descriptor.getSummaryDescriptor());
        }
      }
      final JList contentTypesList = new JList(dataModel);
      final JList propertiesList = new JList();
      final JList propertyList = new JList();

      contentTypesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      contentTypesList.setVisibleRowCount(10);
      contentTypesList.setCellRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
          // Passes null instead of the value, so the base renderer applies only selection colours,
          // focus and font; the text and tooltip are set below from the descriptor.
          super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
          ContentDescriptor contentDescriptor = (ContentDescriptor) value;
          setText(contentDescriptor.getLabel() + " ("
              + contentDescriptor.getContentType() + ")");
          setToolTipText(contentDescriptor.getDescription());
          return this;
        }
      });
      contentTypesList.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          // Events fired while the selection is still changing, such as during a mouse drag, are
          // skipped, so the property list is rebuilt once the selection settles.
          if (!e.getValueIsAdjusting()) {
            ContentDescriptor contentDescriptor = (ContentDescriptor) ((JList) e.getSource()).getSelectedValue();
            // A cleared selection yields an empty model, which empties the property list.
            ArrayListListModel<PropertyDescriptor> model = contentDescriptor == null
                ? new ArrayListListModel<PropertyDescriptor>()
                : new ArrayListListModel<>(contentDescriptor.getPropertyDescriptors());
            // Properties are ordered by label ignoring case, so a label "author" sorts before
            // "Body".
            Collections.sort(model, new Comparator<PropertyDescriptor>() {
              public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
              }
            });
            propertiesList.setModel(model);
          }
        }
      });

      propertiesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      propertiesList.setVisibleRowCount(15);
      // The prototype sets the cell size from this one descriptor as drawn by the renderer below,
      // rather than by measuring every row.
      propertiesList.setPrototypeCellValue(ContentDescriptorArchetypes.FIRST_PUBLISH_DATE);
      propertiesList.setCellRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
          super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
          PropertyDescriptor propertyDescriptor = (PropertyDescriptor) value;
          // For example, a property labelled "Title", named "title", of type String renders as
          // "Title (title) : String".
          setText(String.format("%s (%s) : %s", propertyDescriptor.getLabel(),
              propertyDescriptor.getName(),
              propertyDescriptor.getType().getSimpleName()));
          setToolTipText(propertyDescriptor.getDescription());
          return this;
        }
      });
      propertiesList.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          if (!e.getValueIsAdjusting()) {
            PropertyDescriptor propertyDescriptor = (PropertyDescriptor) ((JList) e.getSource()).getSelectedValue();
            // A fresh model is built on each settled change; with no property selected it stays
            // empty and clears the detail list.
            DefaultListModel<String> model = new DefaultListModel<>();
            if (propertyDescriptor != null) {
              model.addElement("Name: " + propertyDescriptor.getName());
              model.addElement("Type: " + propertyDescriptor.getType().getName());
              model.addElement("Mime-type: " + propertyDescriptor.getMimetype());
              model.addElement("Default-value: " + propertyDescriptor.getDefaultValue());
              model.addElement("Read-only: " + propertyDescriptor.isReadOnly());

              // The two selection checks are independent, and each adds its options line only when
              // its type matches.
              if (propertyDescriptor instanceof SingleSelectionPropertyDescriptor) {
                SingleSelectionPropertyDescriptor singleSelectionPropertyDescriptor = (SingleSelectionPropertyDescriptor) propertyDescriptor;
                model.addElement(String.format("Single selection: %s",
                    singleSelectionPropertyDescriptor.getOptions()));
              }
              if (propertyDescriptor instanceof MultipleSelectionPropertyDescriptor) {
                MultipleSelectionPropertyDescriptor multipleSelectionPropertyDescriptor = (MultipleSelectionPropertyDescriptor) propertyDescriptor;
                model.addElement(String.format("Mulitple selection: %s",
                    multipleSelectionPropertyDescriptor.getOptions()));
              }

              for (Constraint constraint : propertyDescriptor.getConstraints()) {
                // The short prefix style prints each constraint as its simple class name followed
                // by its fields in brackets.
                model.addElement("Constraint: " + ToStringBuilder.reflectionToString(constraint, ToStringStyle.SHORT_PREFIX_STYLE));
              }
            }
            propertyList.setModel(model);
          }
        }
      });

      // One column filling the width; rows are the content types at preferred height, a 7dlu gap,
      // the property list taking the spare height, another gap, and the details at preferred
      // height.
      JPanel root = new JPanel(new FormLayout("f:d:g", "p,7dlu,f:d:g,7dlu,p"));
      root.setBorder(Borders.DLU7_BORDER);
      root.add(SwingHelper.scroll(contentTypesList), new CellConstraints(1, 1));
      root.add(SwingHelper.scroll(propertiesList), new CellConstraints(1, 3));
      root.add(SwingHelper.scroll(propertyList), new CellConstraints(1, 5));
      setContentPane(root);
      pack();
    }

  }
}
