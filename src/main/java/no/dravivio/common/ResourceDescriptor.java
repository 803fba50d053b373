package no.dravivio.common;

import java.net.URL;

/**
 * Describes a resource or a directory by its URL.
 */
public interface ResourceDescriptor
{
    URL getURL();

    String getPath();

    String getName();

    boolean isDirectory();

    URL getThumbnail();
}
