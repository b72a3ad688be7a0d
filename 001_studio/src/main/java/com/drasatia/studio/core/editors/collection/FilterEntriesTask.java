/*
 * Background task that narrows a list of Atom entries to those whose plain-text title contains the
 * given text. Matching ignores case and any whitespace around the search text.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.studio.core.StudioTask;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.abdera.model.Entry;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class FilterEntriesTask extends
                               StudioTask<List<Entry>, Void>
{
    private final String mText;
    private final List<Entry> mEntries;
    
    public FilterEntriesTask(String pText, List<Entry> pEntries)
    {
        super("com.drasatia.studio.core.editors.collection.FilterEntriesTask",
              false);
        Validate.notNull(pText, "Text may not be null");
        Validate.notNull(pEntries, "Entries may not be null");
        // The text is trimmed once here, so " foo " matches a title such as "My Foo List".
        mText = pText.trim();
        mEntries = pEntries;
    }
    
    @Override
    protected List<Entry> doInBackground() throws Exception
    {
        if (StringUtils.isEmpty(mText))
        {
            // Blank text means no filter: the given list itself is returned, not a copy.
            return mEntries;
        }
        
        // An entry whose plain-text title comes back null never matches, since containsIgnoreCase
        // returns false for a null string.
        Collection<Entry> entries = Collections2.filter(mEntries,
                                                        new Predicate<Entry>()
                                                        {
                                                            @Override
                                                            public boolean apply(Entry pEntry)
                                                            {
                                                                return StringUtils.containsIgnoreCase(AbderaUtils.getPlainTextTitle(pEntry),
                                                                                                      mText);
                                                            }
                                                        });
        
        // Collections2.filter returns a live view, so it is copied into a new list for the result.
        return new ArrayList<Entry>(entries);
    }
}
