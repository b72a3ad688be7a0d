package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.ConfigurationUtil;
import com.realobjects.edf.XMLEditorKit;
import com.realobjects.edf.action.DefaultXMLAction;

import java.awt.event.ActionEvent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.ResourceMap;

/**
 * Opens the source view for the XHTML editor.
 *
 */
class EditXHTMLAction extends DefaultXMLAction {
   private final XHTMLPropertyEditorUI mXHTMLPropertyEditorUI;

   /**
    * Creates a new instance.
    * 
    * @param pId the unique id
    * @param pActionCommand the resource base name
    * @param pEditorKit the editor kit
    * @param pResourceMap the resource map used to configure this action
    * @param pXHTMLPropertyEditorUI the XHTML ui
    */
   public EditXHTMLAction(final String pId, final String pActionCommand,
         final XMLEditorKit pEditorKit, final ResourceMap pResourceMap,
         final XHTMLPropertyEditorUI pXHTMLPropertyEditorUI) {

      super(pId, true, pEditorKit, pActionCommand, 7);

      // Checked after super, because the super call must come first. A null UI fails here with an
      // IllegalArgumentException.
      Validate.notNull(pXHTMLPropertyEditorUI,
            "XHTMLPropertyEditorUI may not be null");

      mXHTMLPropertyEditorUI = pXHTMLPropertyEditorUI;

      // Runs last, once the action is fully set up.
      ConfigurationUtil.configureAction(this, pActionCommand, pResourceMap);
   }

   /**
    * {@inheritDoc}
    */
   public void actionPerformed(final ActionEvent pE) {
      // The event itself is ignored; every trigger opens the same source view.
      mXHTMLPropertyEditorUI.openSourceView();
   }
}
