/*
 * Reads the inline settings of a property descriptor's UI module into options whose fields are
 * final. The constructor looks up the inline module, and Alignment reads the enabled and default
 * attributes of its nested alignment module, falling back to defaults when any level is absent.
 */
package com.drasatia.studio.core.editors.xhtml;

import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;

/**
 * All options for the inline widget. The option structure is hardcoded, and not
 * open for changes.
 *
 */
public final class InlineOptions {
   private static final String UI_INLINE = "inline";
   private static final String UI_ALIGNMENT = "alignment";
   private static final String UI_ENABLED = "enabled";
   private static final String UI_DEFAULT = "default";

   private final Alignment mAlignment;

   /**
    * Creates a new instance.
    * 
    * @param pPropertyDescriptor the property descriptor
    */
   public InlineOptions(final PropertyDescriptor pPropertyDescriptor) {
      // The module lookup may give null, and Alignment handles that case, so a descriptor without
      // inline settings still produces options.
      mAlignment =
            new Alignment(pPropertyDescriptor.getModule(Module.UI_MODULE_NAMESPACE,
                  UI_INLINE));
   }

   public Alignment getAlignment() {
      return mAlignment;
   }

   public static final class Alignment {
      public enum Value {
         TOP, LEFT, MIDDLE, RIGHT;

         /**
          * Lower-case names give the attribute spelling, so MIDDLE prints as "middle".
          */
         public String toString() {
            return super.toString().toLowerCase();
         }

         public static Value fromString(final String pString) {
            try {
               // Matching ignores case, and an unknown name such as "bottom" returns null instead
               // of throwing; the constructor never passes null here.
               return valueOf(pString.toUpperCase());
            } catch (final IllegalArgumentException e) {
               // Keep going
            }

            return null;
         }
      }

      private final boolean mEnabled;
      private final Value mDefault;

      private Alignment(final Module pInlineModule) {
         Module alignment =
               pInlineModule == null ? null : pInlineModule.getModule(Module.UI_MODULE_NAMESPACE,
                     UI_ALIGNMENT);
         String enabled =
               alignment == null ? null : (String) alignment.getAttributes().get(UI_ENABLED);
         String defaultValue =
               alignment == null ? null : (String) alignment.getAttributes().get(UI_DEFAULT);

         // Alignment stays enabled unless the attribute is "false" in any letter case, so a
         // missing module, a missing attribute or a value such as "no" all leave it enabled.
         mEnabled = !Boolean.FALSE.toString().equalsIgnoreCase(enabled);
         // A missing or unrecognised default gives null, meaning there is no default alignment.
         mDefault = defaultValue == null ? null : Value.fromString(defaultValue);
      }

      public boolean isEnabled() {
         return mEnabled;
      }

      public Value getDefault() {
         return mDefault;
      }
   }
}
