package no.dravivio.common.db;

import java.util.List;

/**
 * A dataview with directories. Listed paths are relative to its root.
 */
public interface IHierarchicalDataview<T> extends IDataview<T> {

	public List<String> getDirectoryList(String path);

	public List<String> getResourceList(String path);

	public boolean isDirectory(String path);

	public boolean createDirectory(String name);

	public boolean deleteDirectory(String name);
}
