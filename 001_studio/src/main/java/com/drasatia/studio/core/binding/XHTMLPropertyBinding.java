/*
 * Binds a content property holding an XHTML fragment to an editable DOM document. The stored
 * string is wrapped in a full XHTML page with generated CSS and parsed into a document. Later
 * reads swap that document's body in place, and writes store the body markup back. A DOM mutation
 * listener turns edits into domainValue events and state changes. Each binding is paired with a
 * list binding for the inline-relations property, shared per Content through a static map. Anchors
 * and images whose node id matches a related content summary get a prefixed CSS class naming that
 * content's type, and these classes are stripped again before writing.
 */
package com.drasatia.studio.core.binding;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.core.editors.FontUtil;
import com.drasatia.studio.core.editors.xhtml.XHTMLEditorUtil;
import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.binding.BindingEvent;
import com.drasatia.swing.binding.BindingListener;
import com.drasatia.swing.binding.BindingState;
import com.drasatia.swing.binding.BindingStateHelper;
import com.realobjects.css.parser.CSSOMParser;
import com.realobjects.util.text.XMLLoader;
import com.realobjects.util.text.XMLSource;
import com.realobjects.xml.core.model.dom.PSVIDocumentImplExt;
import com.realobjects.xml.core.model.dom.undo.UndoableEditManager;
import com.realobjects.xml.sourceloader.XHTMLToolkit;
import com.realobjects.xml.sourceloader.XMLContainer;
import com.realobjects.xml.sourceloader.XMLProcessor;

import java.awt.Font;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Binding for XHTML properties.
 */
public class XHTMLPropertyBinding extends AbstractPropertyBinding {
    /**
     * Property name fired by setValidXHTML; the listener registered in the constructor recomputes
     * the binding state when it changes.
     */
    private static final String VALID_XHTML_PROPERTY = "validXHTML";

    /**
     * Logger for use in extending classes.
     */
    protected final Logger mLogger = Logger.getLogger(getClass().getName());

    /**
     * Namespace under which getNamedXHTMLEditorModules looks up the property descriptor's editor
     * modules.
     */
    private static final URI URI_INTERFACE_HINTS = URI
            .create("http://xmlns.drasatia.com/2008/interface-hints");
    /**
     * Start of the generated class names on inline elements: the prefix is followed by the related
     * content type, and the removal regex relies on the same prefix to find those tokens again.
     */
    public static final String CSS_CLASS_PREFIX = "drasatia-";

    /**
     * Static and shared by all instances, so several XHTML bindings for the same Content reuse one
     * relations list binding; unbind drops the entry for its context.
     */
    private static Map<Content, ListPropertyBinding> contentRelationBindings = new HashMap<Content, ListPropertyBinding>();

    /**
     * Default XHTML namespace.
     */
    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    /**
     * XHTML wrapper format.
     * 
     * Params are marked as: (type)name
     * 
     * (int)body margin, top, right, bottom and left; <br/>
     * (String)font;<br/>
     * (int)text size;<br/>
     * (String)properties' custom style, if any;<br/>
     * (String)style templates;<br/>
     * (String)body content
     */
    private static final String XHTML_WRAPPER_STRING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<html>" + "<head>" + "<style type=\"text/css\">"
            + "p {margin: 0 0 10px 0;}\n"
            + "body {margin: %spx %spx %spx %spx; font-family: %s; font-size: %spx;}\n"
            + "table {border-collapse: collapse;}\n"
            + "td {border: 1px solid #000000; padding: 3px;}\n"
            + "thead td {font-weight: bold;}\n" + "%s\n"
            + "</style>"
            + "<style type=\"text/css\">%s\n</style>" + "</head>" + "<body>"
            + "%s" + "</body>" + "</html>";

    /**
     * Base font handed to FontUtil.getFontForTextProperty; the name and size of the font it
     * returns fill the wrapper's body rule.
     */
    private final Font mDefaultFont = UIManager.getFont("TextField.font");
    /**
     * Body margins in pixels, inserted as top, right, bottom, left; with 4 on every side the body
     * rule reads margin: 4px 4px 4px 4px.
     */
    private final Insets mDefaultInsets = new Insets(4, 4, 4, 4);

    /**
     * Taken from the shared map or created in the constructor, so it is set for the rest of the
     * binding's life.
     */
    private ListPropertyBinding mRelationsBinding;

    /**
     * Registered only on documents built by createAndPrepareDocument, for DOMSubtreeModified
     * events.
     */
    protected final EventListener mDOMListener;

    /**
     * Last value sent in a domainValue event, used as the old value of the next event.
     */
    private Object mDomainValue;

    /**
     * Tells iff. the underlying value is valid XHTML.
     * 
     * @see #isValid()
     */
    private boolean mValidXHTML = true;

    public XHTMLPropertyBinding(ContentDescriptor pContentDescriptor,
                                PropertyDescriptor pPropertyDescriptor, Object pContext) {
        super(pContentDescriptor, pPropertyDescriptor, pContext);

        // Arguments are evaluated left to right, so the old cached value is read before the
        // assignment stores the new body string; the event then carries both.
        mDOMListener = new EventListener() {
            public void handleEvent(Event ev) {
                if (isIgnoreEvents()) {
                    return;
                }
                
                getPropertyChangeSupport().firePropertyChange("domainValue",
                        mDomainValue, mDomainValue = getDomainValue());
                // isValid checks the XHTML flag and the descriptor's constraints against the new
                // body string, so each edit marks the binding edited-valid or edited-invalid.
                setState(isValid() ? BindingState.BOUND_EDITED_VALID
                        : BindingState.BOUND_EDITED_INVALID);
            }

        };

        // Recomputes the state when the XHTML flag flips; PropertyChangeSupport fires nothing when
        // old and new values are equal, so setting an unchanged flag does not touch the state.
        getPropertyChangeSupport().addPropertyChangeListener(
                VALID_XHTML_PROPERTY, new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent pEvt) {
                        if (isIgnoreEvents()) {
                            return;
                        }

                        setState(isValid() ? BindingState.BOUND_EDITED_VALID
                                : BindingState.BOUND_EDITED_INVALID);
                    }

                });

        // Reuses the relations binding another instance already created for the same Content.
        if (pContext instanceof Content) {
            Content content = (Content) pContext;
            if (contentRelationBindings.containsKey(content)) {
                mRelationsBinding = contentRelationBindings.get(content);
            }
        }

        // Otherwise a binding for the INLINE_RELATIONS property is created and cast to a list
        // binding. Only Content contexts are registered in the map; any other context keeps a
        // private binding.
        if (mRelationsBinding == null) {
            mRelationsBinding = (ListPropertyBinding) BindingFactory
                    .createBindingFor(pContentDescriptor,
                            pContentDescriptor
                                    .getPropertyDescriptor(ContentDescriptorArchetypes.INLINE_RELATIONS
                                            .getName()), pContext);
            if (pContext instanceof Content) {
                Content content = (Content) pContext;
                contentRelationBindings.put(content, mRelationsBinding);
            }
        }
        // On each relations update the list's state is merged into this one. Inline elements are
        // then re-tagged, because the set of related summaries may have changed. The tagging runs
        // with events ignored so its attribute edits do not count as user edits, and the caller's
        // flag is restored afterwards.
        mRelationsBinding.addBindingListener(new BindingListener<Object>() {
            public void bindingUpdated(BindingEvent<Object> pEvent) {
                if (!isIgnoreEvents()) {
                    decideState();
                }

                boolean ignoreEvents = isIgnoreEvents();
                setIgnoreEvents(true);
                addClassAttributesForInlineLinks();
                setIgnoreEvents(ignoreEvents);
            }
        });
    }

    /**
     * The most significant of the own state and the relations state wins, but an UNBOUND binding
     * stays unbound.
     */
    private void decideState() {
        BindingState currentState = super.getState();
        if (currentState != BindingState.UNBOUND) {
            setState(BindingStateHelper.selectMostSignificantState(new BindingState[] {
                    currentState, mRelationsBinding.getState() }));
        }
    }

    public ListPropertyBinding getRelationsBinding() {
        return mRelationsBinding;
    }

    /**
     * The held value is the DOM document built in readImpl.
     */
    @Override
    public Document getValue() {
        return (Document) super.getValue();
    }

    private void addClassAttributesForInlineLinks() {
        Document document = getValue();
        addClassAttributesForInlineLinks(document);
    }

    /**
     * Anchors are tagged first, then images; a failed lookup for one does not stop the other.
     */
    private void addClassAttributesForInlineLinks(Document pDocument) {
        addClassAttributesForAnchorLinks(pDocument);
        addClassAttributesForImage(pDocument);
    }

    private void addClassAttributesForAnchorLinks(Document pDocument) {
        NodeList inlineElements = getInlineElements(pDocument, "a");
        // Lookup of "a" elements failed
        if (inlineElements == null) {
            return;
        }
        addInlineClassAttributes(pDocument, inlineElements);
    }

    private void addClassAttributesForImage(Document pDocument) {
        NodeList inlineElements = getInlineElements(pDocument, "img");
        // Lookup of "img" elements failed
        if (inlineElements == null) {
            return;
        }
        addInlineClassAttributes(pDocument, inlineElements);
    }

    /**
     * Only elements whose node id matches a summary in the relations list are changed; the class
     * name comes from that summary's content type.
     */
    private void addInlineClassAttributes(Document pDocument,
                                          NodeList inlineElements) {
        for (int i = 0; i < inlineElements.getLength(); i++) {
            Node node = inlineElements.item(i);
            UUID nodeId = XHTMLEditorUtil.getNodeId(node);
            ContentSummary cs = getContentSummaryById(nodeId);
            Node classAttribute = node.getAttributes().getNamedItem("class");
            if (cs != null) {
                String contentType = cs.getDescriptor().getContentType();
                String className = CSS_CLASS_PREFIX + contentType;

                if (classAttribute == null) {
                    classAttribute = pDocument.createAttribute("class");
                }

                // The substring check keeps repeated runs, one per relations update, from
                // appending the same class twice.
                if (!classAttribute.getNodeValue().contains(className)) {
                    String value = classAttribute.getNodeValue() + " "
                            + className;
                    classAttribute.setNodeValue(value);

                }
                // setNamedItem attaches a newly created attribute; for an existing attribute it
                // sets the same node again.
                node.getAttributes().setNamedItem(classAttribute);
            }
        }
    }

    /**
     * Linear search of the relations list by synthetic id. A null id returns null at once, and
     * entries whose domain value is not a ContentSummary are skipped.
     */
    private ContentSummary getContentSummaryById(UUID pId) {
        if (pId == null) {
            return null;
        }

        ArrayListListModel<AbstractPropertyBinding> inlineBindings = getRelationsBinding()
                .getListModel();
        for (AbstractPropertyBinding inlineBinding : inlineBindings) {
            Object o = inlineBinding.getDomainValue();
            if (o instanceof ContentSummary) {
                ContentSummary cs = (ContentSummary) o;

                if (cs.getSyntheticID().equals(pId)) {
                    return cs;
                }
            }

        }
        return null;
    }

    /**
     * Removes the generated classes so the stored markup holds none of them. A null document, or
     * two failed lookups, does nothing.
     */
    private void removeClassAttributesFromInlineLinksIfPresent(Document pDocument) {
        if (pDocument == null) {
            return;
        }

        NodeList anchoreNodes = getInlineElements(pDocument, "a");
        NodeList imageNodes = getInlineElements(pDocument, "img");
        if (anchoreNodes == null && imageNodes == null) {
            return ;
        }

        // these operations are creating setter events, which we need to
        // ignore
        boolean ignoreEvents = isIgnoreEvents();
        setIgnoreEvents(true);
        // remove the class attributes for the anchor links iff present
        removeClassAttributesFromInlineLinksIfPresent(anchoreNodes);
        // remove the class attributes for the image nodes iff present
        removeClassAttributesFromInlineLinksIfPresent(imageNodes);

        // Restores the previous flag rather than clearing it, so a caller that already ignores
        // events keeps doing so.
        setIgnoreEvents(ignoreEvents);
    }

    /**
     * Every token that starts with the prefix is deleted up to the next whitespace. Writing P for
     * the prefix, "big Pdoc" becomes "big ", which is stripped to "big"; "Pdoc" alone leaves a
     * blank value, so the attribute is removed.
     */
    private void removeClassAttributesFromInlineLinksIfPresent(NodeList pNodes) {
        if (pNodes == null) {
            return;
        }
        for (int i = 0; i < pNodes.getLength(); i++) {
            Node node = pNodes.item(i);
            NamedNodeMap attributes = node.getAttributes();
            Node classAttribute = attributes.getNamedItem("class");
            if (classAttribute != null) {
                String value = classAttribute.getNodeValue();
                value = value.replaceAll(CSS_CLASS_PREFIX
                        + "(\\S)+", "");
                value = StringUtils.strip(value);
                // delete the attribute node
                if (StringUtils.isBlank(value)) {
                    attributes.removeNamedItem("class");
                } // keep the attribute node with value
                else {
                    classAttribute.setNodeValue(value);
                }
            }
        }
    }

    /**
     * Evaluates //name over the whole document with a fresh XPath on each call. Any failure is
     * logged and returns null, which callers treat as nothing to process.
     */
    private NodeList getInlineElements(Document pDocument, String pElement) {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        NodeList nodeList = null;
        try {
            XPathExpression expr = xPath.compile("//" + pElement);
            Object result = expr.evaluate(pDocument, XPathConstants.NODESET);
            nodeList = (NodeList) result;
        } catch (Exception e) {
            mLogger.log(Level.WARNING,
                    "Error while trying to remove the class attributes from anchor elements",
                    e);
        }
        return nodeList;
    }

    public boolean isValidXHTML() {
        return mValidXHTML;
    }

    /**
     * Stores the flag before firing, so listeners that call isValid see the new value.
     */
    public void setValidXHTML(boolean pValidXHTML) {
        PropertyChangeSupport propertyChangeSupport = getPropertyChangeSupport();
        boolean mValidXHTML = this.mValidXHTML;
        this.mValidXHTML = pValidXHTML;
        propertyChangeSupport.firePropertyChange(VALID_XHTML_PROPERTY,
                mValidXHTML, pValidXHTML);
    }

    /**
     * @see #setDomainValueImpl(Object)
     */
    @Override
    public String getDomainValue() {
        // The domain value is the body markup produced by XHTMLEditorUtil.getBodyXML, or null
        // before any document exists.
        Document document = getValue();
        if (document != null) {
            return getDocumentStringValue(document);
        }
        return null;
    }

    private String getDocumentStringValue(Document pDocument) {
        return XHTMLEditorUtil.getBodyXML(pDocument);
    }

    /**
     * @see #read()
     */
    protected void setDomainValueImpl(Object pValue) {
        setValueOnDocument(pValue);
    }

    private void setValueOnDocument(Object pValue) {
        // Null becomes the empty string. A value equal to the current body string returns early,
        // with no DOM change and no events.
        String text = pValue == null ? "" : String.valueOf(pValue);
        if (StringUtils.equals(text, getDomainValue())) {
            return;
        }

        Document document;
        try {
            // Parse errors are rethrown unchecked, so readImpl's callers see them as runtime
            // failures.
            document = createDocument(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // An existing document is required; readImpl only comes here when getValue is non-null.
        PSVIDocumentImplExt xhtmlDocument = (PSVIDocumentImplExt) getValue();
        UndoableEditManager undoableEditManager = xhtmlDocument
                .getUndoableEditManager();

        Node newBody = XHTMLToolkit.getBody(document);

        // While events are ignored, undo recording is off during the swap so programmatic loads
        // stay out of the undo history; the finally turns it back on even if the replacement
        // throws.
        if (isIgnoreEvents()) {
            undoableEditManager.setEnabled(false);
        }

        try {
            replaceBodyNode(xhtmlDocument, newBody);
        } finally {
            if (isIgnoreEvents()) {
                undoableEditManager.setEnabled(true);
            }
        }

        // For changes that are not ignored, a caret-move property fires and the pending undoable
        // edit is closed, so the body swap becomes its own undo step.
        if (!isIgnoreEvents()) {
            // signal a caret move and close the pending undoable edit
            getPropertyChangeSupport().firePropertyChange("hackCaretMoveEvent",
                    false, true);
            undoableEditManager.endUndoableEdit();
        }

        // Content that parsed into a document counts as valid XHTML, and the flag is reset after
        // any earlier invalid state.
        setValidXHTML(true);

        // The event carries the raw value passed in, not the normalized body string that
        // getDomainValue would return.
        getPropertyChangeSupport().firePropertyChange("domainValue",
                mDomainValue, mDomainValue = pValue);
    }

    /**
     * The body is replaced only when isEqualNode reports a difference. The new body comes from
     * another document, so it is deep-imported first; the replacement then triggers the DOM
     * listener if one is registered.
     */
    protected void replaceBodyNode(PSVIDocumentImplExt pXHTMLDocument,
                                   Node pNewBody) {
        Node oldBody = XHTMLToolkit.getBody(pXHTMLDocument);

        if (!oldBody.isEqualNode(pNewBody)) {
            pNewBody = pXHTMLDocument.importNode(pNewBody, true);
            oldBody.getParentNode().replaceChild(pNewBody, oldBody);
        }
    }

    @Override
    public boolean isEmpty() {
        String value = getDomainValue();

        if (value != null) {
            value = value.replaceAll("<([^> ]*)[^>]*>([^<]*)</\\1>", "$2");
        }

        return isBlank(value);
    }
    
    /**
     * Blank means null, empty, or every character is whitespace or a Unicode space character. The
     * second test is needed for the non-breaking space U+00A0, which Character.isWhitespace
     * rejects.
     */
    static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
        	// Special type of blank char - can not catch using method Character.isWhitespace(char)
			if (!Character.isWhitespace(str.charAt(i))
					&& !Character.isSpaceChar(str.charAt(i))) {
				return false;
			}
        }
        return true;
    }

    /**
     * Use this method to retrieve the {@link Module}s matching the
     * {@link URI} <code>http://xmlns.drasatia.com/2008/interface-hints</code>,
     * whose {@link Module#getElementName()} matches <code>pElementPattern</code>.
     * <br/>
     * In addition to this filtering, it is made sure that:
     * <ol>
     * <li>The {@link Module}s are defined on level of
     * {@link PropertyDescriptor}.</li>
     * <li>The {@link Module} has a <code>name</code> attribute, with a 
     * value matching <code>[a-zA-Z][a-zA-Z0-9\-_]*</code>
     * 
     * @param pPropertyDescriptor       {@link PropertyDescriptor} to fetch relevant {@link Module}s from
     *
     * @param pElementPattern           pattern for second part of the module element name, i.e. <code>interface-hints:pElementPattern</code>
     * @return                          Non-<code>Null</code>List of {@link Module}s
     */
    public static List<Module> getNamedXHTMLEditorModules(PropertyDescriptor pPropertyDescriptor, Pattern pElementPattern) {
        // Keeps the modules whose element name fully matches pElementPattern and whose trimmed
        // name attribute is a letter followed by letters, digits, hyphens or underscores, in their
        // original order. A name of " bold " passes as "bold", while "1col" or a missing name is
        // skipped.
        final List<Module> allModules =  pPropertyDescriptor.getModules(URI_INTERFACE_HINTS);
        final List<Module> result = new ArrayList<Module>(allModules.size());
        final Pattern namePattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9\\-_]*");
        
        for(final Module module : allModules) {
            if (!pElementPattern.matcher(module.getElementName()).matches()) {
                continue;
            }
            String name = (String) module.getAttributes().get("name");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            name = name.trim();
            if (!namePattern.matcher(name).matches()) {
                continue;
            }
            result.add(module);
        }
        
        return result;
    }

    /**
     * Emits one span rule per style-class module, declaring its style template and a toggle id of
     * custom-action plus the name. When a group attribute, or failing that a drop-down attribute,
     * is present, the rule also gets a group id. A set then yields one default :not(*) rule per
     * distinct group. Two modules with group "marks", for example, give two span rules and one
     * default rule, and the order of the default rules follows HashSet iteration.
     */
    private String createStyleTemplates() {
        final StringBuilder template = new StringBuilder();
        final Set<String> groups = new HashSet<String>();

        // matches() requires a full match, so only modules whose element name is exactly
        // style-class are used.
        for(final Module module : getNamedXHTMLEditorModules(getPropertyDescriptor(), Pattern.compile("style-class"))) {
            final String name = ((String) module.getAttributes().get("name")).trim();
            template.append("span.").append(name).append(" {\n")
            .append("  -ro-style-template: \"").append(name).append("\" inline; \n")
            .append("  -ro-style-template-toggle-id: \"").append("custom-action-").append(name).append("\";\n");
            
            String group = (String) module.getAttributes().get("group");
            if (StringUtils.isBlank(group)) {
                group = (String) module.getAttributes().get("drop-down");
            }
                
            if (!StringUtils.isBlank(group)) {
            	template.append("  -ro-style-template-group: \"").append("custom-action-group-").append(group.trim()).append("\";\n");
            }
            
            template.append("}\n\n");
            
            if (!StringUtils.isBlank(group)) {
            	groups.add(group);
            }
        }

        for(final String group : groups) {
            template.append("/* The ").append(group).append(" group's default action */\n")
            .append(":not(*) {\n")
            .append("   -ro-style-template: default;\n")
            .append("   -ro-style-template-group: \"").append(group).append("\";\n")
            .append("}\n\n");
        }
        
        return template.toString();
    }

    @Override
    public void read() {
        // Reads its own value first, then the relations, whose update then re-tags the freshly
        // read document.
        super.read();
        mRelationsBinding.read();
    }

    @Override
    public void writeTo(Object pBean) {
        writeTo(pBean, false);
    }
    
    @Override
    public void writeTo(Object pBean, boolean pIgnoreInvalid) {
        // The relations are written after the XHTML property, without the ignore-invalid option.
        super.writeTo(pBean, pIgnoreInvalid);
        mRelationsBinding.writeTo(pBean);
    }
    
    @Override
    public void bind(Object pBean) {
    	super.bind(pBean);
        // The shared relations binding may already be bound by another instance, so it is bound
        // only while unbound. The bean is used when it is a ContentBase; otherwise the context is
        // used when it is one.
        if (mRelationsBinding.getState() == BindingState.UNBOUND) {
            if (pBean instanceof ContentBase) {
                mRelationsBinding.bind(pBean);
            } else if (getContext() instanceof ContentBase) {
                mRelationsBinding.bind(getContext());
            }
        }
    }

    @Override
    public Object unbind() {
        // Drops the shared map entry for this Content, so a binding constructed later for the same
        // Content creates a fresh relations binding.
        if (getContext() instanceof Content) {
            Content content = (Content) getContext();
            if (contentRelationBindings.containsKey(content)) {
                contentRelationBindings.remove(content);
            }
        }
        if (mRelationsBinding.getState() != BindingState.UNBOUND) {
            mRelationsBinding.unbind();
        }
        return super.unbind();
    }

    /**
     * @see com.drasatia.swing.binding.PropertyBinding#readImpl(java.lang.Object)
     */
    @Override
    public void readImpl(Object pBean) throws Exception {
        final Object value;
        // Accepts a String, null, or a ContentBase whose property value is read; any other bean
        // type is rejected.
        if (pBean instanceof String || pBean == null) {
            value = pBean;
        } else if (pBean instanceof ContentBase) {
            // read the string value of the property from
            // <code>pBean</code>
            value = ((ContentBase) pBean).getProperty(getPropertyDescriptor());
        } else {
            throw new IllegalArgumentException("Expected String or ContentBase: "
                    + pBean.getClass());
        }

        // The first read builds a document and attaches the listener. Later reads swap the body of
        // the same document, which keeps its listener and undo manager.
        if (getValue() != null) {
            setValueOnDocument(value);
        } else {
            setValueNoBindingEvent(createAndPrepareDocument(value));
        }
    }

    /**
     * @see com.drasatia.swing.binding.PropertyBinding#writeImpl(java.lang.Object)
     */
    @Override
    public void writeImpl(Object pBean) throws Exception {
        // Only ContentBase beans are written; any other bean is ignored.
        if (pBean instanceof ContentBase) {
            ContentBase contentBase = (ContentBase) pBean;

            // Strips the generated classes from the live document before serializing, so the
            // editor's document loses them until the next relations update re-tags it.
            removeClassAttributesFromInlineLinksIfPresent(getValue());

            String value = getDomainValue();
            contentBase.setProperty(getPropertyDescriptor(), value);
        }
    }

    @Override
    protected boolean isValid() {
        // Invalid XHTML fails at once. Otherwise the value is valid when the descriptor has no
        // constraints or accepts the body string.
        if (!mValidXHTML) {
            return false;
        }

        PropertyDescriptor descriptor = getPropertyDescriptor();
        return descriptor.getConstraints().size() <= 0
                || descriptor.isValid(getDomainValue());
    }

    private Document createAndPrepareDocument(Object pValue)
            throws IOException, SAXException, TransformerException {
        PSVIDocumentImplExt document = createDocument(pValue);

        if (document != null) {
            // Removing before adding means the listener is never registered twice on the same
            // document.
            removeDOMListeners(document, mDOMListener);
            addDOMListeners(document, mDOMListener);
        }

        return document;
    }

    protected void addDOMListeners(PSVIDocumentImplExt pDocument,
            EventListener pDOMListener) {
        // add listener so it fires property change events
        if (pDocument != null && pDOMListener != null) {
            // Registered for DOMSubtreeModified in the bubbling phase, with useCapture false;
            // removeDOMListeners must pass the same flag to match it.
            pDocument.addEventListener("DOMSubtreeModified", pDOMListener,
                    false);
        }
    }

    protected void removeDOMListeners(PSVIDocumentImplExt pDocument,
            EventListener pDOMListener) {
        if (pDocument != null && pDOMListener != null) {
            pDocument.removeEventListener("DOMSubtreeModified", pDOMListener,
                    false);
        }
    }

    public PSVIDocumentImplExt createDocument(Object pValue)
            throws IOException, SAXException, TransformerException {
        XMLLoader loader = new XMLLoader();
        loader.setXHTML(true);

        // an empty value gets a paragraph holding a non-breaking space
        String xmlString = createXHTMLWrapper((pValue == null
                || StringUtils.isBlank((String) pValue)) ? "<p>\u00a0</p>"
                : pValue);

        InputSource inputSource = new InputSource(new StringReader(xmlString));
        XMLSource source = loader.load(inputSource);
        XMLProcessor xmlProcessor = new XMLProcessor();
        xmlProcessor.setCleanup(0);

        XMLContainer xmlContainer = xmlProcessor.process(source);
        PSVIDocumentImplExt document = xmlContainer == null ? null
                : xmlContainer.getDocument();

        // New documents are tagged and their undo recording is switched on; a null container
        // yields a null document.
        if (document != null) {
            addClassAttributesForInlineLinks(document);
            document.getUndoableEditManager().setEnabled(true);
        }

        return document;
    }

    /**
     * The format arguments follow the wrapper's placeholders in order: the four insets, the font
     * name, the font size, the custom CSS, the style templates, then the body value, which is
     * inserted as given.
     */
    private String createXHTMLWrapper(Object pValue) {
        final String customCSS = getCustomStyleFromPropertyDescriptor();
        Font defaultFont = FontUtil.getFontForTextProperty(
                getPropertyDescriptor(), mDefaultFont, false);

        return String.format(XHTML_WRAPPER_STRING, mDefaultInsets.top,
                mDefaultInsets.right, mDefaultInsets.bottom,
                mDefaultInsets.left, defaultFont.getName(),
                defaultFont.getSize(), customCSS, createStyleTemplates(), pValue);
    }

    private String getCustomStyleFromPropertyDescriptor() {
        Module styleModule = getPropertyDescriptor().getModule(
                Module.UI_MODULE_NAMESPACE, "style");
        // The CSS is the trimmed content of the UI style module, or empty when there is none.
        String customCSS = styleModule == null ? "" : styleModule.getContent()
                .trim();
        if (!StringUtils.isBlank(customCSS)) {
            StringReader cssReader = null;
            try {
                CSSOMParser parser = new CSSOMParser();
                // The handler throws on warnings as well as errors, so any parse complaint
                // discards all the custom CSS and logs it as severe. The parsed sheet itself is
                // not kept; parsing only validates the text.
                parser.setErrorHandler(new ErrorHandler() {

                    public void warning(CSSParseException pParseException)
                            throws CSSException {
                        throw pParseException;
                    }

                    public void fatalError(CSSParseException pParseException)
                            throws CSSException {
                        throw pParseException;
                    }

                    public void error(CSSParseException pParseException)
                            throws CSSException {
                        throw pParseException;
                    }
                });

                cssReader = new StringReader(customCSS);
                parser.parseStyleSheet(new org.w3c.css.sac.InputSource(
                        cssReader));
            } catch (Exception ex) {
                ContentStudio
                        .getInstance()
                        .getLogger()
                        .log(Level.SEVERE,
                                String.format(
                                        "Problem while parsing custom css for XHTML editor: %s",
                                        ex.getMessage()));
                customCSS = "";
            } finally {
                IOUtils.closeQuietly(cssReader);
            }
        }
        return customCSS;
    }
}
