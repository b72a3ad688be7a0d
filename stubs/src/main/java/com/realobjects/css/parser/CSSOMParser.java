// Stand-in for RealObjects edit-on's CSS parser, over the cssparser library: parses a style sheet,
// reporting its errors to the error handler.
package com.realobjects.css.parser;

import java.io.IOException;

import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleSheet;

public class CSSOMParser {

    private final com.steadystate.css.parser.CSSOMParser mParser =
        new com.steadystate.css.parser.CSSOMParser(new com.steadystate.css.parser.SACParserCSS3());

    public void setErrorHandler(ErrorHandler pHandler) {
        mParser.setErrorHandler(pHandler);
    }

    public CSSStyleSheet parseStyleSheet(InputSource pSource) throws IOException {
        return mParser.parseStyleSheet(pSource, null, null);
    }
}
