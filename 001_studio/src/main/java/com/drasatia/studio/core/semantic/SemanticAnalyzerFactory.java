/*
 * Picks a semantic analyzer for a content descriptor from the providers ServiceLoader finds,
 * passing each provider the studio context captured when the class loads.
 */
package com.drasatia.studio.core.semantic;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.core.ContentStudio;
import com.drasatia.studio.semantic.SemanticAnalyzer;
import com.drasatia.studio.semantic.spi.SemanticAnalyzerSpi;

import java.util.ServiceLoader;

public final class SemanticAnalyzerFactory {
  private static final ServiceLoader<SemanticAnalyzerSpi> SERVICE_LOADER = ServiceLoader.load(SemanticAnalyzerSpi.class );
  /**
   * Read during class initialization, so ContentStudio.getInstance() must be ready the first time
   * this factory is touched.
   */
  private static final StudioContext STUDIO_CONTEXT = ContentStudio.getInstance().getStudioContext();
  
  private SemanticAnalyzerFactory() {
    // Only static methods.
  }

  /**
   * The first provider in ServiceLoader order whose supports() accepts the descriptor builds the
   * analyzer; null means none did.
   */
  public static SemanticAnalyzer createSemanticAnalyzer(ContentDescriptor pContentDescriptor) {
    for (SemanticAnalyzerSpi semanticAnalyzerSpi : SERVICE_LOADER) {
      if (semanticAnalyzerSpi.supports(pContentDescriptor)) {
        return semanticAnalyzerSpi.createSemanticAnalyzer(pContentDescriptor, STUDIO_CONTEXT);
      }
    }
    return null;
  }
}
