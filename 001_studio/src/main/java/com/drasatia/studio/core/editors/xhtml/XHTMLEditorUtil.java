/*
 * Serializes the body element of an XHTML DOM document to a string, keeping only its inner markup,
 * and reads an element's id attribute as a UUID. Both methods return null where nothing can be
 * produced.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.common.util.xml.W3CDOMSerializer;
import com.realobjects.xml.sourceloader.XHTMLToolkit;

import java.io.StringWriter;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

// a utility class for the Drasatia XHTML editor
public abstract class XHTMLEditorUtil {

  private static final String BODY_START = "<body>";
  private static final String BODY_END = "</body>";

  protected static final Logger LOGGER = Logger.getLogger(XHTMLEditorUtil.class.getName());

  /**
   * Serialize the body of a Document to String
   */
  public static String getBodyXML(Document pDocument) {
    if (pDocument != null) {
      StringWriter writer = new StringWriter();
      W3CDOMSerializer serializer = new W3CDOMSerializer(writer);
      serializer.serialize((Node) XHTMLToolkit.getBody(pDocument));
      return removeBodyTag(writer.toString());
    }
    return null;
  }

  // strip the enclosing body tags from the serialized body
  private static String removeBodyTag(String bodyXML) {
    // Searches for the start tag without its closing bracket, so a body tag carrying attributes
    // still matches; e.g. "<body class=\"x\">hi</body>" gives start 16, end 18 and returns "hi".
    int tagStart = bodyXML.indexOf(BODY_START.substring(0, BODY_START.length() - 1));
    int start = bodyXML.indexOf('>', tagStart) + 1;
    int end = bodyXML.lastIndexOf(BODY_END);
    // A slash before the bracket means a self-closing "<body/>"; a missing closing tag makes end
    // -1; both yield an empty string.
    if ((start >= 2 && bodyXML.charAt(start - 2) == '/') || end < start) {
      return "";
    }
    bodyXML = bodyXML.substring(start, end);
    return bodyXML;
  }

  public static UUID getNodeId(Node pNode) {
    Node id = pNode.getAttributes().getNamedItem("id");
    if (id != null) {
      String idValue = id.getNodeValue();
      // Only one leading underscore is stripped before parsing; an unparsable value is logged and
      // gives null.
      if (idValue.startsWith("_")) {
        idValue = idValue.substring(1);
      }
      // create a UUID instance from the node id
      try {
        return UUID.fromString(idValue);
      } catch (IllegalArgumentException e) {
        LOGGER.warning(String.format("Exception occurred while creating UUID from %s: %s ",
            idValue, e.getMessage()));
        return null;
      }
    } else {
      return null;
    }
  }

}
