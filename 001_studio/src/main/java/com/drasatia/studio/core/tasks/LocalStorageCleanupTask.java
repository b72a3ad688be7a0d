/*
 * Deletes files in the application's local storage directory whose last change is older than one
 * calendar month before the run, and logs each decision. Only regular files directly in that
 * directory are considered; subdirectories and their contents are left alone.
 */
package com.drasatia.studio.core.tasks;

import com.drasatia.studio.core.ContentStudio;

import java.io.File;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.filefilter.FileFileFilter;

public class LocalStorageCleanupTask implements Runnable
{
    protected final Logger mLogger = Logger.getLogger(getClass().getName());
    private final ContentStudio mContentStudio;

    public LocalStorageCleanupTask(ContentStudio pContentStudio)
    {
        mContentStudio = pContentStudio;
    }

 
    @Override
    public void run()
    {
        // Get the directory
        File directory = mContentStudio.getContext().getLocalStorage().getDirectory();
        
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day when the previous month is shorter. Run on the 31st after a
        // 30-day month, the cutoff falls on the 30th at the same time of day.
        calendar.add(Calendar.MONTH, -1);
        
        if (mLogger.isLoggable(Level.INFO))
        {
            mLogger.info(String.format("Cleaning up local storage: '%s'. Files not modified since '%s' will be deleted", 
                directory.getAbsolutePath(), calendar.getTime()));
        }
        
        long limit = calendar.getTimeInMillis();
        // Iterate over all files
        for (File file : directory.listFiles((java.io.FileFilter) FileFileFilter.FILE))
        {
            // A file must be strictly older than the cutoff; one modified exactly at the cutoff is
            // kept.
            if (file.lastModified() < limit)
            {
                if (mLogger.isLoggable(Level.INFO))
                {
                    mLogger.info(String.format("'%s' has not been modified for a long time. Will delete it", 
                        file.getAbsolutePath()));
                }
                
                // A failed delete is only logged, and the loop carries on with the remaining
                // files.
                if (!file.delete())
                {
                    mLogger.info(String.format("Unable to delete file: '%s'", file.getAbsolutePath()));
                }
            }
            else
            {
                if (mLogger.isLoggable(Level.FINE))
                {
                    mLogger.fine(String.format("'%s' has been updated recently. Will not delete it", 
                        file.getAbsolutePath()));
                }
            }
        }
    }
}
