// Stand-in for RealObjects edit-on's EmbedReplacedElement: the base of replaced elements that paint an
// embedded object themselves.
package com.realobjects.xml.replacedElements;

public abstract class EmbedReplacedElement extends ReplacedElement {
}
