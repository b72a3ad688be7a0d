/*
 * Checks that SwingHelper.initialize calls the six phases of a UIInitSequence in a fixed order:
 * models, commands, components, listeners, layout, then state.
 */
package com.drasatia.swing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.junit.Test;

public class SwingHelperTest {

    @Test
    public void initializeRunsThePhasesInTheirOrder() {
        final List<String> phases = new ArrayList<String>();
        // Each phase only appends its name; getRootComponent returns null and every phase still
        // runs, so the sequence does not depend on having a root component.
        SwingHelper.initialize(new UIInitSequence() {
            public void initModels() {
                phases.add("models");
            }

            public void initCommands() {
                phases.add("commands");
            }

            public void initComponents() {
                phases.add("components");
            }

            public void initListeners() {
                phases.add("listeners");
            }

            public void initLayout() {
                phases.add("layout");
            }

            public void initState() {
                phases.add("state");
            }

            public JComponent getRootComponent() {
                return null;
            }
        });
        assertEquals(Arrays.asList("models", "commands", "components", "listeners", "layout", "state"), phases);
    }
}
