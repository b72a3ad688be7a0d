/*
 * Contract for a semantic analysis provider: it reports whether it handles a content descriptor
 * and builds a SemanticAnalyzer for that descriptor within a studio context.
 */
package com.drasatia.studio.semantic.spi;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.semantic.SemanticAnalyzer;

import java.net.URI;

public abstract interface SemanticAnalyzerSpi {
	public static final URI SEMANTIC_NAMESPACE = URI
			.create("http://xmlns.drasatia.com/2011/semantic");

	boolean supports(ContentDescriptor contentDescriptor);

	SemanticAnalyzer createSemanticAnalyzer(
			ContentDescriptor contentDescriptor, StudioContext studioContext);
}
