/*
 * Parses a draft state document and checks that StateHelper turns its choices into workflow
 * actions. The ordinary choice comes first, a null entry follows, and the expert choice comes
 * last. Each action's key and name come from the choice's name and label, and performing it hands
 * the choice's action value to the callback's save.
 */
package com.drasatia.studio.core.editors.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.studio.core.editors.DefaultPropertyEditorFactoryTest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import nu.xom.Builder;
import nu.xom.Element;

import org.junit.BeforeClass;
import org.junit.Test;

public class StateHelperTest {

    /**
     * Two choices: "publish" is marked with the expert hint, and "submit" is not.
     */
    private static final String DRAFT =
        "<cs:state xmlns:cs='http://xmlns.drasatia.com/2013/content-state' xmlns:ui='http://xmlns.drasatia.com/2008/interface-hints'>"
        + "<cs:name>draft</cs:name><ui:label>Draft</ui:label><cs:choices><ui:label>Workflow</ui:label>"
        + "<cs:choice><cs:name>publish</cs:name><ui:label>Publish</ui:label><cs:action>published</cs:action><ui:expert/></cs:choice>"
        + "<cs:choice><cs:name>submit</cs:name><ui:label>Submit for review</ui:label><cs:action>submitted</cs:action></cs:choice>"
        + "</cs:choices></cs:state>";

    @BeforeClass
    public static void launch() throws Exception {
        // Runs the other test class's launch before any test here.
        DefaultPropertyEditorFactoryTest.launch();
    }

    @Test
    public void theWorkflowOffersTheChoicesOfTheStateDocumentAndAChoiceSavesItsAction() throws Exception {
        // Only the choices element is handed to StateHelper, looked up in the content-state
        // namespace.
        Element choices = new Builder().build(new StringReader(DRAFT)).getRootElement()
            .getFirstChildElement("choices", StateHelper.CS_NS);
        final List<String> saved = new ArrayList<String>();
        // The callback records each saved action, so that the test can see what a choice saves.
        List<WorkflowAction> actions = StateHelper.getActions(choices, null, new WorkflowAction.Callback() {
            public boolean canSave() {
                return true;
            }

            public void save(String pAction) {
                saved.add(pAction);
            }

            public void cancel() {
            }
        });

        // the choice for experts comes last, apart from the others
        assertEquals(3, actions.size());
        assertEquals("submit", actions.get(0).getKey());
        assertEquals("Submit for review", actions.get(0).getValue(Action.NAME));
        // The null entry separates the ordinary choices from the expert ones.
        assertNull(actions.get(1));
        assertEquals("publish", actions.get(2).getKey());

        // Performing "submit" saves its action value, "submitted", not its name.
        actions.get(0).actionPerformed(null);
        assertEquals(Arrays.asList("submitted"), saved);
    }
}
