package com.drasatia.domain;

/**
 * A content item: the values of the properties of its content type.
 */
public class Content extends ContentBase {

    public Content(ContentDescriptor pDescriptor) {
        super(pDescriptor);
    }

    /**
     * @return an independent copy of this item, to be edited or saved.
     */
    public Content copy() {
        Content copy = new Content(getDescriptor());
        // The values pass through copyValue, so the copy shares no list, map or summary with this
        // item.
        copy.sync(this);
        return copy;
    }

    /**
     * Takes over the values of another copy of this item (of the same content type).
     */
    public void sync(Content pContent) {
        syncProperties(pContent);
    }

    /**
     * Takes over the values of an item of another content type, for the properties both types
     * have with the same name and value type.
     */
    public void transfer(Content pContent) {
        // Only properties both types have by name and whose value types fit are taken over; all
        // others keep their current value.
        for (PropertyDescriptor descriptor : getDescriptor()) {
            PropertyDescriptor other = pContent.getDescriptor().getPropertyDescriptor(descriptor.getName());
            if (other != null && fits(descriptor, other)) {
                setProperty(descriptor, copyValue(pContent.getProperty(other)));
            }
        }
    }

    private static boolean fits(PropertyDescriptor pOurs, PropertyDescriptor pTheirs) {
        // Lists must also agree on their element descriptors, checked recursively: a list of Link
        // never fits a list of ContentSummary.
        if (!pOurs.getType().equals(pTheirs.getType())) {
            return false;
        }
        if (pOurs instanceof ListPropertyDescriptor && pTheirs instanceof ListPropertyDescriptor) {
            return fits(((ListPropertyDescriptor) pOurs).getElementDescriptor(),
                        ((ListPropertyDescriptor) pTheirs).getElementDescriptor());
        }
        return true;
    }
}
