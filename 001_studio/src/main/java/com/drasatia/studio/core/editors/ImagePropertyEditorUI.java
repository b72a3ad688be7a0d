/*
 * Builds the Swing editor for one image property of a content item. It shows a zoomable image with
 * a crop overlay and a floating pan thumbnail, a zoom slider, and a foldable panel with rotate,
 * crop and external-edit buttons plus sharpness, brightness and contrast sliders. A right-click
 * context menu offers to replace the image. User changes are recorded as
 * ImageEdit.UndoableImageEdit objects through the default component undo manager. Changes to the
 * binding's "displayImage", "readOnly", "busy" and "large" properties flow back into the view. The
 * init methods depend on one another: initComponents uses the combo model from initModels and the
 * crop action from initCommands, and initListeners and initLayout wire components created in
 * initComponents.
 */
package com.drasatia.studio.core.editors;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.binding.ImagePropertyBinding;
import com.drasatia.studio.core.editors.external.OpenExternalEditorAction;
import com.drasatia.studio.core.image.CenteredLayeredPane;
import com.drasatia.studio.core.image.CropComponent;
import com.drasatia.studio.core.image.ImageEdit;
import com.drasatia.studio.core.tasks.GetContentTask;
import com.drasatia.studio.core.tasks.ReplaceImageBinaryDataTask;
import com.drasatia.studio.editors.PropertyEditorUI;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfiguredAction;
import com.drasatia.swing.FoldingPanel;
import com.drasatia.swing.ImageScrollListener;
import com.drasatia.swing.PanningComponent;
import com.drasatia.swing.SessionFileChooser;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.ZoomComponent;
import com.drasatia.swing.application.DefaultUndoManager;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.twelvemonkeys.image.BufferedImageIcon;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * Editor UI for image properties in Content Studio.
 */
public class ImagePropertyEditorUI implements PropertyEditorUI
{
  /**
   * Feature keys in the publication's features that start with this prefix define crop ratios. The
   * aspect name is whatever follows the prefix and one separator character, so
   * "studio.crop.banner" yields the name "banner".
   */
  private static final String STUDIO_CROP_FEATURE_PREFIX = "studio.crop";
  /**
   * The class name plus a dot, for example
   * "com.drasatia.studio.core.editors.ImagePropertyEditorUI.", so resource keys read as
   * "<class>.zoomIn", "<class>.cropMasks.free" and so on.
   */
  private static final String RESOURCE_PREFIX = ImagePropertyEditorUI.class.getName() + ".";
  /**
   * Dark backdrop shared by the image display panel and the button bar beneath it.
   */
  public static final Color BACKGROUND = new Color(27, 36, 42);
  /**
   * The edit label shows this icon while the folding panel is folded, and EXPANDED_ICON while it
   * is open; see updateEditLabelIcon.
   */
  private static final Icon COLLAPSED_ICON;
  private static final Icon EXPANDED_ICON;
  
  static {
	  // Both icons are read from the application's resource map once, when this class is loaded.
	  COLLAPSED_ICON = Application.getInstance().getContext().getResourceMap().getIcon(RESOURCE_PREFIX + "editLabel.collapsedIcon");
      EXPANDED_ICON = Application.getInstance().getContext().getResourceMap().getIcon(RESOURCE_PREFIX + "editLabel.expandedIcon");
  }
    
  /**
   * Cached in the constructor. It supplies the resource map for every label, string and icon, and
   * is passed to the external editor action.
   */
  private final ApplicationContext mApplicationContext;
  /**
   * The image property binding for this editor.
   */
  private final ImagePropertyBinding mBinding;
  /**
   * Holds the left, center and right control panels. It becomes the content of mFoldingPanel in
   * initComponents, but receives its layout only later in initLayout.
   */
  private JPanel mEditingControlsPanel;
  /**
   * Panel displaying the image and controlling cropping etc. (in the top).
   */
  private JPanel mImageDisplayPanel;
  /**
   * Renders the current display image. Its BoundedRangeModel is also the model of mSlider, so the
   * slider and the zoom shortcut keys change the zoom directly.
   */
  private ZoomComponent mZoomComponent;
  private JSlider mSlider;
  /**
   * Thumbnail inside the panning component. Its icon is replaced asynchronously by syncFromBinding
   * with a copy scaled to at most 120 pixels on the longer side.
   */
  private JLabel mDisplay;
  /**
   * Taken from the binding once. Rotation, crop mask and the three filter parameters are all
   * changed through undoable edits against this object.
   */
  private final ImageEdit mImageEdit;
  /**
   * Index 0 holds a plain string meaning "no cropping"; every later entry is an Aspect. Several
   * listeners and syncCropActions test for index 0.
   */
  private JComboBox mCropRatioComboBox;
  private ArrayListComboBoxModel<Object> mCropRatioComboBoxModel;
  private JPanel mImageSizePanel;
  private JTextComponent mImageSizeTextLabel;
  private JTextComponent mImageAspectField;
  private CropComponent mCropComponent;
  /**
   * The crop mask in effect when crop mode was entered. CropAction and CropCancelAction restore it
   * so the mask applied to the image is untouched until the crop is confirmed or dropped.
   */
  private ImageEdit.CropMask mCropBeforeEnteringCropMask;
  private CropAction mCropAction;
  private CropCancelAction mCropCancelAction;
  private Rotate90CCWAction mRotateCCWAction;
  private Rotate90Action mRotateAction;
  private JSlider mSharpnessSlider;
  private JSlider mBrightnessSlider;
  private JSlider mContrastSlider;
  private OpenExternalEditorAction mExternalEditorAction;
  /**
   * Shows a warning icon next to the size text while the binding reports a large image; it is
   * empty otherwise.
   */
  protected JLabel mImageSizeIconLabel;
  private JPanel mPanel;
  private JLabel mEditLabel;
  private JPanel mButtonPanel;
  /**
   * Folds mEditingControlsPanel upward. The edit label toggles it, and it starts folded (see
   * initState).
   */
  private FoldingPanel mFoldingPanel;
  
  /**
   * Constructor.
   * 
   * @param pBinding binding for this editor.
   */
  public ImagePropertyEditorUI(final ImagePropertyBinding pBinding)
  {
    // Validate throws an IllegalArgumentException with this message when the binding is null.
    Validate.notNull(pBinding, "Binding may not be null");
    mBinding = pBinding;
    // The final field must be set here, before any init method creates components that share it.
    mImageEdit = pBinding.getImageEdit();
    mApplicationContext = Application.getInstance().getContext();
    SwingHelper.initialize(this);
  }
  
  /**
   * @return the application resources map.
   */
  protected final ResourceMap getResourceMap()
  {
    return mApplicationContext.getResourceMap();
  }
  
  /**
   * @return the property descriptor that describes this property editor.
   */
  public PropertyDescriptor getPropertyDescriptor()
  {
    return mBinding.getPropertyDescriptor();
  }
  
  /**
   * @return this editor's root component.
   */
  public JComponent getRootComponent()
  {
    return mPanel;
  }
  
  /**
   * Initializes the models.
   */
  public void initModels()
  {
    // A new model is built on every call. Entry 0 is the default string, and entry 1 is the "free"
    // Aspect with width and height 0, whose getAspect returns 0.
    mCropRatioComboBoxModel = new ArrayListComboBoxModel<>();
    final ResourceMap resourceMap = getResourceMap();
    mCropRatioComboBoxModel.add(resourceMap.getString(RESOURCE_PREFIX + "cropMasks.default"));
    mCropRatioComboBoxModel.add(new Aspect(resourceMap.getString(RESOURCE_PREFIX + "cropMasks.free"), 0, 0));
    // The binding context is cast to Content, so this editor expects to be bound to a content
    // item.
    final Content content = (Content) mBinding.getContext();
    final com.drasatia.domain.ContentDescriptor descriptor = content.getDescriptor();
    // When the content has a publication, its crop ratios are loaded in the background and the
    // defaults are used only if it defines none. Otherwise the defaults are added at once.
    if (descriptor.hasProperty(ContentDescriptorArchetypes.PUBLICATION)) {
      final Link publication = (Link) content.getProperty(ContentDescriptorArchetypes.PUBLICATION);
      new GetContentTask<Aspect>(publication.getHref(), resourceMap.getString(RESOURCE_PREFIX + "cropMasks.loadingTitle")) {
        // Stays true until process has received at least one aspect. finished then adds the
        // default ratios only when the publication declares no crop features.
        private boolean mAddDefaults = true;
        
        protected Content doInBackground() throws Exception
        {
          final Content content = super.doInBackground();
          // The publication's features are a Properties object. Iteration follows hash order, so
          // publication ratios reach the combo box in no fixed order.
          final Properties features = (Properties) content.getProperty(ContentDescriptorArchetypes.FEATURES);
          for (final Map.Entry<Object, Object> feature : features.entrySet()) {
            final String featureName = feature.getKey().toString();
            if (featureName.startsWith(STUDIO_CROP_FEATURE_PREFIX)) {
              // Strips the prefix and the character right after it. For example,
              // "studio.crop.banner" becomes "banner".
              final String aspectName = featureName.substring(STUDIO_CROP_FEATURE_PREFIX.length() + 1);
              // The value must be "width:height". For example, "16:9" publishes an Aspect 16 by 9.
              // A value that does not split into exactly two parts throws, which ends the scan of
              // the remaining features. A part that is not a number throws from
              // Double.parseDouble.
              final String[] ratios = feature.getValue().toString().split(":");
              if (ratios.length == 2) {
                // Published aspects arrive in batches at process below, rather than being added to
                // the model from the background thread.
                publish(new Aspect(aspectName, Double.parseDouble(ratios[0]), Double.parseDouble(ratios[1])));
              }
              else {
                throw new RuntimeException("failed to parse aspect ratio");
              }
            }
          }
          return content;
        }
        
        protected void process(final List<Aspect> pValues)
        {
          // process appends each batch to the combo model and clears mAddDefaults. Even a single
          // publication ratio suppresses all four default ratios.
          super.process(pValues);
          mCropRatioComboBoxModel.addAll(pValues);
          mAddDefaults = false;
        }
        
        @Override
        protected void finished()
        {
          // Runs after the background work ends. If nothing was published, the defaults are added
          // at this point.
          super.finished();
          if (mAddDefaults) {
            addDefaultCropRatios();
          }
        }
      }.execute();
    }
    else {
      addDefaultCropRatios();
    }
  }
  
  /**
   * Appends portrait 2:3, landscape 3:2, wide 16:9 and square 1:1, after the free entry, with
   * names from the resource map.
   */
  private void addDefaultCropRatios()
  {
    mCropRatioComboBoxModel.add(new Aspect(getResourceMap().getString(RESOURCE_PREFIX + "cropMasks.portrait"), 2, 3));
    mCropRatioComboBoxModel.add(new Aspect(getResourceMap().getString(RESOURCE_PREFIX + "cropMasks.landscape"), 3, 2));
    mCropRatioComboBoxModel.add(new Aspect(getResourceMap().getString(RESOURCE_PREFIX + "cropMasks.wide"), 16, 9));
    mCropRatioComboBoxModel.add(new Aspect(getResourceMap().getString(RESOURCE_PREFIX + "cropMasks.square"), 1, 1));
  }

  /**
   * Initializes the commands (<code>javax.swing.Action</code>s).
   */
  public void initCommands()
  {
    // Must run before initComponents: the CropComponent constructor there receives mCropAction,
    // and the panel key bindings use both crop actions.
    mCropAction = new CropAction();
    mCropCancelAction = new CropCancelAction();
    // Gets this editor and the application context; dispose later stops its file poller.
    mExternalEditorAction = new OpenExternalEditorAction(this, mApplicationContext);
  }

  /**
   * Initializes the components.
   */
  public void initComponents()
  {
    final ComponentFactory componentFactory = ComponentFactory.getInstance();

    mPanel = new JPanel();
    
    mApplicationContext.getResourceMap().injectComponents(mPanel);
    
    // Selecting index 0 here fires no crop logic, because the item listeners are only added in
    // initListeners.
    mCropRatioComboBox = new JComboBox(mCropRatioComboBoxModel);
    mCropRatioComboBox.setSelectedIndex(0);
    mCropRatioComboBox.setMaximumRowCount(20);
    
    // Has to come after the combo box exists, because each ImageAction constructor registers an
    // item listener on mCropRatioComboBox.
    initEditingControlPanelActions();
    
    mEditingControlsPanel = new JPanel();
    
    // image size
    mImageSizePanel = new JPanel(new FormLayout("l:p, l:p", "c:p"));
    // The size panel has two left-aligned columns: the warning icon and the selectable size text.
    final CellConstraints cellConstraints = new CellConstraints();
    mImageSizeIconLabel = new JLabel();
    mImageSizePanel.add(mImageSizeIconLabel, cellConstraints.xy(1, 1));
    mImageSizeTextLabel = componentFactory.createSelectableLabel("", false);
    mImageSizePanel.add(mImageSizeTextLabel, cellConstraints.xy(2, 1));
    
    mImageAspectField = componentFactory.createSelectableLabel("", false);
    
    final JViewport viewport = new JViewport();
    viewport.setBackground(Color.GRAY);
    
    mDisplay = new JLabel();
    mDisplay.setHorizontalAlignment(SwingConstants.CENTER);
    // The thumbnail navigator for the viewport; it is later wrapped by FloatingPanComponent so it
    // floats over the image.
    final PanningComponent panningComponent = new PanningComponent(viewport, mDisplay);
    
    mZoomComponent = new ZoomComponent();
    final JLayeredPane pane = new CenteredLayeredPane();
    // The crop overlay shares the zoom component, so it can track the displayed image's scale. It
    // also gets its own undo manager, taken from the zoom component.
    mCropComponent = new CropComponent(mZoomComponent, mImageEdit, mCropAction, 
      DefaultUndoManager.getDefaultComponentUndoManager(mZoomComponent));
    // The space-key handler is registered as a global AWT key listener only while the mouse is
    // over the crop overlay. It is removed on exit, so space presses elsewhere are not seen by it.
    mCropComponent.addMouseListener(new MouseAdapter() {
      private final CropComponent.SpaceDownHandler mSpaceDownHandler = new CropComponent.SpaceDownHandler(mCropComponent);
      
      public void mouseEntered(final MouseEvent pEvent)
      {
        Toolkit.getDefaultToolkit().addAWTEventListener(mSpaceDownHandler, AWTEvent.KEY_EVENT_MASK);
      }
      
      public void mouseExited(final MouseEvent pEvent)
      {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mSpaceDownHandler);
      }
    });
    // the Integer arguments are layers, not indices
    pane.add(mZoomComponent, Integer.valueOf(0));
    // Layer 1 paints above layer 0, so the crop rectangle is drawn over the image.
    pane.add(mCropComponent, Integer.valueOf(1));
    viewport.setView(pane);
    // A second layered pane puts the viewport at the bottom and the floating pan thumbnail over
    // it.
    final JLayeredPane layered = new CenteredLayeredPane();
    layered.add(viewport, Integer.valueOf(0));
    layered.add(new FloatingPanComponent(panningComponent, viewport), Integer.valueOf(1));
    // The two growing outer columns and rows center the layered pane in cell (2,2).
    mImageDisplayPanel = new JPanel(new FormLayout("0:g, d, 0:g", "0:g, d, 0:g")) {
      public void paint(final Graphics pGraphics)
      {
        super.paint(pGraphics);
        // While the binding is busy, a 75 percent opaque white hourglass is drawn. The four points
        // (x1,y1), (x2,y2), (x1,y2), (x2,y1) form two triangles meeting at the center of a 160 by
        // 160 square. The previous composite is restored so later painting is unaffected.
        if (mBinding.isBusy()) {
          final Graphics2D g = (Graphics2D) pGraphics;
          final Composite oldComposite = g.getComposite();
          g.setComposite(AlphaComposite.SrcOver.derive(0.75f));
          g.setColor(Color.WHITE);
          final int x1 = getWidth() / 2 - 80;
          final int x2 = getWidth() / 2 + 80;
          final int y1 = getHeight() / 2 - 80;
          final int y2 = getHeight() / 2 + 80;
          g.fillPolygon(new int[] {x1, x2, x1, x2}, new int[] {y1, y2, y2, y1}, 4);
          g.setComposite(oldComposite);
        }
      }
      
      /**
       * Derives the preferred height from the image bounds, limited to half the window height
       * and at least 200 pixels.
       */
      public Dimension getPreferredSize()
      {
        // With no window yet, the usable screen height stands in for the window height. Example:
        // window 1000 high and image 1200x800 gives min(1200, 500) = 500 plus insets; a 150x100
        // image gives max(200, 150) = 200. A width of 0 leaves the width to the layout.
        final Window window = SwingUtilities.getWindowAncestor(this);
        final int windowHeight = window != null 
          ? window.getHeight()
          : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height; 
        final Insets insets = getInsets();
        final BufferedImage image = mBinding.getUnfilteredImage();
        final Rectangle2D rect = image != null ? mImageEdit.getBounds2D(image) : null;
        // Using the longer side keeps the panel height the same when a 90 degree rotation swaps
        // width and height. With no image, half the window height is used.
        final int imageHeight = rect != null ? (int) Math.max(rect.getHeight(), rect.getWidth()) : windowHeight/2;
        return new Dimension(
          0,
          Math.max(200, Math.min(imageHeight, windowHeight/2)) + insets.top + insets.bottom);
      }
    };
    
    mImageDisplayPanel.setName("com.drasatia.swing.ZoomComponent.imageContainer");
    // tells Quaqua to use no visual margin for this panel
    mImageDisplayPanel.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
    mImageDisplayPanel.setOpaque(true);
    mImageDisplayPanel.setBorder(Borders.DLU7_BORDER);
    mImageDisplayPanel.setBackground(BACKGROUND);
    mImageDisplayPanel.add(layered, new CellConstraints(2, 2));
    
    
    // The slider and the zoom component share one model. Values within 3 of a multiple of 25 snap
    // to it (see SnapToMajorSlider).
    mSlider = new SnapToMajorSlider(mZoomComponent.getModel());
    final ConfiguredAction zoomIn = new ConfiguredAction(RESOURCE_PREFIX + "zoomIn") {
      public void actionPerformed(final ActionEvent pEvent)
      {
        final BoundedRangeModel model = mZoomComponent.getModel();
        final int tick = mSlider.getMinorTickSpacing(); 
        // Rounds down to a minor tick, then adds one tick. With tick 5, a value of 37 becomes 35 +
        // 5 = 40, and 40 becomes 45.
        final int newValue = model.getValue() - (model.getValue() % tick) + tick;
        model.setValue(newValue);
      }
    };
    final ConfiguredAction zoomOut = new ConfiguredAction(RESOURCE_PREFIX + "zoomOut") {
      public void actionPerformed(final ActionEvent pEvent)
      {
        final BoundedRangeModel model = mZoomComponent.getModel();
        final int tick = mSlider.getMinorTickSpacing();
        // Rounds up to a minor tick, then subtracts one. The outer modulo makes the rounding add 0
        // for values already on a tick. With tick 5, 37 becomes 37 + 3 - 5 = 35, and 40 becomes 40
        // + 0 - 5 = 35.
        final int newValue = model.getValue() + (tick - (model.getValue() % tick)) % tick - tick;
        model.setValue(newValue);
      }
    };
    // Shortcut plus the keypad + and - keys work anywhere in the focused window, not only when the
    // slider has focus.
    SwingHelper.bindAction(zoomIn, mSlider, SwingHelper.getShortcutKeyStroke(KeyEvent.VK_ADD), JComponent.WHEN_IN_FOCUSED_WINDOW);
    SwingHelper.bindAction(zoomOut, mSlider, SwingHelper.getShortcutKeyStroke(KeyEvent.VK_SUBTRACT), JComponent.WHEN_IN_FOCUSED_WINDOW);
    mSlider.setPaintLabels(true);
    mSlider.setPaintTicks(true);
    // The major spacing of 25 is also the grid SnapToMajorSlider snaps to. The minor spacing of 5
    // is the step of the zoom shortcuts.
    mSlider.setMajorTickSpacing(25);
    mSlider.setMinorTickSpacing(5);
    // JSlider.setLabelTable takes a Dictionary, hence the Hashtable. The label texts come from
    // resource injection, matched by the names createLabel gives them.
    final Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
    labels.put(0, createLabel("minLabel"));
    labels.put(50, createLabel("50Label"));
    labels.put(100, createLabel("actualLabel"));
    labels.put(150, createLabel("400Label"));
    labels.put(200, createLabel("maxLabel"));
    for (final JLabel label : labels.values()) {
      getResourceMap().injectComponent(label);
    }
    mSlider.setLabelTable(labels);
    
    mEditLabel = createLabel("editLabel");
    mButtonPanel = new JPanel();
    // getEditingControlsPanel returns the panel created above; its children and layout are added
    // later in initLayout.
    mFoldingPanel = new FoldingPanel(getEditingControlsPanel(), FoldingPanel.Direction.Up);

    // slider listeners
    
    mSharpnessSlider = createSlider(-2, 2, "sharpness", new ParameterConverter() {
      public ImageEdit.Parameter toParameter(final float pValue)
      {
        return new ImageEdit.Sharpness(pValue);
      }
      
      public float toValue(final ImageEdit.Parameter pParameter)
      {
        return ((ImageEdit.Sharpness) pParameter).getAmount();
      }
    });
    // The slider spans -100 to 100 on a 0.5 to 1.5 scale, with 1.0 at the slider's middle.
    mBrightnessSlider = createSlider(0.5f, 1.5f, "brightness", new ParameterConverter() {
      public ImageEdit.Parameter toParameter(final float pValue)
      {
        return new ImageEdit.Brightness(pValue);
      }
      
      public float toValue(final ImageEdit.Parameter pParameter)
      {
        return ((ImageEdit.Brightness) pParameter).getAmount();
      }
    });
    mContrastSlider = createSlider(0.5f, 1.5f, "contrast", new ParameterConverter() {
      public ImageEdit.Parameter toParameter(final float pValue)
      {
        return new ImageEdit.Contrast(pValue);
      }
      
      public float toValue(final ImageEdit.Parameter pParameter)
      {
        return ((ImageEdit.Contrast) pParameter).getAmount();
      }
    });
  }

  /**
   * Initializes the listeners.
   */
  public void initListeners()
  {
    // A new display image updates the zoom view, the size and aspect texts and the thumbnail, then
    // recomputes which controls are enabled.
    mBinding.addPropertyChangeListener("displayImage", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pEvent)
      {
        syncFromBinding();
        syncEditorEnabledState();
      }
    });
    mBinding.addPropertyChangeListener("readOnly", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pEvent)
      {
        syncEditorEnabledState();
      }
    });
    
    // The same listener receives both button and drag events on the zoom component.
    final ImageScrollListener scrollListener = new ImageScrollListener();
    mZoomComponent.addMouseListener(scrollListener);
    mZoomComponent.addMouseMotionListener(scrollListener);
    
    mSlider.addMouseListener(new MouseAdapter() {
      public void mouseReleased(final MouseEvent e)
      {
        // The repaint is deferred with invokeLater so it runs after the slider has finished
        // handling the release itself.
        final JSlider slider = (JSlider) e.getSource();
        
        // refresh the whole slider UI after the user has released it
        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            slider.updateUI();
          }
        });
      }
    });    
    
    // Registered on both the display panel and the zoom component. A click on the zoom component
    // is delivered to it, not to the panel behind it, so the menu has to be reachable from either.
    MouseHandlerOnImageDisplayPanel mouseHandler = new MouseHandlerOnImageDisplayPanel(mBinding, mPanel);
    mImageDisplayPanel.addMouseListener(mouseHandler);
    mZoomComponent.addMouseListener(mouseHandler);

    // Repainting shows or hides the busy hourglass drawn in the display panel's paint method.
    mBinding.addPropertyChangeListener("busy", new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent pEvent)
      {
        mImageDisplayPanel.repaint();
      }
    });
    
    mBinding.addPropertyChangeListener("large", new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent pEvent)
      {
        syncEditorEnabledState();
        // The tooltip text is formatted with width, height and the size threshold. The regex
        // "&(?!&)" removes every ampersand not followed by another one: "A && B" becomes "A & B",
        // and "&Large" becomes "Large".
        final boolean tooLargeImage = (Boolean) pEvent.getNewValue();
        if (tooLargeImage) { 
          mImageSizeIconLabel.setIcon(getResourceMap().getIcon(RESOURCE_PREFIX + "imageSizeWarningIcon"));
          mImageSizeIconLabel.setBorder(Borders.createEmptyBorder(Sizes.ZERO, Sizes.ZERO, Sizes.ZERO, Sizes.DLUX1));
          mImageSizeTextLabel.setForeground(Color.RED);
          mImageSizeTextLabel.setToolTipText(SwingHelper.limitToolTipText(getResourceMap().getString(
            RESOURCE_PREFIX + "imageSizeWarningToolTip", 
            mBinding.getWidth(), mBinding.getHeight(), ImagePropertyBinding.SIZE_THRESHOLD)
              .replaceAll("&(?!&)", ""), 640));
        }
        else {
          mImageSizeIconLabel.setIcon(null);
          mImageSizeTextLabel.setForeground(UIManager.getColor("Label.foreground"));
          mImageSizeTextLabel.setToolTipText(null);
        }
      }
    });
    
    mCropRatioComboBox.addItemListener(new ItemListener() {
      // JComboBox reports one DESELECTED and one SELECTED event per change. Comparing by identity
      // with the last value makes the second event, and re-selecting the same entry, do nothing.
      private Object mPreviousValue;

      @Override
      public void itemStateChanged(final ItemEvent pEvent)
      {
        final Object selectedValue = mCropRatioComboBox.getSelectedItem();
        if (mPreviousValue == selectedValue) {
          return;
        }
        
        if (selectedValue instanceof Aspect) {
          final Aspect aspect = (Aspect) selectedValue;
          // On entering crop mode, the current mask is saved and the image's mask is cleared, so
          // the whole image shows. The overlay gets the saved mask converted by turnCropMask with
          // false; CropAction converts back with true.
          if (!mCropComponent.isActive()) {
            mCropBeforeEnteringCropMask = mImageEdit.getCropMask();
            mImageEdit.setCropMask(ImageEdit.CropMask.NULL);
            mCropComponent.setCropMask(mImageEdit.turnCropMask(mCropBeforeEnteringCropMask, false));
            mCropComponent.setActive(true);
          }
          // Clearing the mask may leave the binding busy. The aspect is then applied by a one-shot
          // listener, which removes itself when "busy" turns false, so getImageAspect sees the
          // image in its current state.
          if (mBinding.isBusy()) {
            mBinding.addPropertyChangeListener("busy", new PropertyChangeListener() {
              public void propertyChange(final PropertyChangeEvent pEvent)
              {
                if (Boolean.FALSE.equals(pEvent.getNewValue())) {
                  mBinding.removePropertyChangeListener(this);
                  // The free entry passes an aspect of 0. getImageAspect swaps width and height
                  // when the image is turned 90 or 270 degrees.
                  mCropComponent.setCropMaskAspect(aspect.getAspect(), getImageAspect());
                  mCropComponent.requestFocusInWindow();
                }
              }
            });
          }
          else {
            mCropComponent.setCropMaskAspect(aspect.getAspect(), getImageAspect());
            mCropComponent.requestFocusInWindow();
          }
        }
        else {
          // Choosing the default string entry only switches the overlay off. Restoring the mask is
          // done by CropAction and CropCancelAction before they select index 0.
          mCropComponent.setActive(false);
        }
        
        mPreviousValue = selectedValue;
      }
    });
    
    mCropRatioComboBox.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent pEvent)
      {
        // A separate listener keeps the crop and cancel buttons tied to the current selection.
        syncCropActions();
      }
    });

    // Enter confirms and Escape cancels a crop while focus is on the panel or any component inside
    // it.
    SwingHelper.bindAction(mCropAction, mPanel, 
      KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    SwingHelper.bindAction(mCropCancelAction, mPanel,
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    
    mEditLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent pEvent)
      {
        // Only a left single click toggles; the "folded" listener below then swaps the label icon.
        if (SwingHelper.isLeftSingleClick(pEvent)) {
          mFoldingPanel.setFolded(!mFoldingPanel.isFolded());
        }
      }
    });
    
    mFoldingPanel.addPropertyChangeListener("folded", new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent pEvent)
      {
        updateEditLabelIcon();
      }
    });
  }
  
  private double getImageAspect()
  {
    // The rotation is taken modulo 360 and made positive, so -90 gives 90 and -270 gives 270. A
    // 1200x800 image turned 90 degrees gives 800/1200, about 0.667. At 0 or 180 degrees it gives
    // 1.5.
    final double rotation = Math.abs(mImageEdit.getRotation().getDegrees() % 360);
    final double imageAspect;
    if (rotation == 90 || rotation == 270) {
      imageAspect = (double) mBinding.getUnfilteredImage().getHeight() / mBinding.getUnfilteredImage().getWidth();
    }
    else {
      imageAspect = (double) mBinding.getUnfilteredImage().getWidth() / mBinding.getUnfilteredImage().getHeight();
    }
    return imageAspect;
  }
    
  /**
   * Initializes the layout.
   */
  public void initLayout()
  {
    final CellConstraints cellConstraints = new CellConstraints();
    final JPanel leftPanel = new JPanel();
    final JPanel centerPanel = new JPanel();
    final JPanel rightPanel = new JPanel();

    mEditingControlsPanel.setOpaque(false);
    leftPanel.setOpaque(false);
    centerPanel.setOpaque(false);
    rightPanel.setOpaque(false);

    // Four equal-width content columns (group 2, 4, 6, 8) and three equal-height rows. Each rotate
    // button spans three columns, the external-editor button spans all seven, and the combo box
    // takes the same span as the left rotate button.
    final FormLayout leftPanelLayout = new FormLayout(
      "2dlu, f:d, 2dlu, f:d, 2dlu, f:d, 2dlu, f:d, 2dlu", 
      "2dlu, f:d, 2dlu, f:d, 2dlu, f:d, 2dlu");
    leftPanelLayout.setColumnGroups(new int[][] {{2, 4, 6, 8}});
    leftPanelLayout.setRowGroups(new int[][] {{2, 4, 6}});
    leftPanel.setLayout(leftPanelLayout);
    leftPanel.add(new JButton(mRotateCCWAction), cellConstraints.xyw(2, 2, 3, "f, f"));
    leftPanel.add(new JButton(mRotateAction), cellConstraints.xyw(6, 2, 3, "f, f"));
    leftPanel.add(new JButton(mExternalEditorAction), cellConstraints.xyw(2, 4, 7, "f, f"));
    leftPanel.add(mCropRatioComboBox, cellConstraints.xyw(2, 6, 3, "f, f"));
    leftPanel.add(new JButton(mCropAction), cellConstraints.xy(6, 6, "f, f")); 
    leftPanel.add(new JButton(mCropCancelAction), cellConstraints.xy(8, 6, "f, f"));

    final FormLayout centerPanelLayout = new FormLayout(
      "2dlu, c:d, 2dlu",
      "2dlu, d, 2dlu, d, 2dlu, d, 2dlu, d, 2dlu");
    centerPanel.setLayout(centerPanelLayout);
    centerPanel.add(createLabel("size.label"), cellConstraints.xy(2, 2));
    centerPanel.add(mImageSizePanel, cellConstraints.xy(2, 4));
    centerPanel.add(createLabel("aspect.label"), cellConstraints.xy(2, 6));
    centerPanel.add(mImageAspectField, cellConstraints.xy(2, 8));

    // Labels are right-aligned, and the sliders fill the growing column. The three rows are
    // grouped so they share one height.
    final FormLayout rightPanelLayout = new FormLayout(
      "2dlu, r:d, 2dlu, f:d:g, 2dlu",
      "2dlu, c:d:g, 2dlu, c:d:g, 2dlu, c:d:g, 2dlu");
    rightPanelLayout.setRowGroups(new int[][] {{2, 4, 6}});
    rightPanel.setLayout(rightPanelLayout);
    rightPanel.add(createLabel("sharpness.label"), cellConstraints.xy(2, 2));
    rightPanel.add(mSharpnessSlider, cellConstraints.xy(4, 2));
    rightPanel.add(createLabel("brightness.label"), cellConstraints.xy(2, 4));
    rightPanel.add(mBrightnessSlider, cellConstraints.xy(4, 4));
    rightPanel.add(createLabel("contrast.label"), cellConstraints.xy(2, 6));
    rightPanel.add(mContrastSlider, cellConstraints.xy(4, 6));

    final FormLayout editingControlsPanelLayout = new FormLayout(
      "f:d, c:d:g, f:d", 
      "f:d");
    // Grouping the outer columns gives them equal width, which keeps the center size and aspect
    // panel centered.
    editingControlsPanelLayout.setColumnGroups(new int[][] {{1, 3}});
    mEditingControlsPanel.setLayout(editingControlsPanelLayout);
    mEditingControlsPanel.add(leftPanel, cellConstraints.xy(1, 1));
    mEditingControlsPanel.add(centerPanel, cellConstraints.xy(2, 1));
    mEditingControlsPanel.add(rightPanel, cellConstraints.xy(3, 1));
    
    mEditLabel.setForeground(Color.WHITE);
    mButtonPanel.setOpaque(true);
    mButtonPanel.setBackground(BACKGROUND);
    mButtonPanel.setBorder(Borders.DLU4_BORDER);
    mButtonPanel.setLayout(new BorderLayout());
    mButtonPanel.add(mEditLabel, BorderLayout.WEST);
    mButtonPanel.add(mSlider, BorderLayout.EAST);
    
    // Stacked top to bottom: the image display, a bar with the edit label and the zoom slider, and
    // the foldable controls.
    mPanel.setLayout(new VerticalLayout());
    mPanel.add(mImageDisplayPanel);
    mPanel.add(mButtonPanel);
    mPanel.add(mFoldingPanel);
  }
  
  /**
   * Initializes the state.
   */
  public void initState()
  {
    // The crop buttons start disabled because index 0 is selected. The controls stay disabled
    // until the panel is showing and the binding is bound and writable.
    syncCropActions();
    syncEditorEnabledState();
    mFoldingPanel.setFolded(true, false);
    // Resources are injected again now that the named labels from initLayout are inside the panel.
    getResourceMap().injectComponents(mPanel);
    updateEditLabelIcon();
  }

  /**
   * {@inheritDoc}
   */
  public ImagePropertyBinding getBinding()
  {
    return mBinding;
  }

  /**
   * {@inheritDoc}
   */
  public void dispose()
  {
    mExternalEditorAction.stopFilePoller();
  }

  private void updateEditLabelIcon()
  {
    mEditLabel.setIcon(mFoldingPanel.isFolded() ? COLLAPSED_ICON : EXPANDED_ICON);
  }

  private void initEditingControlPanelActions()
  {
    mRotateCCWAction = new Rotate90CCWAction();
    mRotateAction = new Rotate90Action();
  }

  /**
   * Covers only the rotate actions and the three filter sliders; the crop combo box and external
   * editor are set in syncEditorEnabledState.
   */
  private void enableEditingControlPanelActions(final boolean pEnabled)
  {
    mRotateCCWAction.setEnabled(pEnabled);
    mRotateAction.setEnabled(pEnabled);
    mSharpnessSlider.setEnabled(pEnabled);
    mBrightnessSlider.setEnabled(pEnabled);
    mContrastSlider.setEnabled(pEnabled);
  }
  
  public void syncEditorEnabledState()
  {
    // Nothing is editable until the root panel is showing on screen, the binding is bound and the
    // property is writable. A large image also disables cropping, rotation and the filters, but
    // leaves the external editor usable.
    final boolean editable = getRootComponent().isShowing() && mBinding.getState() != BindingState.UNBOUND && ! mBinding.isReadOnly();
    // The combo box's enabled state is set before syncCropActions, because that method reads it.
    mCropRatioComboBox.setEnabled(editable && ! mBinding.isLarge());
    syncCropActions();
    mExternalEditorAction.setEnabled(editable);
    enableEditingControlPanelActions(editable && ! mBinding.isLarge());
  }
  
  private void syncCropActions()
  {
    // Cropping can be confirmed or cancelled only while the combo box is enabled and a ratio, not
    // the default entry, is selected.
    final boolean enabled = mCropRatioComboBox.isEnabled() && mCropRatioComboBox.getSelectedIndex() != 0;
    mCropAction.setEnabled(enabled);
    mCropCancelAction.setEnabled(enabled);
  }
  
  private JLabel createLabel(final String pId)
  {
    final JLabel label = new JLabel();
    // The resource map injects texts and icons into components by name, so the id becomes part of
    // a resource key such as "<class>.size.label".
    label.setName("com.drasatia.studio.core.editors.ImagePropertyEditorUI." + pId);
    return label;
  }
  
  private Aspect findMatchingAspect(final long pWidth, final long pHeight)
  {
    // The first Aspect within ASPECT_THRESHOLD becomes the candidate, and a later one replaces it
    // only if strictly closer, so ties keep the earlier entry. The free entry always scores
    // exactly the threshold. Example: 1920x1080 is about 1.778, 16:9 scores 0 and wins. For
    // 1000x700, 3:2 scores about 0.071, so free stays.
    Aspect bestAspect = null;
    for (final Object o : mCropRatioComboBoxModel) {
      if (o instanceof Aspect) {
        final Aspect aspect = (Aspect) o;
        if (bestAspect == null) {
          if (aspect.matches(pWidth, pHeight) <= Aspect.ASPECT_THRESHOLD) {
            bestAspect = aspect;
          }
        }
        else {
          if (aspect.matches(pWidth, pHeight) < bestAspect.matches(pWidth, pHeight)) {
            bestAspect = aspect;
          }
        }
      }
    }
    return bestAspect;
  }
  
  private void syncFromBinding()
  {
    // A null display image clears the zoom view and shows the "null" texts.
    final BufferedImage result = mBinding.getDisplayImage();
    mZoomComponent.setImage(result);
    if (result != null) {
      mImageSizeTextLabel.setText(getResourceMap().getString(RESOURCE_PREFIX + 
          (mBinding.isLarge() ? "imageSizeWarning" : "imageSize"),
          mBinding.getWidth(), mBinding.getHeight()));
      
      final Aspect aspect = findMatchingAspect(mBinding.getWidth(), mBinding.getHeight());
      if (aspect == null) {
        mImageAspectField.setText(getResourceMap().getString(RESOURCE_PREFIX + "imageAspectUnknown"));
      }
      else {
        // A width of 0 marks the free ratio, so only its name is shown, without numbers.
        if (aspect.getWidth() == 0) {
          mImageAspectField.setText(getResourceMap().getString(RESOURCE_PREFIX + "imageAspectFree", aspect.getName()));
        }
        else {
          // Ratios are shown truncated to int, so 16 by 9 appears as "16" and "9".
          mImageAspectField.setText(getResourceMap().getString(RESOURCE_PREFIX + "imageAspect", aspect.getName(), (int) aspect.getWidth(), (int) aspect.getHeight()));
        }
      }
    }
    else {
      mImageSizeTextLabel.setText(getResourceMap().getString(RESOURCE_PREFIX + "imageSizeNull"));
      mImageAspectField.setText(getResourceMap().getString(RESOURCE_PREFIX + "imageAspectNull"));
    }
    new StudioTask<Icon, Void>(RESOURCE_PREFIX + "ScaleImage", true) {
      protected Icon doInBackground() throws Exception
      {
        if (result == null) {
          return null;
        }
        // Fits the thumbnail into 120x120 while keeping the proportions. For 300x200 (aspect 1.5),
        // h = round(120 / 1.5) = 80. For 200x300, w = round(120 * 0.667) = 80. A square stays
        // 120x120.
        final double imageAspect = (double) result.getWidth() / result.getHeight();
        int w = 120;
        int h = 120;
        if (imageAspect > 1) {
          h = (int) Math.round(w / imageAspect);
        }
        else {
          w = (int) Math.round(h * imageAspect);
        }
        return new BufferedImageIcon(result, w, h);
      }
      
      protected void succeeded(final Icon pIcon)
      {
        // Runs after the background scaling succeeds. A null result clears the thumbnail icon.
        mDisplay.setIcon(pIcon);
        super.succeeded(pIcon);
      }
    }.execute();
  }

  protected JPanel getEditingControlsPanel()
  {
    return mEditingControlsPanel;
  }

  public OpenExternalEditorAction getOpenExternalEditorAction()
  {
    return mExternalEditorAction;
  }
  
  private JSlider createSlider(final float pMin, final float pMax, final String pPropertyName, final ParameterConverter pConverter)
  {
    // Shared by both listeners below. It stops a slider update caused by an edit from producing a
    // new edit, and an edit caused by the slider from moving the slider again.
    final AtomicBoolean ignoreEvents = new AtomicBoolean(false);
    final JSlider slider = new JSlider(new DefaultBoundedRangeModel(0, 0, -100, 100));
    slider.setSnapToTicks(false);
    slider.setPaintLabels(false);
    slider.setPaintTicks(true);
    slider.setPaintTrack(true);
    slider.setMajorTickSpacing(25);
    slider.setMinorTickSpacing(5);
    // Maps the 200 slider steps onto the parameter range. For sharpness, -2 to 2 gives 0.02 per
    // step; for brightness and contrast, 0.5 to 1.5 gives 0.005 per step. Slider value 0 always
    // equals the midpoint of the range.
    final float factor = (pMax - pMin) / (slider.getMaximum() - slider.getMinimum());
    final float defaultValue = (pMin + pMax) / 2;

    // update slider on property change
    mImageEdit.addPropertyChangeListener(pPropertyName, new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent pEvent)
      {
        if (ignoreEvents.get()) {
          return;
        }
        ignoreEvents.set(true);
        try {
          final ImageEdit.Parameter parameter = (ImageEdit.Parameter) pEvent.getNewValue();
          final float parameterValue = pConverter.toValue(parameter);
          // The inverse of the slider mapping, truncated toward zero. Brightness 1.25 gives (1.25
          // - 1.0) / 0.005 = 50.
          int sliderValue = (int) ((parameterValue - defaultValue) / factor);
          slider.setValue(sliderValue);
        }
        finally {
          ignoreEvents.set(false);
        }
      }
    });
    
    // update property on slider change
    slider.addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent pEvent)
      {
        // No edit is recorded while the user is dragging; only the released value produces a
        // single undo step.
        if (ignoreEvents.get() || slider.getValueIsAdjusting()) {
          return;
        }
        ignoreEvents.set(true);
        try {
          final int sliderValue = slider.getValue();
          // For example, brightness at slider value -100 gives 1.0 + (-100 * 0.005) = 0.5.
          final float parameterValue = defaultValue + sliderValue * factor;
          final ImageEdit.Parameter parameter = pConverter.toParameter(parameterValue);
          // The edit goes to the panel's default undo manager. If applying it fires the property
          // change while the flag is set, the listener above skips it, so the slider keeps the
          // user's value.
          final UndoableEdit undoableEdit = new ImageEdit.UndoableImageEdit(mImageEdit, pPropertyName, parameter);
          final UndoManager undoManager = DefaultUndoManager.getDefaultComponentUndoManager(mPanel);
          undoManager.addEdit(undoableEdit);
        }
        finally {
          ignoreEvents.set(false);
        }
      }
    });

    return slider;
  }
  

  // inner classes ====================================================================
  
  private static class SnapToMajorSlider extends JSlider
  {
    /**
     * Values within 3 of a major tick snap onto it. With ticks every 25, 27 becomes 25, 23
     * (remainder 23, at least 22) becomes 25, and 12 stays 12.
     */
    final int snapThreshold = 3;
    
    static {
      // Set in the global UIManager defaults when this class loads, so it applies to every slider
      // that reads this key afterwards, not only this one.
      UIManager.put("Slider.paintValue", Boolean.FALSE);
    }
    
    public SnapToMajorSlider(final BoundedRangeModel pModel)
    {
      super(pModel);
    }
    
    public void setValue(final int pValue)
    {
      int value = pValue;
      final int mod = value % majorTickSpacing;
      if (mod != 0) {
        if (mod <= snapThreshold) {
          value -= mod;
        }
        else if (mod >= majorTickSpacing - snapThreshold) {
          value = value + majorTickSpacing - mod;
        }
      }
      super.setValue(value);
    }
  }
  
  /**
   * Converts between the float a slider maps to and the ImageEdit parameter object for one
   * property; each createSlider call gets its own converter.
   */
  private interface ParameterConverter
  {
    ImageEdit.Parameter toParameter(final float pValue);
    
    float toValue(final ImageEdit.Parameter pParameter);
  }

   /**
   * Features of the image containers:
   * <ul>
   * <li>If user right-clicks on an image container a context menu with "Replace Image.." should appear.</li>
   * <li>If user selects "Replace Image.." from the context menu an "Open image" file selection dialog should appear after which
   *     the currently displayed image should be replaced with the newly selected one (file).</li>
   * </ul>
   * ReplaceImageAction acts as an (indirect) Command for the features described above..
   * 
   */
  private class ReplaceImageAction extends ImageAction
  {
    /**
     * A reference to the image property binding.
     */
    private ImagePropertyBinding mBinding = null;
    
    /**
     * The parent component that this action belongs to.
     */
    private JComponent mComponent = null;
    
    
    /**
     * The constructor.
     * 
     * @param pBinding A reference to the involved image property binding.
     * @param pComponent A reference to the parent component that the new image action belongs to.
     */
    public ReplaceImageAction(final ImagePropertyBinding pBinding, final JComponent pComponent)
    {
      // A new instance is built for each context menu. It keeps its own binding and component,
      // which shadow the editor's fields.
      super(RESOURCE_PREFIX + "ReplaceImageAction");
      mBinding = pBinding;
      mComponent = pComponent;
    }   


    /**
     * Opens a file chooser dialog and asks the user for a file to select (only image file types are allowed to choose).
     */
    private File getFile()
    {
      // The allowed extensions come from a semicolon-separated resource string, lower-cased, so
      // "JPG;png" becomes {"jpg", "png"}.
      String[] allowedImageFileTypes = Application.getInstance().getContext().getResourceMap().getString(RESOURCE_PREFIX + "ReplaceImageAction.fileChooser.filter.filterString").toLowerCase().split(";");
      File fileSelectedForReplaceOperation = null;
      
      // The dialog is shown over the window at the root of the editor's component tree.
      JFrame rootFrame = (JFrame) SwingUtilities.getRoot(mComponent);
      String dialogTitle = Application.getInstance().getContext().getResourceMap().getString(RESOURCE_PREFIX + "ReplaceImageAction.fileChooser.title");
      JFileChooser chooser = new SessionFileChooser("ContentStudio.OpenFiles");
      String filterName = Application.getInstance().getContext().getResourceMap().getString(RESOURCE_PREFIX + "ReplaceImageAction.fileChooser.filter.description");
      FileNameExtensionFilter filter = new FileNameExtensionFilter(filterName, allowedImageFileTypes);
      chooser.setFileFilter(filter);
      chooser.setMultiSelectionEnabled(false);
      chooser.setDialogTitle(dialogTitle);
      int result = chooser.showOpenDialog(rootFrame);
      
      // Any result other than cancel reads the selection. A null selected file is then handled by
      // the null check in actionPerformed.
      if (result != JFileChooser.CANCEL_OPTION) {
        fileSelectedForReplaceOperation = chooser.getSelectedFile();
      }
      
      return fileSelectedForReplaceOperation;
    }
    
    
    /**
     * Called after right-clicked the image container and chose "Replace Image..." from the context menu. Opens a file
     * chooser dialog and asks the user for a file to select (only image file types are allowed to choose) upon which
     * it will try to replace the image in the currently involved image property binding.
     */
    public void actionPerformed(ActionEvent pE)
    {
      File selectedFileForReplace = getFile();
      if (selectedFileForReplace != null) {
        try {
          // The replacement runs as a task with the component's default undo manager, so it can be
          // undone along with the other image edits.
          ReplaceImageBinaryDataTask task = new ReplaceImageBinaryDataTask(
            mBinding, 
            selectedFileForReplace, 
            DefaultUndoManager.getDefaultComponentUndoManager(mComponent));
          task.execute();
        }
        catch (Exception ex) {
          System.out.println(ex.getMessage());
        }
      }
    }
  }
  
  
  private class Rotate90CCWAction extends ImageAction
  {
    public Rotate90CCWAction()
    {
      super(RESOURCE_PREFIX + "rotate90CCW");
    }
    
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Adds -90 degrees to the current rotation as an undoable edit. The rotation can go
      // negative, which getImageAspect handles with Math.abs.
      DefaultUndoManager.getDefaultComponentUndoManager(mPanel).addEdit(
        new ImageEdit.UndoableImageEdit(mImageEdit, "rotation", mImageEdit.getRotation().addDegrees(-90)));
    }
  }
  
  private class Rotate90Action extends ImageAction
  {
    public Rotate90Action()
    {
      super(RESOURCE_PREFIX + "rotate90");
    }
    
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Adds 90 degrees to the current rotation as an undoable edit; getImageAspect takes it
      // modulo 360.
      DefaultUndoManager.getDefaultComponentUndoManager(mPanel).addEdit(
        new ImageEdit.UndoableImageEdit(mImageEdit, "rotation", mImageEdit.getRotation().addDegrees(90)));
    }
  }
  
  /**
   * Abstract superclass of the image actions. It keeps them enabled only
   * while no aspect is chosen in the crop ratio combo box.
   */
  private abstract class ImageAction extends ConfiguredAction
  {
    protected ImageAction(final String pBaseName)
    {
      // The combo box must already exist when a subclass is built.
      super(pBaseName);
      
      /*
       * Consider this 'binding'.
       */
      mCropRatioComboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(final ItemEvent pEvent)
        {
          // This sets the same enabled flag that enableEditingControlPanelActions sets, so
          // whichever runs last decides it.
          setEnabled(mCropRatioComboBox.getSelectedIndex() == 0);
        }
      });
    }
  }
  
  /**
   * Applies the crop mask chosen in the crop component as an undoable edit.
   */
  private class CropAction extends ConfiguredAction
  {
    public CropAction()
    {
      super(RESOURCE_PREFIX + "crop");
    }
    
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Converts the overlay's mask back to the image's terms; this is the reverse of the
      // turnCropMask(..., false) call made when crop mode was entered.
      final ImageEdit.CropMask newCrop = mImageEdit.turnCropMask(mCropComponent.getCropMask(), true);
      
      // restore the crop mask from before cropping started; the new one is applied through the undoable edit
      mImageEdit.setCropMask(mCropBeforeEnteringCropMask);
      
      // An unchanged mask adds no empty undo step. Otherwise the edit changes the mask from the
      // restored old value to the new one, so undo returns to the old mask.
      if (! newCrop.equals(mCropBeforeEnteringCropMask)) {
        DefaultUndoManager.getDefaultComponentUndoManager(getRootComponent())
          .addEdit(new ImageEdit.UndoableImageEdit(mImageEdit, "cropMask", newCrop));
      }
      // Selecting index 0 makes the combo listener switch the overlay off. If the overlay had
      // focus, focus moves to the combo box so it is not left on an inactive component.
      mCropRatioComboBox.setSelectedIndex(0);
      if (mCropComponent.hasFocus()) {
        mCropRatioComboBox.requestFocusInWindow();
      }
    }
  }
  
  private class CropCancelAction extends ConfiguredAction
  {
    public CropCancelAction()
    {
      super(RESOURCE_PREFIX + "cropCancel");
    }
    
    public void actionPerformed(final ActionEvent pEvent)
    {
      // Puts the saved mask back on both the image and the overlay, then leaves crop mode as
      // CropAction does.
      mImageEdit.setCropMask(mCropBeforeEnteringCropMask);
      mCropComponent.setCropMask(mCropBeforeEnteringCropMask);
      mCropRatioComboBox.setSelectedIndex(0);
      if (mCropComponent.hasFocus()) {
        mCropRatioComboBox.requestFocusInWindow();
      }
    }
  }
  
  /**
   * Represents an aspect ratio for use with the crop rectangle.
   */
  private static class Aspect
  {
    private final String mName;
    private final double mWidth;
    private final double mHeight;
    /**
     * Maximum difference between ratios for an image to count as having a given aspect, for
     * example |1.5 - 1.49| = 0.01 still matches 3:2.
     */
    private static final double ASPECT_THRESHOLD = 0.01;
    
    /**
     * Constructor;
     * 
     * @param pName The name of the aspect. Must be present.
     * @param pWidth The width. Must be >= 0, 0 for the "free" ratio.
     * @param pHeight The height. Must be >= 0, 0 for the "free" ratio.
     */
    private Aspect(final String pName, final double pWidth, final double pHeight)
    {
      Validate.notNull(pName, "Name may not be null");
      Validate.isTrue(pWidth >= 0, "Width must be >= 0");
      Validate.isTrue(pHeight >= 0, "Height must be >= 0");
      mName = pName;
      mWidth = pWidth;
      mHeight = pHeight;
    }

    /**
     * @return the name for this aspect - a short descriptive string.
     */
    public String toString()
    {
      return mName;
    }
    
    /**
     * @return the aspect as a number: <code>width / height</code>.
     */
    public double getAspect()
    {
      // A height of 0 marks the free ratio, which reports 0 instead of dividing by zero; 16 by 9
      // gives about 1.778.
      return mHeight == 0 ? 0 : mWidth / mHeight;
    }
    
    /**
     * @return the absolute difference between <code>getAspect()</code> and <code>pWidth/pHeight</code>
     *         ({@link #ASPECT_THRESHOLD} for the free ratio, 10 if <code>pHeight</code> is 0).
     */
    public double matches(final long pWidth, final long pHeight)
    {
      // The free ratio always scores exactly the threshold, so it counts as a match but is beaten
      // by any ratio strictly closer. A zero image height scores 10, far above the threshold.
      if (mHeight == 0) {
        return ASPECT_THRESHOLD;
      }
      if (pHeight == 0) {
        return 10;
      }
      final double aspect = (double) pWidth / pHeight;
      return Math.abs(getAspect() - aspect);
    }
    
    public String getName()
    {
      return mName;
    }
    
    public double getWidth()
    {
      return mWidth;
    }
    
    public double getHeight()
    {
      return mHeight;
    }
  }
  
  /**
   * Shows the panning component in the lower left corner of the viewport.
   */
  private class FloatingPanComponent extends JComponent
  {
    private final PanningComponent mPanningComponent;
    private final JViewport mViewport;
    
    public FloatingPanComponent(final PanningComponent pPanningComponent, final JViewport pViewport)
    {
      // Sits on the layer above the viewport and is sized to match it, so its own coordinates are
      // the viewport's.
      mPanningComponent = pPanningComponent;
      mViewport = pViewport;
      add(pPanningComponent);
    }
    
    /**
     * As large as the viewport, so the pan component can be placed
     * at a fixed offset in its lower corner.
     */
    public Dimension getPreferredSize()
    {
      // Matching the viewport's size lets getLaidOutBounds measure from this component's bottom
      // edge.
      return mViewport.getSize();
    }

    public void doLayout()
    {
      final Rectangle r = getLaidOutBounds();
      mPanningComponent.setBounds(r);
    }

    private Rectangle getLaidOutBounds()
    {
      final Dimension size = mPanningComponent.getPreferredSize();
      final Rectangle r = getBounds();
      // Places the thumbnail 10 pixels from the left and bottom edges. With a height of 400 and a
      // thumbnail 80 high, y = 400 - 80 - 10 = 310.
      return new Rectangle(10, r.height - size.height - 10, size.width, size.height);
    }
    
    public void paint(final Graphics g)
    {
      // The thumbnail is drawn only when the zoomed image does not fit in the viewport, that is,
      // when there is something to pan.
      if (isDisplaying()) {
        super.paint(g);
      }
    }
    
    /**
     * Uses the viewport's cursor.
     */
    public Cursor getCursor()
    {
      // Uses the viewport's cursor, so the pointer looks the same above the overlay as above the
      // image.
      return mViewport.getCursor();
    }
    
    private boolean isDisplaying()
    {
      // Both rectangles start at the origin, so this is true when the zoom component's preferred
      // size is wider or taller than the viewport.
      return ! new Rectangle(mViewport.getSize()).contains(new Rectangle(mZoomComponent.getPreferredSize()));
    }
    
    public boolean contains(final int x, final int y)
    {
      // Swing uses contains for hit testing. Limiting it to the visible thumbnail lets clicks
      // elsewhere reach the viewport and crop overlay below.
      return isDisplaying() && getLaidOutBounds().contains(x, y);
    }
  }
  
  
  /**
   * The ImagePropertyEditorUI.MouseHandlerOnImageDisplayPanel is responsible for all mouse-related (eg. mouse clicks) 
   * user actions (including building and showing the image container's context menu when right-clicking with the mouse).
   * The context menu shows "Replace Image...".
   *
   */
  private class MouseHandlerOnImageDisplayPanel extends MouseAdapter
  {
      /**
       * The image property editor component.
       */
      private JComponent mComponent = null;
      
      /**
       * The image property binding (used to determine read-only mode etc.).
       */
      private ImagePropertyBinding mBinding = null;

      
      /**
       * The constructor.
       * 
       * @param pBinding A reference to the image property binding.
       * @param pComponent A reference to the image property editor.
       */
      public MouseHandlerOnImageDisplayPanel(ImagePropertyBinding pBinding, JComponent pComponent)
      {
        // The binding decides whether the menu is offered, and the component is handed to
        // ReplaceImageAction as the dialog parent and undo manager owner.
        mBinding = pBinding;
        mComponent = pComponent;
      }
      

      /**
       * Called on mouse clicks (also right mouse clicks) in the image display area. Will build the image container's
       * context menu and show it at current mouse position.
       */
      public void mouseClicked(MouseEvent pEvent)
      {	
        // Right clicks on a writable property open a new menu, with a new ReplaceImageAction, at
        // the click point. Because this handles mouseClicked, the menu appears after the button is
        // released.
        if (SwingUtilities.isRightMouseButton(pEvent) && ! mBinding.isReadOnly()) {
          JPopupMenu contextMenu = new JPopupMenu();
          contextMenu.add(new ReplaceImageAction(mBinding, mComponent));
          contextMenu.show(pEvent.getComponent(), pEvent.getX(), pEvent.getY());
        }
      }
  }
  
}
