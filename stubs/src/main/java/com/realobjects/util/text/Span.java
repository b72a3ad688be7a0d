// Stand-in for RealObjects edit-on's Span: a styled stretch of view text. The studio only names the
// type (in ViewEditableCharSequence, which nothing implements).
package com.realobjects.util.text;

public class Span {
}
