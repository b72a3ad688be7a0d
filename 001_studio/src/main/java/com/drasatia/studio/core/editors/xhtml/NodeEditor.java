package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.binding.Binding;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.ChoiceComponentBinding;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.binding.MultipleChoiceBindingConstraint;
import com.drasatia.swing.binding.SimpleBindingConstraint;
import com.drasatia.swing.binding.TextComponentBinding;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.ResourceMap;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A simple editor for the attributes (and, for anchors, the text) of an
 * XHTML node.
 */
@SuppressWarnings("serial")
public class NodeEditor extends JPanel implements UIInitSequence {

	/**
	 * Message pattern for attribute labels in the resource map.
	 */
    private static final String ATTRIBUTE_LABEL = 
    	"com.drasatia.studio.core.editors.xhtml.NodeEditor.%sLabel";
	
	/**
	 * The resource map for internationalized texts.
	 */
	private final ResourceMap mResourceMap;
		
	/**
	 * The XML node
	 */
	private Node mNode;

	/**
	 * The attributes that are shown in this node editor.
	 */
	private List<NodeAttribute> mAttributeList;

	/**
	 * The root model for updates to the UI.
	 */
	private CompositeBinding<Node> mRootBinding;
	
	// just holds textual labels for each key
	private Map<String, JLabel> mLabels;

	// holds the keys for supported attributes/text. These will be used
	// to show only the supported attributes for the specified node editor.
	private List<String> mKeys;

	
	/**
	 * Creates a new node editor.
	 * 
	 * @param pResourceMap the resource map for this node editor.
	 * @param pNode the XML node to edit.
	 * @param pAttributeList the list of supported attributes and their 
	 * corresponding validation.
	 */
	public NodeEditor(ResourceMap pResourceMap, 
                      Node pNode, 
                      List<NodeAttribute> pAttributeList) {
		mResourceMap = pResourceMap;
		mNode = pNode;
		mAttributeList = pAttributeList;
		// The three fields are assigned before this call because initModels reads mNode and
		// mAttributeList and the label lookups read mResourceMap.
		SwingHelper.initialize(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initModels()
	 */
	public void initModels() {
		// Invariant kept by this method: mKeys.get(i) names the binding at
		// mRootBinding.getBinding(i). initComponents, initListeners and initLayout all rely on
		// this.
		mRootBinding = new CompositeBinding<Node>();
		mKeys = new ArrayList<String>();
		NamedNodeMap attributes = mNode.getAttributes();
		for (NodeAttribute attribute : mAttributeList) {
			String attributeName = attribute.getName();
			// a leading "-" marks the attribute as read-only
			boolean readOnly = false;
			if (attributeName.startsWith("-")) {
				attributeName = attributeName.substring(1);
				readOnly = true;
			}
			
			// Every listed attribute that is missing is added to the node with an empty value, so
			// the binding always has an attribute to read. Opening the editor therefore changes
			// the document even if nothing is edited.
			if (attributes.getNamedItem(attributeName) == null) {
				Attr attr = mNode.getOwnerDocument().createAttribute(attributeName);
				attr.setNodeValue("");
				attributes.setNamedItem(attr);
			}
			
			if (attribute.getConstraint() instanceof MultipleChoiceBindingConstraint) {
				final MultipleChoiceBindingConstraint constraint = 
					(MultipleChoiceBindingConstraint) attribute.getConstraint();
				// The combo box shows localized labels, not the raw choice values (see
				// createComboBox).
				final ChoiceComponentBinding<Node, JComboBox> attributeBinding =
					new ChoiceComponentBinding<Node, JComboBox>(String.format("attribute(%s)", attributeName),
					         							        createComboBox(attributeName, constraint),
					         							        constraint);
				attributeBinding.bind(mNode);
				attributeBinding.setReadOnly(readOnly);
				
				mRootBinding.addBinding(attributeBinding);
			} else {
				final TextComponentBinding<Node, JTextField> attributeBinding =
					new TextComponentBinding<Node, JTextField>(String.format("attribute(%s)", attributeName),
					                                           createTextField(15),
					                                           attribute.getConstraint());
				
				attributeBinding.bind(mNode);
				attributeBinding.setReadOnly(readOnly);
				mRootBinding.addBinding(attributeBinding);
			}
		
			// The key is the name without its "-" prefix, so label lookups never see the read-only
			// marker.
			mKeys.add(getAttributeText(attributeName));
		}
		
		if (isAnchor()) {
			// Ensure the anchor has a text node that we can pick the node value
			// from.
			if (mNode.getFirstChild() == null) {	                
				Text text = mNode.getOwnerDocument().createTextNode("");
				mNode.appendChild(text);
		    }
			final TextComponentBinding<Node, JTextField> valueBinding =
				new TextComponentBinding<Node, JTextField>("nodeValue",
						                                   createTextField(15),
						                                   new NotEmptyConstraint());				
			valueBinding.bind(mNode.getFirstChild());
			// Both the binding and its key go in at index 0, which keeps the two lists aligned and
			// puts the anchor text first in the layout.
			mRootBinding.addBinding(0, valueBinding);
			mKeys.add(0, "nodeValue");
		}
	}
	
	private boolean isAnchor() {
		return "a".equalsIgnoreCase(mNode.getNodeName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initCommands()
	 */
	public void initCommands() {
		/* nothing to do here */
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initComponents()
	 */
	public void initComponents() {
		mLabels = new HashMap<String, JLabel>();
		int i = 0;
		for (String name : mKeys) {
			// The binding is fetched by position, which is only correct while mKeys and the
			// composite binding stay in the same order.
			final Binding<Node> binding = mRootBinding.getBinding(i++);
			final JComponent component = getBindingComponent(binding);
			final JLabel label =  
				SwingHelper.createLabelFor(component,
						                   mResourceMap.getString(String.format(ATTRIBUTE_LABEL, name)));
			label.setFocusable(false);
		    mLabels.put(name, label);
		    // set in-valid labels to red by default
		    if (binding.getState() == BindingState.BOUND_UNEDITED_INVALID) {
				label.setForeground(Color.RED);
			} 
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initListeners()
	 */
	public void initListeners() {
		int i = 0;
		for (String name : mKeys) {
			final Binding<Node> binding = mRootBinding.getBinding(i++);
			addBindingListenerForLabel(mLabels.get(name), binding);
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initLayout()
	 */
	public void initLayout() {
	    // The columns are a right-aligned label, a 3dlu gap, and a field that fills and grows.
	    PanelBuilder builder = new PanelBuilder(new FormLayout("r:d, 3dlu, f:d:g"), this);
	    JTextField width = null;
	    JTextField height = null;
	    for (int i = 0; i < mKeys.size(); i++) {
	    	final String attribute = mKeys.get(i);
	    	final Binding<Node> binding = mRootBinding.getBinding(i);
	    	// Width and height are held back so they can share one row. Their casts assume they
	    	// are text bindings, never multiple-choice.
	    	if ("width".equalsIgnoreCase(attribute)) {
	    		width = (JTextField)((TextComponentBinding) binding).getTextComponent();
	    	} else if ("height".equalsIgnoreCase(attribute)) {
	    		height = (JTextField)(((TextComponentBinding) binding)).getTextComponent();
	    	} else {
	    		builder.appendRow("3dlu");
	    	    builder.appendRow("p");
	    	    builder.nextLine();
					final JComponent fieldComponent = getBindingComponent(binding);
					builder.add(mLabels.get(attribute));
		    	    builder.nextColumn(2);
		    	    builder.add(fieldComponent);
					builder.nextLine();
	    	}
	    }
	    // For anything but an anchor, the attribute list must contain both width and height, or
	    // null fields are added below.
	    if (!isAnchor()) {
	    	CellConstraints cc = new CellConstraints();
	    	builder.appendRow("3dlu");
    	    builder.appendRow("p");
    	    // The columns are width field, gap, height label, gap, height field, gap, size label.
    	    // Each field is at least 80px or its preferred width.
    	    JPanel panel = new JPanel(new FormLayout("min(80px;p), 3dlu, p, 3dlu, min(80px;p), 3dlu, p", "p"));
	        // The width label sits in the outer label column, on the row appended just above.
	        builder.add(mLabels.get("width"), cc.xy(1, builder.getRowCount()));
	        panel.add(width, cc.xy(1, 1));
	        panel.add(mLabels.get("height"), cc.xy(3, 1));
	        panel.add(height, cc.xy(5, 1));
	        panel.add(new JLabel(getString("sizeLabel")), cc.xy(7, 1));
	        builder.add(panel, cc.xy(3, builder.getRowCount()));
        }
	    final Border titleBorder = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(getTitle()), 
				   													  Borders.DLU2_BORDER);
		this.setBorder(titleBorder); 	    
	}
	
	private JComponent getBindingComponent(Binding<Node> pBinding) {
		if (pBinding instanceof ChoiceComponentBinding) {
			return ((ChoiceComponentBinding) pBinding).getChoiceComponent();
		}
		return ((TextComponentBinding) pBinding).getTextComponent();
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initState()
	 */
	public void initState() {
		/* nothing to do here */
	}
	
	private String getAttributeText(String pText) {
		String attribute = pText;
		if (attribute.startsWith("-")) {
			attribute = attribute.substring(1);
		}
		return attribute;
	}

	private void addBindingListenerForLabel(final JLabel pLabel, Binding<Node> pBinding) {
		pBinding.addBindingListener(new BindingListener<Node>() {
			public void bindingUpdated(BindingEvent<Node> pEvent) {
				// Only BOUND_EDITED_VALID turns the label black again. Every other state leaves
				// the colour as it was.
				if (pEvent.getNewState() == BindingState.BOUND_EDITED_INVALID
					|| pEvent.getNewState() == BindingState.BOUND_UNEDITED_INVALID) {
					pLabel.setForeground(Color.RED);
				} else if (pEvent.getNewState() == BindingState.BOUND_EDITED_VALID) {
					pLabel.setForeground(Color.BLACK);
				}
			}
		});
	}

	private String getString(String pKey) {		
		return mResourceMap.getString("com.drasatia.studio.core.editors.xhtml.NodeEditor." + pKey);
	}

	/**
	 * The title resource must hold a %s placeholder. Any node that is not an anchor is titled as
	 * an image.
	 */
	private String getTitle() {
		String title = getString("xhtmlProperties");
		if (isAnchor()) {
			title = String.format(title, getString("anchor"));
		} else {
			title = String.format(title, getString("img"));
		}
		return title;
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#getRootComponent()
	 */
	@Override
	public JComponent getRootComponent() {
		return this;
	}

	/**
	 * Returns the root binding for the UI.
	 * 
	 * @return the root binding.
	 */
	public CompositeBinding<Node> getRootBinding() {
		return mRootBinding;
	}

	/**
	 * Returns the XML node being edited.
	 * 
	 * @return the XML node.
	 */
	public Node getNode() {
		return mNode;
	}
	
	/**
	 * Creates a new text field through the component factory.
	 * 
	 * @param pColumns the number of columns for the text field.
	 * 
	 * @return a new text field.
	 */
	private JTextField createTextField(int pColumns) {
		JTextField textField =  ComponentFactory.getInstance().createTextField(null);
		textField.setColumns(pColumns);
		return textField;
	}
	
	/**
	 * Creates a new combo box with a localized label for each choice.
	 * 
	 * @param pAttributeName the name of the attribute, used for the label of a blank choice.
	 * @param pValues the constraint holding the choices for the combo box.
	 * @return a new combo box.
	 */
	@SuppressWarnings("unchecked")
	private JComboBox createComboBox(String pAttributeName, final MultipleChoiceBindingConstraint pValues) {
		JComboBox comboBox = new JComboBox();
		for (String value : pValues.getChoices()) {
			// The key is the choice value plus "Label", for example "...NodeEditor.leftLabel" for
			// "left". A blank choice uses the attribute name, for example
			// "...NodeEditor.align.emptyLabel" for "align".
			final String labelText = 
				StringUtils.isBlank(value) 
				? mResourceMap.getString(String.format(ATTRIBUTE_LABEL, pAttributeName + ".empty"))
				: mResourceMap.getString(String.format(ATTRIBUTE_LABEL, value));
		    comboBox.addItem(labelText);
		}
		return comboBox;
	}

	/**
	 * Bean model used by the node editor.
	 */
	public static class NodeAttribute {
		
		/**
		 * The name of the attribute
		 */
		private final String mName;

		/**
		 * The validation for the attribute.
		 */
		private final SimpleBindingConstraint mConstraint;
		
		/**
		 * Creates a new node attribute with a name and no validation.
		 * 
		 * @param pName the name of the attribute.
		 */
		public NodeAttribute(String pName) {
			this(pName, null);
		}
		
		/**
		 * Creates a new node attribute with a name and a validation.
		 * 
		 * @param pName the name of the attribute.
		 * 
		 * @param pConstraint the validation for the attribute.
		 */
		public NodeAttribute(String pName, SimpleBindingConstraint pConstraint) {
			mName = pName;
			mConstraint = pConstraint;					
		}
		
		/**
		 * Returns the name of the attribute.
		 * 
		 * @return the name of the attribute.
		 */
		public String getName() {
			return mName;
		}
		
		/**
		 * Returns the validation for the attribute.
		 * 
		 * @return the validation for the attribute.
		 */
		public SimpleBindingConstraint getConstraint() {
			return mConstraint;
		}
		
		/**
		 * Equality and hash use the name alone, including any leading "-"; the constraint is
		 * ignored.
		 */
		@Override
		public int hashCode() {
			return mName.hashCode();
		}
		
		@Override
		public boolean equals(Object pOther) {
			if (pOther == this) {
				return true;
			}
			if (pOther instanceof NodeAttribute) {
				return StringUtils.equals(getName(), ((NodeAttribute) pOther).getName());
			}
			// A String equal to the name also counts as equal to this attribute.
			if (pOther instanceof String) {
				return StringUtils.equals(getName(), (String) pOther);
			}
			return false;
		}
	}

	/**
	 * Constraint for URI validation.
	 */
	public static class ValidURIConstraint 
		implements SimpleBindingConstraint {

		/*
		 * (non-Javadoc)
		 * @see com.drasatia.swing.binding.SimpleBindingConstraint#isValid(java.lang.String)
		 */
		public boolean isValid(String pValue) {
			// Blank values are invalid. Anything else is valid if java.net.URI parses it, so
			// relative references such as "page.html" pass.
			if (StringUtils.isNotBlank(pValue)) {
				try {
					new URI(pValue);
					return true;
				} catch (URISyntaxException ignore) {
					return false;
				}
			} 
			return false;
		}
	}

	/**
	 * Constraint requiring a non-empty value.
	 */
	public static class NotEmptyConstraint 
		implements SimpleBindingConstraint {

		/*
		 * (non-Javadoc)
		 * @see com.drasatia.swing.binding.SimpleBindingConstraint#isValid(java.lang.String)
		 */
		public boolean isValid(String pValue) {
			// Unlike ValidURIConstraint, a value made only of whitespace passes here.
			return StringUtils.isNotEmpty(pValue);
		}
	}
}
