package no.dravivio.common.resource;

/**
 * Serves the application's resources by type and id.
 */
public interface IResourceManager {
}
