package com.drasatia.abdera;

import com.drasatia.abdera.metadata.MetadataConstants;
import com.drasatia.domain.lock.Lock;
import com.drasatia.domain.lock.ResourceLock;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Person;

/**
 * Converts locks to and from the Atom entries of the service's lock collections: the lock's
 * public URI is the entry id, its fragment a {@code metadata:fragment} (none for the whole item),
 * its description the summary and its owner the author.
 */
public class LockConverter {

    /**
     * @return the entry that requests the lock.
     */
    public Entry toEntry(Lock pLock) {
        // The entry carries only the summary and the fragment; toLock also reads the id and the
        // author.
        Entry entry = Abdera.getInstance().newEntry();
        // Only a ResourceLock has a description, and a null one leaves the summary out.
        if (pLock instanceof ResourceLock && ((ResourceLock) pLock).getDescription() != null) {
            entry.setSummary(((ResourceLock) pLock).getDescription());
        }
        // A null fragment means the whole item, so no extension is written.
        if (pLock.getFragment() != null) {
            entry.addSimpleExtension(MetadataConstants.FRAGMENT, pLock.getFragment());
        }
        return entry;
    }

    public Lock toLock(Entry pEntry) {
        // An entry without an author gives a lock whose owner is null.
        Person owner = pEntry.getAuthor();
        return new ResourceLock(AbderaUtils.toURI(pEntry.getId()), pEntry.getSimpleExtension(MetadataConstants.FRAGMENT),
                                pEntry.getSummary(), owner == null ? null : owner.getName());
    }
}
