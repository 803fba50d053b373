/*
 * Declares the operations on a tree of resources addressed by ResourceDescriptors: getting the
 * root, listing a directory, finding a parent, creating a directory, storing a local file,
 * renaming and deleting. Every operation can fail with CommunicationException or
 * ApplicationException.
 */
package no.dravivio.common;

import java.io.File;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;

/**
 * A view of a directory tree of resources.
 */
public interface DirectoryView
{
    ResourceDescriptor getRoot() throws CommunicationException, ApplicationException;

    ResourceDescriptor[] getResources(ResourceDescriptor dir) throws CommunicationException, ApplicationException;

    ResourceDescriptor getParentDirectory(ResourceDescriptor dir) throws CommunicationException, ApplicationException;

    ResourceDescriptor createDirectory(ResourceDescriptor parent, String dirName) throws CommunicationException,
            ApplicationException;

    ResourceDescriptor storeResource(ResourceDescriptor dir, File file) throws CommunicationException,
            ApplicationException;

    ResourceDescriptor renameResource(ResourceDescriptor resDescr, String newName) throws CommunicationException,
            ApplicationException;

    void deleteResource(ResourceDescriptor resDescr) throws CommunicationException, ApplicationException;

    /**
     * Takes an array so that several resources can be deleted in one call.
     */
    void deleteResources(ResourceDescriptor[] resDescrs) throws CommunicationException, ApplicationException;
}
