/*
 * Stores string-keyed maps as UTF-8 JSON text in a Storage, one entry per key. put serialises the
 * map with JSONMap after checking the key, get and getDefault read from the user and system
 * locations and parse through toJSONMap, remove deletes the entry, and exists probes it by opening
 * it. A missing entry reads as an empty map. Other I/O failures are wrapped in
 * RoamingProfileException with the key in the message.
 */
package com.drasatia.studio.core.roaming;

import com.drasatia.client.webservice.Storage;
import com.drasatia.common.util.JSONMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class DefaultRoamingProfile implements RoamingProfile
{
    private static final String UTF_8 = "UTF-8";
    /**
     * Keys must start with a letter or digit, followed by letters, digits, hyphens or dots:
     * "layout.main-1" passes, while ".hidden" or "a/b" do not. Only put checks this, and a
     * rejected key throws IllegalArgumentException.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9\\-\\.]*");
    private final Storage mStorage;

    public DefaultRoamingProfile(final Storage pStorage)
    {
        mStorage = pStorage;
    }

    @Override
    public void put(final String pKey, final Map<String, Object> pValue)
            throws RoamingProfileException
    {
        Validate.isTrue(KEY_PATTERN.matcher(pKey).matches(), "key is not allowed: ", pKey);
        final JSONMap map = new JSONMap(pValue);
        OutputStream output = null;
        try
        {
            output = mStorage.openOutputFile(pKey);
            output.write(map.toString().getBytes(UTF_8));
            // Closing inside the try means a failed close is reported as a
            // RoamingProfileException; the close in finally covers the path where opening or
            // writing failed.
            output.close();
        }
        catch (final IOException e)
        {
            throw new RoamingProfileException(String.format("Error in storing roaming profile for key \"%s\"", pKey), e);
        }
        finally
        {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * A null stream, blank content, or text that does not start with "{" after trimming all yield
     * an empty map, with no parse attempted.
     */
    private JSONMap toJSONMap(final InputStream pInput) throws IOException
    {
        if (pInput != null)
        {
            final String jsonContent = IOUtils.toString(pInput, UTF_8);
            if (!StringUtils.isBlank(jsonContent) && jsonContent.trim().startsWith("{"))
            {
                return new JSONMap(jsonContent.trim());
            }
        }
        return new JSONMap();
    }

    @Override
    public Map<String, Object> getDefault(String pKey) throws RoamingProfileException
    {
        InputStream input = null;
        try
        {
            input = mStorage.openSystemInputFile(pKey);
            return toJSONMap(input);
        } catch (final FileNotFoundException e)
        {
            // A missing default becomes an empty map, so callers cannot tell it apart from a
            // stored empty map.
            return new JSONMap();
        } catch (IOException e)
        {
            throw new RoamingProfileException(String.format("Error in loading default-roaming-profile for key \"%s\"", pKey), e);
        } finally
        {
            IOUtils.closeQuietly(input);
        }
    }

    @Override
    public Map<String, Object> get(final String pKey) throws RoamingProfileException
    {
        InputStream input = null;
        try
        {
            input = mStorage.openInputFile(pKey);
            return toJSONMap(input);
        } catch (final FileNotFoundException e)
        {
            // As in getDefault, a missing entry reads as an empty map rather than an error.
            return new JSONMap();
        } catch (IOException e)
        {
            throw new RoamingProfileException(String.format("Error in loading roaming profile for key \"%s\"", pKey), e);
        } finally
        {
            IOUtils.closeQuietly(input);
        }
    }

    @Override
    public void remove(final String pKey) throws RoamingProfileException
    {
        try
        {
            mStorage.deleteFile(pKey);
        } catch (final IOException e)
        {
            throw new RoamingProfileException(String.format("Error in removing roaming profile for key \"%s\"", pKey), e);
        }
    }

    @Override
    public boolean exists(final String pKey) throws RoamingProfileException
    {
        InputStream input = null;
        try
        {
            try
            {
                input = mStorage.openInputFile(pKey);
                // Opening the entry is the whole test; the content is never read, and the finally
                // block closes the stream.
                return true;
            }
            catch (final FileNotFoundException e)
            {
            }
            catch (final IOException e)
            {
                throw new RoamingProfileException(String.format("Error in checking roaming profile for key \"%s\"", pKey), e);
            }
            // Reached only after FileNotFoundException, so a missing entry reports false while
            // other I/O errors propagate wrapped.
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(input);
        }
    }

}
