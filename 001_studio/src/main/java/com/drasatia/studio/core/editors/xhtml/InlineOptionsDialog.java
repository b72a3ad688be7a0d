/*
 * Edits the attributes of a selected XHTML anchor or image element, and optionally a content
 * summary, in a dialog that works on copies and writes back only on confirmation. The editor gets
 * a deep clone of the selected node and an attribute list with constraints chosen by element type.
 * The summary binding is duplicated into a fresh binding over the same summary value. Listeners on
 * the editor's root binding and on the summary copy re-evaluate the confirm action after each
 * update. OK copies the clone's attributes, and for anchors its first child, onto the selected
 * node and pushes the summary to the original binding; cancel only unbinds the copies.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.ContentSummary;
import com.drasatia.studio.core.binding.ContentSummaryBinding;
import com.drasatia.studio.core.editors.summary.DefaultContentSummaryPropertyEditorUI;
import com.drasatia.studio.editors.PropertyEditorFactory;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.binding.BindingConstraint;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;
import com.drasatia.swing.binding.ButtonGroupBinding;
import com.drasatia.swing.binding.ComboBoxBinding;
import com.drasatia.swing.binding.CompositeBinding;
import com.drasatia.swing.binding.MultiChoiceBindingConstraint;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jdesktop.application.ResourceMap;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class InlineOptionsDialog extends AbstractEditorDialog<Node> {
	
	
	/**
	 * Resource key patterns; %s takes a choice value, e.g. "_blank" gives a key ending in
	 * "NodeEditor._blankLabel".
	 */
	private static final String ATTRIBUTE_LABEL = "com.drasatia.studio.core.editors.xhtml.NodeEditor.%sLabel";
	private static final String ATTRIBUTE_ICON = "com.drasatia.studio.core.editors.xhtml.NodeEditor.%sIcon";

	/**
	 * Working copy of the caller's summary binding, or null when none was given; a non-null copy
	 * also makes href/src read-only and hides the rel choice.
	 */
	private final ContentSummaryBinding mSummaryBinding;
	/**
	 * The caller's binding, written only in onOkAction, where it receives the copy's summary
	 * value.
	 */
	private final ContentSummaryBinding mOriginalSummaryBinding;
	private final ResourceRecorder mResourceRecorder;
	private final PropertyEditorFactory mPropertyEditorFactory;
	private final InlineOptions mInlineOptions;
	
	public InlineOptionsDialog(JFrame pOwner, Node pSelected, XHTMLEditorUI pXHTMLEditorComponent, ResourceMap pResourceMap, ContentSummaryBinding pSummaryBinding, ResourceRecorder pResourceRecorder, PropertyEditorFactory pPropertyEditorFactory, InlineOptions pInlineOptions) {
		super("com.drasatia.studio.core.editors.xhtml.InlinePropertiesDialog", pOwner, pSelected, pXHTMLEditorComponent, pResourceMap);
		Validate.notNull(pResourceRecorder, "Property editor recorder may not be null");
		Validate.notNull(pPropertyEditorFactory, "Property editor factory may not be null");
		mInlineOptions = Objects.requireNonNull(pInlineOptions, "Inline options is null");
		mOriginalSummaryBinding = pSummaryBinding;
		// A child recorder, so disposeAll releases only what this dialog registered, such as the
		// summary editor.
		mResourceRecorder = pResourceRecorder.createChild();
		mPropertyEditorFactory = pPropertyEditorFactory;

		// Binding the copy to the same summary lets the user edit without touching the original
		// binding until OK.
		if (pSummaryBinding != null) {
			ContentSummary summary = pSummaryBinding.getDomainValue();
			ContentSummaryBinding copy = new ContentSummaryBinding(pSummaryBinding.getContentDescriptor(), pSummaryBinding.getPropertyDescriptor(), pSummaryBinding.getContext());
			copy.bind(summary);
			mSummaryBinding = copy;
		} else {
			if (getSelected().getNodeName().equalsIgnoreCase("a")) {
				setName("com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI.LinkEditorDialog");
			} else {
				setName("com.drasatia.studio.core.editors.xhtml.XHTMLPropertyEditorUI.ImageEditorDialog");
			}
			mSummaryBinding = null;
		}

		SwingHelper.initialize(this);

		// Runs after setName above, so injection uses the name chosen there.
		mResourceMap.injectComponent(this);
	}
	
	@Override
	public void initState() {
		super.initState();
		setConfirmState();
	}
	
	@Override
	protected void onCancelAction() {
		// Only the clone and the summary copy were edited, so cancel leaves the selected node and
		// the original binding unchanged.
		mEditor.getRootBinding().unbind();
		if (mSummaryBinding != null) {
			mSummaryBinding.unbind();
		}
		mResourceRecorder.disposeAll();
	}

	@Override
	protected void onOkAction() {
		// Rebuilt here only to look up each attribute's constraint by name.
		List<AbstractEditor.BeanAttribute<Node>> editorAttributes = getNodeAttributes();

		NamedNodeMap attributes = mEditor.getBean().getAttributes();

		// Only attributes present on the edited clone are visited, so attributes of the selected
		// node that the clone lacks stay as they are.
		for(int i=0; i<attributes.getLength(); i++){
			Node node = attributes.item(i);
			
			AbstractEditor.BeanAttribute<Node> nodeAttribute = lookupAttributeByName(node.getNodeName(), editorAttributes);
			// A multi-choice attribute that forbids empty values is removed from the node when
			// left empty, rather than written as an empty attribute.
			if (nodeAttribute != null && nodeAttribute.getConstraint() instanceof MultiChoiceBindingConstraint && !((MultiChoiceBindingConstraint<?>) nodeAttribute.getConstraint()).isEmptyAllowed() && StringUtils.isEmpty(node.getNodeValue())) {
				if (getSelected().getAttributes().getNamedItem(node.getNodeName()) != null) {
					getSelected().getAttributes().removeNamedItem(node.getNodeName());
				}
				continue;
			}
			
			Node attribute = node.cloneNode(true);
			// Non-blank values replace the node's attribute with a clone; blank ones remove it,
			// e.g. clearing title deletes the title attribute.
			if (!StringUtils.isBlank(node.getTextContent())){
				getSelected().getAttributes().setNamedItem(attribute);
			} else if (getSelected().getAttributes().getNamedItem(node.getNodeName()) != null) {
				getSelected().getAttributes().removeNamedItem(node.getNodeName());
			}
		}
		
		// For a link, the clone's first child replaces a leading text node, or is inserted before
		// whatever child comes first.
		if(isAnchor()){
			if(getSelected().getFirstChild() instanceof Text){
				getSelected().replaceChild(mEditor.getBean().getFirstChild().cloneNode(true), getSelected().getFirstChild());
			}else{
				getSelected().insertBefore(mEditor.getBean().getFirstChild().cloneNode(true), getSelected().getFirstChild());
			}
		}
		if (mSummaryBinding != null) {
			ContentSummary summary = mSummaryBinding.getDomainValue();
			mOriginalSummaryBinding.setValue(summary);
		}
		mResourceRecorder.disposeAll();
	}

	@Override
	protected void onInitListeners() {
		CompositeBinding binding = mEditor.getRootBinding();
		BindingListener listener = new BindingListener() {
			@Override
			public void bindingUpdated(BindingEvent pEvent) {
				setConfirmState();
			}
		};
		binding.addBindingListener(listener);
		if (mSummaryBinding != null) {
			mSummaryBinding.addBindingListener(listener);
		}
	}

	@Override
	protected void initEditor() {
		// A deep clone, so the live node changes only in onOkAction.
		setEditor(new OptionEditor("com.drasatia.studio.core.editors.xhtml.NodeEditor", mResourceMap, (Node) mSelected.cloneNode(true), getNodeAttributes()));
	}

	@Override
	protected JPanel createNorthPanel() {
		CellConstraints cc = new CellConstraints();
		JPanel input = new JPanel(new FormLayout("d, 3dlu, f:d:g", "p"));
		if (mSummaryBinding != null) {
			DefaultContentSummaryPropertyEditorUI summaryEditor = new DefaultContentSummaryPropertyEditorUI(mSummaryBinding, mResourceRecorder, mPropertyEditorFactory);
			// Registered so disposeAll on OK or cancel also disposes the summary editor.
			mResourceRecorder.add(summaryEditor);
			// One row with the summary editor spanning all three columns; without a summary the
			// panel stays empty.
			input.add(summaryEditor.getRootComponent(), cc.xyw(1, 1, 3));
		}
		return input;
	}

	private List<AbstractEditor.BeanAttribute<Node>> getNodeAttributes() {
		List<AbstractEditor.BeanAttribute<Node>> beanAttributes = new ArrayList<AbstractEditor.BeanAttribute<Node>>();
		if (isAnchor()) {
			handleAnchorOptions(beanAttributes);
		} else if (isImage()) {
			handleImageOptions(beanAttributes);
		}
		return beanAttributes;
	}

	protected void handleAnchorOptions(List<AbstractEditor.BeanAttribute<Node>> pBeanAttributes) {
		// With a summary present, href is shown read-only.
		boolean isReadOnly = mSummaryBinding != null;
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("href", new OptionEditor.ValidURIConstraint("href", isReadOnly)));
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("title", new OptionEditor.DefaultTextConstraint("title", false)));
		// Target offers "_self" and "_blank", with "_self" as default and an empty value not
		// allowed.
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("target", new DefaultComboxBoxConstraint("target", false, false, "_self", "_blank")));
		if (mSummaryBinding == null) {
			// Rel is offered only without a summary; its "" choice is labelled through the
			// "rel.empty" key.
			pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("rel", new DefaultComboxBoxConstraint("rel", false, false, "", "noFollow")));
		}
	}

	protected void handleImageOptions(List<AbstractEditor.BeanAttribute<Node>> pBeanAttributes) {
		boolean isReadOnly = mSummaryBinding != null;
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("src", new OptionEditor.ValidURIConstraint("src", isReadOnly)));
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("width", new OptionEditor.DefaultTextConstraint("width", false)));
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("height", new OptionEditor.DefaultTextConstraint("height", false)));
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("alt",  new OptionEditor.NotEmptyConstraint("alt", false)));
		pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("title", new OptionEditor.DefaultTextConstraint("title", false)));
		// The align control appears only when the inline options enable alignment.
		InlineOptions.Alignment alignment = mInlineOptions.getAlignment();
		if (alignment.isEnabled()) {
			InlineOptions.Alignment.Value[] values = InlineOptions.Alignment.Value.values();
			String[] stringValues = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				stringValues[i] = values[i].toString();
			}
			// A button group over every Alignment.Value string, using the icon key pattern and the
			// same "attribute(name)" path form as the combo boxes.
			pBeanAttributes.add(new AbstractEditor.BeanAttribute<Node>("align", (BindingConstraint) new ButtonGroupBinding<Node>(ATTRIBUTE_ICON, "attribute(align)", false, true, null, stringValues)));
		}
	}

	protected boolean isImage() {
		return "img".equalsIgnoreCase(getSelected().getNodeName());
	}

	protected boolean isAnchor() {
		return "a".equalsIgnoreCase(getSelected().getNodeName());
	}

	private void setConfirmState() {
		// Merges the root binding's state with the summary copy's, using UNBOUND when there is no
		// copy, into the most significant one.
		BindingState state = BindingStateHelper.selectMostSignificantState(mEditor.getRootBinding().getState(), mSummaryBinding != null ? mSummaryBinding.getState() :  BindingState.UNBOUND);
		// OK is enabled only for BOUND_EDITED_VALID; any other merged state disables it.
		mConfirmAction.setEnabled(state == BindingState.BOUND_EDITED_VALID);
	}

	protected void initComboBoxConstraint(String pName, ComboBoxBinding<Node> pConstraint) {
		// Adds one label per choice, in choice order.
		for (String value : pConstraint.getChoices()) {
			String labelText;
			// A blank choice has no key of its own, so the attribute name is used: "rel" with ""
			// looks up the key ending "NodeEditor.rel.emptyLabel".
			if (StringUtils.isBlank(value)) {
				labelText = mResourceMap.getString(String.format(ATTRIBUTE_LABEL, pName + ".empty"));
			} else {
				labelText = mResourceMap.getString(String.format(ATTRIBUTE_LABEL, value));
			}
			pConstraint.getChoiceComponent().addItem(labelText);
		}
	}

	/**
	 * Non-static because its constructor fills labels through the enclosing dialog's resource map.
	 */
	public class DefaultComboxBoxConstraint extends ComboBoxBinding<Node> {

		public DefaultComboxBoxConstraint(String pName, boolean pReadOnly, boolean pEmptyAllowed, String pDefault, String ... pValues) {
			// The binding path names the attribute, e.g. "attribute(target)".
			super(String.format("attribute(%s)", pName), pReadOnly, pEmptyAllowed, pDefault, pValues);
			initComboBoxConstraint(pName, this);
		}

	}

}
