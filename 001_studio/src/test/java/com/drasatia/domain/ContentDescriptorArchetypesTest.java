/*
 * Tests that the STATE and CONTENT_STATE archetypes share one property name, while hasProperty
 * tells them apart by the kind of descriptor. typeWith builds a story type holding a single
 * property; the test fills it once with a StatePropertyDescriptor and once with a
 * SingleSelectionPropertyDescriptor, and checks each archetype against both.
 */
package com.drasatia.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ContentDescriptorArchetypesTest {

    private static ContentDescriptor typeWith(PropertyDescriptor pState) {
        return new ContentDescriptorBuilder("com.example.story")
            .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Arrays.asList(pState))).toContentDescriptor();
    }

    @Test
    public void theLegacyStateAndTheWorkflowStateAreOnePropertyOfTwoKinds() {
        // A workflow state named after CONTENT_STATE, with one allowed state URI.
        PropertyDescriptor workflow = new StatePropertyDescriptor(ContentDescriptorArchetypes.CONTENT_STATE.getName(),
            Object.class, Collections.singletonList(URI.create("state/draft")));
        ContentDescriptor type = typeWith(workflow);
        // Looking up by STATE's name returns this very descriptor, so both archetypes use the same
        // name.
        assertSame(workflow, type.getPropertyDescriptor(ContentDescriptorArchetypes.STATE.getName()));
        assertTrue(type.hasProperty(ContentDescriptorArchetypes.CONTENT_STATE));
        // The name matches, but hasProperty also checks the kind, so a workflow state is not taken
        // for the legacy STATE.
        assertFalse(type.hasProperty(ContentDescriptorArchetypes.STATE));

        ContentDescriptor legacy = typeWith(new SingleSelectionPropertyDescriptor<String>(
            ContentDescriptorArchetypes.STATE.getName(), String.class, Collections.<EnumerationOption>emptyList()));
        assertTrue(legacy.hasProperty(ContentDescriptorArchetypes.STATE));
        assertFalse(legacy.hasProperty(ContentDescriptorArchetypes.CONTENT_STATE));
    }
}
