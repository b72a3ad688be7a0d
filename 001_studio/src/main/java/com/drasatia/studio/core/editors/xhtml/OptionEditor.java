/*
 * Builds a Swing form for editing the attributes of an XHTML DOM node, and also the text of an
 * anchor, on top of AbstractEditor. setBeanAttribute makes sure each listed attribute exists on
 * the node. onInitModels gives an anchor a leading text node and binds a "nodeValue" field to it.
 * initLayout gives each attribute its own labelled row and, for non-anchor nodes, gathers width
 * and height into one shared size row. The nested TextBinding subclasses each pair a 15-column
 * text field with a validation rule.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.binding.TextBinding;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.BorderFactory;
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

public class OptionEditor extends AbstractEditor<Node> {

	/**
	 * Binding property pattern, so the name "href" becomes "attribute(href)".
	 */
	private static final String ATTRIBUTE_PROPERTY = "attribute(%s)";

	public OptionEditor(String pResourceKey, ResourceMap pResourceMap, Node pBean, List<BeanAttribute<Node>> pAttributes) {
		super(pResourceKey, pResourceMap, pBean, pAttributes);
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
	 * @see com.drasatia.swing.UIInitSequence#initLayout()
	 */
	public void initLayout() {
	    // Columns are a right-aligned label, a 3dlu gap and a growing field, and each attribute
	    // adds a 3dlu spacer row before its own row.
	    PanelBuilder builder = new PanelBuilder(new FormLayout("r:d, 3dlu, f:d:g"), this);
	    JComponent width = null;
	    JComponent height = null;
	    for (BeanAttribute<Node> attribute : getAttributes()) {
	    	// matches() with a literal pattern holds only for the exact, case-sensitive name
	    	// "width". Width and height get no rows of their own here and are kept for the shared
	    	// size row.
	    	if (attribute.getName().matches("width")) {
	    		width = attribute.getConstraint().getComponent();
	    	} else if (attribute.getName().matches("height")) {
	    		height = attribute.getConstraint().getComponent();
	    	} else {
	    		builder.appendRow("3dlu");
	    	    builder.appendRow("p");
	    	    // nextLine steps past the spacer onto the new "p" row, and nextColumn(2) skips the
	    	    // gap so the field lands in column 3.
	    	    builder.nextLine();
					builder.add(getLabels().get(attribute.getName()));
		    	    builder.nextColumn(2);
		    	    builder.add(attribute.getConstraint().getComponent());
					builder.nextLine();
	    	}
	    }
	    // Anchors get no size row, so any width or height components collected above stay
	    // unplaced.
	    if (!isAnchor()) {
	    	CellConstraints cc = new CellConstraints();
	    	builder.appendRow("3dlu");
    	    builder.appendRow("p");
    	    // Holds the width field, the height label, the height field and a trailing "sizeLabel"
    	    // text, each spaced by 3dlu. Each field column takes the smaller of 80px and its
    	    // preferred width.
    	    JPanel panel = new JPanel(new FormLayout("min(80px;p), 3dlu, p, 3dlu, min(80px;p), 3dlu, p", "p"));
	        // getRowCount is the index of the row just appended, so the width label sits in the
	        // outer label column of that row.
	        builder.add(getLabels().get("width"), cc.xy(1, builder.getRowCount()));
	        panel.add(width, cc.xy(1, 1));
	        panel.add(getLabels().get("height"), cc.xy(3, 1));
	        panel.add(height, cc.xy(5, 1));
	        panel.add(new JLabel(getString("sizeLabel")), cc.xy(7, 1));
	        builder.add(panel, cc.xy(3, builder.getRowCount()));
        }
	    final Border titleBorder = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(getTitle()), 
				   													  Borders.DLU2_BORDER);
		this.setBorder(titleBorder); 	    
	}

	private String getTitle() {
		// "xhtmlProperties" is a format pattern whose placeholder gets the localized "anchor" or
		// "img" name. Every non-anchor node is titled as an image.
		String title = getString("xhtmlProperties");
		if (isAnchor()) {
			title = String.format(title, getString("anchor"));
		} else {
			title = String.format(title, getString("img"));
		}
		return title;
	}


	private boolean isAnchor() {
		return "a".equalsIgnoreCase(getBean().getNodeName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.drasatia.swing.UIInitSequence#initState()
	 */
	public void initState() {
		/* nothing to do here */
	}

	@Override
	protected void setBeanAttribute(BeanAttribute<Node> pAttribute) {
		NamedNodeMap nodeAttributes = getBean().getAttributes();
		// Only a missing attribute is created, with an empty value. An existing attribute keeps
		// its value.
		if (nodeAttributes.getNamedItem(pAttribute.getName()) == null) {
			Attr nodeAttribute = getBean().getOwnerDocument().createAttribute(pAttribute.getName());
			nodeAttribute.setNodeValue("");
			nodeAttributes.setNamedItem(nodeAttribute);
		}
	}
	
	@Override
	protected void onInitModels() {
		if (isAnchor()) {
			// Ensure the anchor has a text node that we can pick the node value from
			if (!(getBean().getFirstChild() instanceof Text)) {	                
				Text text = getBean().getOwnerDocument().createTextNode("");
				getBean().insertBefore(text, getBean().getFirstChild());
		    }
			BeanAttribute<Node> nodeValueAttribute = 
				new BeanAttribute<Node>("nodeValue", new TextBinding("nodeValue", createTextField(15), false));
			// Bound to the text node, not the element, so edits change that text's value.
			nodeValueAttribute.getConstraint().getBinding().bind(getBean().getFirstChild());
			getRootBinding().addBinding(nodeValueAttribute.getConstraint().getBinding());
			getAttributes().add(nodeValueAttribute);
		}
	}

	/**
	 * Creates a new text field through the component factory.
	 * 
	 * @param pColumns the number of columns for the text field.
	 * 
	 * @return a new text field.
	 */
	protected static JTextField createTextField(int pColumns) {
		JTextField textField =  ComponentFactory.getInstance().createTextField(null);
		textField.setColumns(pColumns);
		return textField;
	}

	/**
	 * Constraint for URI validation.
	 */
	public static class ValidURIConstraint extends TextBinding<Node> {

		public ValidURIConstraint(String pName, boolean pReadOnly) {
			super(String.format(ATTRIBUTE_PROPERTY, pName), OptionEditor.createTextField(15), pReadOnly);
		}

		/**
		 * Blank input fails. Otherwise any string that java.net.URI accepts passes, including a
		 * relative "page.html", while "a b" fails on the space.
		 */
		public boolean isValidValue(String pValue) {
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
	public static class NotEmptyConstraint extends TextBinding<Node> {

		public NotEmptyConstraint(String pName, boolean pReadOnly) {
			super(String.format(ATTRIBUTE_PROPERTY, pName), OptionEditor.createTextField(15), pReadOnly);
		}

		/**
		 * Only null and "" fail. A single space " " counts as valid.
		 */
		public boolean isValidValue(String pValue) {
			return StringUtils.isNotEmpty(pValue);
		}
	}
	
	/**
	 * Text binding for an attribute without extra validation.
	 */
	public static class DefaultTextConstraint extends TextBinding<Node> {

		/**
		 * Adds no isValidValue, so validation is whatever TextBinding does by default.
		 */
		public DefaultTextConstraint(String pName, boolean pReadOnly) {
			super(String.format(ATTRIBUTE_PROPERTY, pName), OptionEditor.createTextField(15), pReadOnly);
		}
	}
}
