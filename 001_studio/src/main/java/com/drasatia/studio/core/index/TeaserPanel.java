package com.drasatia.studio.core.index;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.PropertyGroup;
import com.drasatia.domain.index.Element;
import com.drasatia.domain.index.ListTeaser;
import com.drasatia.domain.index.Teaser;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.IconManager;
import com.drasatia.studio.core.binding.BindingFactory;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ScaledIcon;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URI;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;

public class TeaserPanel extends JPanel implements UIInitSequence
{
  
  /* Icon shown next to attachment captions */
  private final Icon mAttachmentIcon =
     Application.getInstance().getContext().getResourceMap().getIcon(
        "com.drasatia.studio.core.index.TeaserPanel.listTeaser.icon.attachment");
  
  /* Icon for a List Teaser */
  private final Icon mListTeaserIcon =
     Application.getInstance().getContext().getResourceMap().getIcon(
        "com.drasatia.studio.core.index.TeaserPanel.listTeaser.icon.default");
  
  /* Icon for a Teaser whose live state is not known */
  private final Icon mStateUnknownIcon =
     Application.getInstance().getContext().getResourceMap().getIcon(
           "com.drasatia.studio.core.index.TeaserPanel.listTeaser.icon.stateUnknown");
  /* Icon for a Teaser that is live */
   private final Icon mLiveIcon = Application.getInstance().getContext().getResourceMap().getIcon(
                                                                                                                             "com.drasatia.studio.core.index.TeaserPanel.teaser.icon.live");
   
   /* Icon for a Teaser that is not live */
    private final Icon mNotLiveIcon = Application.getInstance().getContext().getResourceMap().getIcon(
                                                                                                     "com.drasatia.studio.core.index.TeaserPanel.teaser.icon.notlive");
   
   
  /** The icon manager to retrieve the images to represent summaries */
  private final IconManager mIconManager;

   /** Insets to separate the icon from the titles */
   private static final Border SUMMARY_LABEL_BORDER = BorderFactory.createEmptyBorder(2, 0, 2, 0);

   /**
    * The name space of the interface hint modules
    */
   private static final URI INTERFACE_HINTS_URI = URI.create("http://xmlns.drasatia.com/2008/interface-hints");

   private final JTree mTree;

   /** The resource recorder is used to dispose of the property editors */
   private final ResourceRecorder mParentResourceRecorder;
   private ResourceRecorder mResourceRecorder;

   /** The factory used to create the property editory */
   private final PropertyEditorFactory mPropertyEditorFactory;

   /** The callback used to retrieve display names, icons and live state of teasers */
   private final Callback mCallback;

   /** The left and right panel contain the actual teaser */
   private JPanel mLeftPanel;
   private JPanel mRightPanel;

   /** The state label contains the state of the teaser (live/not live/unknown) */
   private JLabel mTeaserStateLabel;

   /** The label on top of the summary that is being rendered */
   private JLabel mTitleLabel;

   /**
    * Flag indicating that this is actually a cell renderer. Used to report the panel
    * as not visible
    */
   private boolean mIsCellRenderer;

   /**
    * Constructor
    *
    * @param pTree the tree inside which the teaser resides
    * @param pResourceRecorder the parent resource recorder from which a new one
    *           is created. Each teaser panel group UI resources in such a way that
    *           they can be cleared when ever the teaser changes. For that purpose
    *           the {@link ResourceRecorder#createChild()} is used
    * @param pPropertyEditorFactory the factory used to create an screen
    *           representation of a teaser property
    * @param pCallback the client callback from which more details can be retrieved
    */
   public TeaserPanel( JTree pTree, ResourceRecorder pResourceRecorder,
      PropertyEditorFactory pPropertyEditorFactory, Callback pCallback )
   {
      Validate.notNull( pResourceRecorder, "Recorder may not be null" );
      Validate.notNull( pPropertyEditorFactory, "Property editor factory may not be null" );
      Validate.notNull( pCallback, "Callback may not be null" );

      // Two recorder levels: this child of the given recorder stays for the panel's lifetime, and
      // each teaser gets its own child of it (below). The per-teaser child is replaced in
      // clearTeaser.
      mParentResourceRecorder = pResourceRecorder.createChild();
      mPropertyEditorFactory = pPropertyEditorFactory;
      mTree = pTree;
      mResourceRecorder = mParentResourceRecorder.createChild();
      mCallback = pCallback;

      // mLeftPanel, mRightPanel, mTitleLabel and mTeaserStateLabel are assigned only in
      // initComponents. setTeaser and setListTeaserProperty dereference them, so that method must
      // have run before either is called.
      SwingHelper.initialize( this );
      
      ContentStudio contentStudio = ContentStudio.getInstance();
      
      mIconManager = new IconManager(contentStudio.getClient(), contentStudio.getSecondaryTaskService());
     
   }

   /**
    * Sets whether this is being used as cell renderer. A cell renderer reports itself
    * as not visible
    *
    * @param pIsCellRenderer true in case this panel is used as cell renderer
    */
   public void setIsCellRenderer( boolean pIsCellRenderer )
   {
      mIsCellRenderer = pIsCellRenderer;
   }

   /**
    * Sets the {@link ListTeaser} property that is used to retrieve the data and which is
    * displayed when ever this tree node/table cell is being rendered.
    *
    * @param pListTeaserProperty the list teaser property to display in the UI
    */
   @SuppressWarnings( "unchecked" )
   public void setListTeaserProperty( Property<Element> pListTeaserProperty )
   {
      // The property value must be a ListTeaser, or the cast throws. The wrapped teaser may be
      // null, which leaves only the unknown-state icon and the list icon.
      final ListTeaser listTeaser = (ListTeaser) pListTeaserProperty.getValue();

      clearTeaser();

      setStateIconIfNecessary( listTeaser.getTeaser() );

      mLeftPanel.add( new JLabel( mListTeaserIcon ) );

      // Properties and the position text are shown only for list teasers that have a name.
      if (listTeaser.getName() != null) {
         final CompositeBinding<Object> compositeBinding = new CompositeBinding<Object>( new Binding[0] );
         addPropertiesOnTeaserPanel( listTeaser, compositeBinding );

         // The index is zero-based and is shown one-based. For example, index 0 of total 5 is
         // passed as 1 and 5.
         final JLabel label = new JLabel(ContentStudio.getInstance().getContext().getResourceMap().getString(
                                                                                                                         "com.drasatia.studio.core.index.TeaserPanel.listTeaser.leftPanel.label.text",
                                                                                                                         new Object[]
                                                                                                                         {
                                                                                                                          listTeaser.getName(),
                                                                                                                          listTeaser.getSectionName(),
                                                                                                                          listTeaser.getIndex() + 1,
                                                                                                                          listTeaser.getTotal()
                                                                                                                         } ));
        
         label.setForeground(getForeground());
         label.setFont(label.getFont().deriveFont(Font.ITALIC));
      
         this.mRightPanel.add(label);
      }

   }
   
   /**
    * Sets the teaser property that is new. The teaser is what will actually be displayed
    * on this view
    *
    * @param pTeaser the teaser
    */
   public void setTeaser( Teaser pTeaser )
   {
      clearTeaser();

      setStateIconIfNecessary( pTeaser );

      CompositeBinding<Object> compositeBinding = new CompositeBinding<Object>( new Binding[0] );
      addPropertiesOnTeaserPanel( pTeaser, compositeBinding );
   }

   /**
    * Removes the old layout of the content and redisposes the old resources
    */
   private void clearTeaser( )
   {
      mLeftPanel.removeAll();
      mRightPanel.removeAll();
      // Disposing the current recorder releases the property editors created for the previous
      // teaser. A fresh child is then created so the next teaser's editors can be disposed as one
      // group.
      mResourceRecorder.disposeAll();
      mResourceRecorder = mParentResourceRecorder.createChild();
   }

   /**
    * Adds all the properties of the teaser to the tree. The "title" property is set to
    * bold, secondary to regular.
    *
    * @param pTeaser the teaser
    * @param pCompositeBinding the composite binding to use
    */
   private void addPropertiesOnTeaserPanel( Teaser pTeaser,
      CompositeBinding<Object> pCompositeBinding )
   {
      addPropertiesOnTeaserPanel( pTeaser, pCompositeBinding, false );
   }

   /**
    * Adds all the properties of the teaser to the tree. The "title" property is set to
    * bold, secondary to regular.
    *
    * @param pListTeaser the list teaser
    * @param pCompositeBinding the composite binding to use
    */
   private void addPropertiesOnTeaserPanel( ListTeaser pListTeaser,
      CompositeBinding<Object> pCompositeBinding )
   {
      Teaser teaser = pListTeaser.getTeaser();
      if (teaser != null) {
         // A list teaser without a wrapped teaser adds no properties. Passing true suppresses the
         // title label and disables the editors.
         addPropertiesOnTeaserPanel( teaser, pCompositeBinding, true );
      }
   }

   /**
    * Adds all the properties of the teaser to the tree. The "title" property is set to
    * bold, secondary to regular.
    *
    * @param pTeaser the teaser
    * @param pCompositeBinding the composite binding to use
    * @param pListTeaser flag indicating that this is a list teaser
    */
   private void addPropertiesOnTeaserPanel( Teaser pTeaser, CompositeBinding<Object> pCompositeBinding,
      boolean pListTeaser )
   {
      // The thumbnail is added to the right panel before the title label and the property editors,
      // so it appears first in the vertical stack.
      addThumbnail( pTeaser );

      // When a title label is shown it already carries the bold line. The first text editor is
      // made bold only for list teasers, where no title label is added.
      boolean firstTextComponent = true;

      if (!pListTeaser) {

         mTitleLabel.setText( mCallback.getDisplayName( pTeaser ) );
         mTitleLabel.setBackground( getBackground() );

         mTitleLabel.setIcon( mCallback.getSmallIcon( pTeaser ) );
         // isLive is tri-state. The null check must come before the Boolean is unboxed in the next
         // branch. Unknown state shows light gray, live shows the normal foreground and not live
         // shows red.
         if (mCallback.isLive( pTeaser ) == null) {
            mTitleLabel.setForeground( Color.LIGHT_GRAY );
         }
         else if (mCallback.isLive( pTeaser )) {
            mTitleLabel.setForeground( getForeground() );
         }
         else {
            mTitleLabel.setForeground( Color.RED );
         }
         mRightPanel.add( mTitleLabel );

         firstTextComponent = false;
      }
      
      ContentDescriptor summaryDescriptor = pTeaser.getDescriptor().getSummaryDescriptor();
      PropertyGroup defaultGroup = summaryDescriptor.getPropertyGroup("COM.DRASATIA.DEFAULT");

      for (PropertyDescriptor propertyDescriptor : defaultGroup.getPropertyDescriptors()) {
         // The mere presence of the "hidden" interface-hints module hides the property, whatever
         // the module contains.
         if (propertyDescriptor.getModule( INTERFACE_HINTS_URI, "hidden" ) != null) {
            /* Skip hidden properties */
            continue;
         }

         // Lists of content summaries are shown as thumbnails or captions rather than through a
         // property editor.
         if (ContentDescriptor.isContentSummaryList( propertyDescriptor )) {
            addContentSummaryIcons( pTeaser, propertyDescriptor );
         }
         else {
            AbstractPropertyBinding binding =
            BindingFactory.createBindingFor( summaryDescriptor,
               propertyDescriptor, pTeaser.getSummary() );
            binding.setReadOnly( true );
            pCompositeBinding.addBinding( binding );

            // Editors are registered with the current per-teaser recorder, so the next clearTeaser
            // disposes them.
            PropertyEditorUI editor = mPropertyEditorFactory.createPropertyEditor(
               binding, mResourceRecorder );

            JComponent component = editor.getRootComponent();
            // Only text components are added to the panel. Editors of any other kind are created,
            // bound and styled but never shown.
            if (component instanceof JTextComponent) {
               component.setFont( UIManager.getFont( "TextField.font" ) );
               if (firstTextComponent) {
                  component.setFont( component.getFont().deriveFont( Font.BOLD ) );
                  firstTextComponent = false;
               }
               SwingHelper.enableNonOpaqueTextComponentsWithGTK( (JTextComponent) component );
               mRightPanel.add( component );
            }
            component.setForeground( getForeground() );
            component.setBackground( getBackground() );
            // Properties of a list teaser are shown disabled, while those of a plain teaser stay
            // enabled but read-only.
            component.setEnabled( !pListTeaser );
         }
      }

      // Binding happens once, after every property binding has been added to the composite.
      pCompositeBinding.bind( pTeaser.getSummary() );
   }

   /**
    * Adds a thumbnail to the teaser in case such a thumbnail exists
    *
    * @param pTeaser the teaser
    */
   private void addThumbnail( Teaser pTeaser )
   {
      // A thumbnail is shown only when the teaser, its summary, the thumbnail link and its href
      // are all present.
      if (pTeaser == null) {
         return;
      }

      if (pTeaser.getSummary() == null) {
         return;
      }

      if (pTeaser.getSummary().getThumbnail() == null) {
         return;
      }

      if (pTeaser.getSummary().getThumbnail().getHref() == null) {
         return;
      }

       // The teaser's own thumbnail is drawn large (96 x 96) without a caption.
       final JLabel iconLabel = createSummaryLabel(pTeaser.getSummary(), mIconManager, false, true);
       mRightPanel.add(iconLabel);
      
   }

   /**
    * Adds the content summary (i.e. icon or label) to either the left or the right panel
    *
    * @param pTeaser the teaser
    * @param pPropertyDescriptor the property descriptor
    */
   @SuppressWarnings( "unchecked" )
   private void addContentSummaryIcons( Teaser pTeaser, PropertyDescriptor pPropertyDescriptor )
   {

      List<ContentSummary> summaries =
         (List<ContentSummary>) pTeaser.getSummary().getProperty( pPropertyDescriptor );
      // A null list adds nothing.
      if (summaries != null) {
         for (ContentSummary summary : summaries) {
            // Summaries with a thumbnail appear as a small 32 x 32 image in the left column. Those
            // without one appear as a captioned line in the right column.
            if (summary.getThumbnail() != null) {
               JLabel label = createSummaryLabel( summary, mIconManager, false, false );
               mLeftPanel.add( label );
            }
            else {
               JLabel label = createSummaryLabel( summary, mIconManager, true, false );
               mRightPanel.add( label );
            }
         }
      }

   }

   @Override
   public void initModels()
   {}

   @Override
   public void initCommands()
   {}

   @Override
   public void initComponents()
   {
      this.mTitleLabel = new JLabel();
      this.mTitleLabel.setFont( this.mTitleLabel.getFont().deriveFont( Font.BOLD ) );

      this.mTeaserStateLabel = new JLabel();
      // Top alignment keeps the state icon at the first line when the row grows tall.
      this.mTeaserStateLabel.setVerticalAlignment( SwingConstants.TOP );
      this.mTeaserStateLabel.setBorder( Borders.createEmptyBorder( Sizes.DLUX3, Sizes.ZERO,
         Sizes.ZERO, Sizes.ZERO ) );

      this.mLeftPanel = new JPanel( new VerticalLayout() );
      this.mRightPanel = new JPanel( new VerticalLayout() );

      // Non-opaque, so the background of this panel shows through both columns.
      this.mLeftPanel.setOpaque( false );
      this.mRightPanel.setOpaque( false );
   }

   @Override
   public void initListeners()
   {}

   @Override
   public void initLayout()
   {
      // The state icon sits on the far left. The center area holds the thumbnail column (west) and
      // the text column (center).
      setLayout( new BorderLayout( 6, 6 ) );

      add( this.mTeaserStateLabel, BorderLayout.WEST );

      final JPanel centerPanel = new JPanel( new BorderLayout( 6, 6 ) );
      centerPanel.add( this.mLeftPanel, BorderLayout.WEST );
      centerPanel.add( this.mRightPanel, BorderLayout.CENTER );
      centerPanel.setBorder( Borders.DLU2_BORDER );
      centerPanel.setOpaque( false );
      add( centerPanel, BorderLayout.CENTER );
   }

   @Override
   public void initState()
   {}

   /**
    * Returns this panel
    */
   @Override
   public JComponent getRootComponent()
   {
      return this;
   }

   @Override
   public void setBorder( Border pBorder )
   {
      // Any border set from outside, including by a tree or table, gets the DLU2 padding added
      // inside it.
      super.setBorder( new CompoundBorder( pBorder, Borders.DLU2_BORDER ) );
   }

   @Override
   public boolean isVisible()
   {
      // As a cell renderer the panel is only painted by its host and reports itself as not
      // visible.
      return !mIsCellRenderer;
   }

   @Override
   public Dimension getPreferredSize()
   {
      final Dimension size = super.getPreferredSize();
      // The preferred width is as wide as possible so the row can fill the tree; setBounds then
      // cuts it back to the visible part.
      size.width = Short.MAX_VALUE;
      return size;
   }

   @Override
   public void setBounds( int pX, int pY, int pWidth, int pHeight )
   {
      /* Crop the maximum width to the width of the visible region of the tree */
      super.setBounds( pX, pY, Math.min( mTree.getWidth() - pX, pWidth ), pHeight );
   }

   private void setStateIconIfNecessary( Teaser pTeaser )
   {
      Icon icon;

      if (pTeaser != null) {
         if (mCallback.isLive( pTeaser ) == null) {
            icon = mStateUnknownIcon;
         }
         else {
            // Same tri-state rule as the title colour. A null teaser also falls back to the
            // unknown-state icon.
            icon = mCallback.isLive( pTeaser ) ? mLiveIcon : mNotLiveIcon;
         }
      }
      else {
         icon = mStateUnknownIcon;
      }

      mTeaserStateLabel.setIcon( icon );
   }

   /**
    * The callback that is used to retrieve additional data for a teaser.
    */
   public interface Callback
   {
      /**
       * Returns whether a content (summary) is live. This information might not be known.
       *
       * In the case in which the information actually is not known, the return value is
       * <code>null</code>.
       *
       * @param pContentSummary the content summary to check
       * @return true in case the content is live, false in case it is not live and
       *         <code>null</code> in case the live flag is not known.
       */
      Boolean isLive( Teaser pContentSummary );

      /**
       * Returns the name used to display this teaser
       *
       * @param pContentSummary the content summary
       * @return the simplified name for display purposes
       */
      String getDisplayName( Teaser pContentSummary );

      /**
       * Returns the small icon for this content summary
       *
       * @param pContentSummary the content Summary
       * @return the image icon for display purposes
       */
      Icon getSmallIcon( Teaser pContentSummary );
   }

   /**
    * Creates a label containing a thumbnail and/or a caption of the given content summary.
    *
    * @param pSummary the content summary to represent
    * @param pIconManager manager for domain icons
    * @param pIncludeCaption flag indicating that a label is shown (with name) or just the
    *           thumbnail
    * @param pLarge Should we display large or small icons
    * @return the label
    */
   public JLabel createSummaryLabel(final ContentSummary pSummary,
                                     final IconManager pIconManager,
                                      final boolean pIncludeCaption, boolean pLarge) {
      final JLabel summaryLabel = new JLabel();
      if (pIncludeCaption) {
         final PropertyDescriptor titleDescriptor = pSummary.getDescriptor().getTitleProperty();
         if (titleDescriptor != null) {
            // The title property value is cast to String. A non-String value would throw here.
            summaryLabel.setText((String) pSummary.getProperty(titleDescriptor));
            // The caption is italic and 90% of the label's font size. For example, a 12 pt font
            // becomes 10.8 pt.
            summaryLabel.setFont(summaryLabel.getFont().deriveFont(Font.ITALIC,
                                                                    summaryLabel.getFont().getSize() * 0.9f));
            // When the summary also has a thumbnail, the thumbnail icon set below replaces this
            // attachment icon.
            summaryLabel.setIcon(mAttachmentIcon);
            summaryLabel.setBorder(SUMMARY_LABEL_BORDER);
         }
      }
      Link thumbnail = pSummary.getThumbnail();
      if (thumbnail != null) {
         final Icon icon = pIconManager.getIcon(thumbnail.getHref());
         if (!pLarge) {
            summaryLabel.setIcon(new ScaledIcon(icon, 32, 32));
         } else {
            summaryLabel.setIcon(new ScaledIcon(icon, 96, 96));
         }
      }
      return summaryLabel;
   } 
}
