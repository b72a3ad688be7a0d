/*
 * Computes, once in the constructor, a step-by-step edit script that turns the old URI list into
 * the new one. It first takes the set differences in each direction, then walks both lists with
 * two cursors, emitting NO_OP, DELETE or INSERT entries into mResult, which
 * getURIListWithOperation returns. A URI present in both lists but out of step is parked in
 * mMovedURIs after its delete, so its later insert is recognised. Whatever remains once either
 * list runs out is deleted or inserted in order.
 */
package com.drasatia.studio.core.util;

import com.drasatia.studio.core.section.NodeOperation;
import com.drasatia.studio.core.section.URIWithNodeOperation;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * A helper class to compare two lists of URI and determine the operation (no-op, insert or delete) performed on each path.
 * Moved items are reported as a delete followed by an insert.
 * The class returns a list of {@link URIWithNodeOperation} object consisting of 
 * the URI and the operation done on the old collection which resulted the present collection
 *
 */
public class URIListOperationHelper {

    private List<URI> mOldURIs;

    private List<URI> mNewURIs;

    /**
     * Holds the URIs found only in the new list; as a set, duplicates collapse.
     */
    private Set<URI> mAddedURIs;

    private Set<URI> mDeletedURIs;

    /**
     * Holds URIs already emitted as a delete while still present in the new list, waiting for
     * their insert.
     */
    private Set<URI> mMovedURIs = new HashSet<URI>();

    /**
     * Filled by the constructor; the getter hands out this same mutable list.
     */
    private List<URIWithNodeOperation> mResult = new ArrayList<URIWithNodeOperation>();

    public URIListOperationHelper(List<URI> pOldURIs, List<URI> pNewURIs) {
        Validate.notNull(pOldURIs, "Old URI list should not be null");
        Validate.notNull(pNewURIs, "New URI list should not be null");

        this.mOldURIs = pOldURIs;
        this.mNewURIs = pNewURIs;
        initialize();
    }

    private void initialize() {
        mAddedURIs = subtract(mNewURIs, mOldURIs);
        mDeletedURIs = subtract(mOldURIs, mNewURIs);
        prepareResult();
    }

    /**
     * A set difference, so a URI listed twice in one list and once in the other appears in neither
     * result.
     */
    private Set<URI> subtract(List<URI> pSubtractFrom, List<URI> pToBeSubtracted) {
        Set<URI> result = new HashSet<URI>(pSubtractFrom);
        result.removeAll(pToBeSubtracted);
        return result;
    }

    public List<URIWithNodeOperation> getURIListWithOperation() {
        return mResult;
    }

    private void prepareResult() {
        int i = 0, j = 0;
        // Example: old [a,b,c] and new [b,a,c] yield DELETE a (a parked as moved), NO_OP b, INSERT
        // a, NO_OP c.
        while (i < mOldURIs.size() && j < mNewURIs.size()) {
            URI firstURI = mOldURIs.get(i);
            URI secondURI = mNewURIs.get(j);

            URIWithNodeOperation uriWithNodeOperation;

            if (firstURI.equals(secondURI)) {
                uriWithNodeOperation = createItemForNoOp(firstURI);
                i++;
                j++;
            } else if (mDeletedURIs.contains(firstURI)) {
                uriWithNodeOperation = createItemForDeleteOp(firstURI);
                i++;
            } else if (mAddedURIs.contains(secondURI)) {
                uriWithNodeOperation = createItemForInsertOp(secondURI);
                j++;
            } else if (mMovedURIs.contains(secondURI)) {
                uriWithNodeOperation = createItemForInsertOp(secondURI);
                j++;
                mMovedURIs.remove(secondURI);
            } else {
                // Both URIs exist in both lists, so the old one is treated as moved out and parked
                // until the new side reaches it.
                uriWithNodeOperation = createItemForDeleteOp(firstURI);
                i++;
                mMovedURIs.add(firstURI);
            }
            mResult.add(uriWithNodeOperation);
        }
        // The loop stops when either cursor reaches its end, so only one of these two calls has
        // items left.
        publishRestOfTheOldItemsAsDeleted(i);
        publishRestOfTheNewItemAsInserted(j);
    }

    private URIWithNodeOperation createItemForNoOp(URI pURI) {
        return new URIWithNodeOperation(pURI, NodeOperation.NO_OP);
    }

    private URIWithNodeOperation createItemForDeleteOp(URI pURI) {
        return new URIWithNodeOperation(pURI, NodeOperation.DELETE);
    }

    private URIWithNodeOperation createItemForInsertOp(URI pURI) {
        return new URIWithNodeOperation(pURI, NodeOperation.INSERT);
    }

    private void publishRestOfTheOldItemsAsDeleted(int pStartIndex) {
        for (int i = pStartIndex; i < mOldURIs.size(); i++) {
            mResult.add(createItemForDeleteOp(mOldURIs.get(i)));
        }
    }

    private void publishRestOfTheNewItemAsInserted(int pStartIndex) {
        for (int i = pStartIndex; i < mNewURIs.size(); i++) {
            mResult.add(createItemForInsertOp(mNewURIs.get(i)));
        }
    }
}
