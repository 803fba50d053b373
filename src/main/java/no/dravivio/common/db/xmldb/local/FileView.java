/*
 * Serves resources from one root directory: getFile resolves every id against that root, and a
 * null id means the root itself. The listing methods return paths relative to the root, which get
 * and insert accept back as ids. get returns a String when the bytes look like XML and a byte[]
 * otherwise, while insert accepts only those two types. Directories are created and removed one
 * level at a time, and query is not supported.
 */
package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.db.IHierarchicalDataview;
import no.dravivio.common.msg.DatabaseException;

/**
 * DataView for file system (JavaBased)
 */
public class FileView<T> implements IHierarchicalDataview<T> {
	private final File rootDir;
	private final String pluginId;

	public FileView(final File root, final String pluginId) {
		rootDir = root;
		this.pluginId = pluginId;
	}

	/** {@inheritDoc} */
	public List<String> getDirectoryList(String path) throws DatabaseException {
		List<String> list = new ArrayList<String>();
		File file = getFile(path);
		File[] fileList = file.listFiles();
		if (null != fileList) {
			for (File f : fileList) {
				if (f.isDirectory()) {
					//remove the rootDir prefix.
					String childPath = f.getPath();
					String rootPath = rootDir.getPath();
					if (childPath.startsWith(rootPath)) {
						// Drops the root path plus one separator, so with root "data" the child
						// "data/a" becomes "a", which getFile resolves back to the same directory.
						childPath = childPath.substring(rootPath.length() + 1);
					}
					list.add(childPath);
				}
			}
		}
		return list;
	}

	private File getFile(String path) {
		File file;
		if (null != path) {
			file = new File(rootDir,path);
		} else {
			file = rootDir;
		}
		return file;
	}

	/** {@inheritDoc} */
	public List<String> getResourceList(String path) throws DatabaseException {
		List<String> list = new ArrayList<String>();
		File file = getFile(path);
		File[] fileList = file.listFiles();
		if (null != fileList) {
			for (File f : fileList) {
				if (f.isDirectory() == false) {
					//remove the rootDir prefix
					String childPath = f.getPath();
					String rootPath = rootDir.getPath();
					if (childPath.startsWith(rootPath)) {
						// Same prefix stripping as in getDirectoryList, so the names returned can
						// be passed straight to get, insert or delete.
						childPath = childPath.substring(rootPath.length() + 1);
					}
					list.add(childPath);
				}
			}
		}
		return list;
	}

	/** {@inheritDoc} */
	public boolean isDirectory(String path) throws DatabaseException {
		File file = getFile(path);
		boolean isDir = file.isDirectory();
		return isDir;
	}

	/** {@inheritDoc} */
	public boolean delete(String id, Object value) throws IllegalArgumentException, DatabaseException {
		File file = getFile(id);
		boolean isDeleted = file.delete();
		return isDeleted;
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"unchecked"})
	public T get(String resId) throws DatabaseException {
		File target = getFile(resId);
		T value;
		// A missing path or a directory yields null rather than an exception.
		if (target.isFile() && target.exists()) {
			FileInputStream file = null;
			byte[] contents;
			try {
				file = new FileInputStream(target);
				contents = file.readAllBytes();
			} catch (java.io.IOException e) {
				throw new DatabaseException(e.getMessage(), e);
			} finally {
				if (file != null)
					try { file.close(); } catch (java.io.IOException ioe) { }
			}
			if (isXml(contents)) {

				// Decoded with the platform default charset, which matches how insert encodes
				// String values.
				value = (T) new String(contents);
			} else {
				value = (T) contents;
			}
		} else {
			value = null;
		}
		return value;
	}

	public String getPluginId() {
		return pluginId;
	}

	/** {@inheritDoc} */
	public boolean insert(final String id, final Object value, final boolean createOrReplace) throws DatabaseException,IllegalArgumentException {
		File target = getFile(id);

		try {
			// Without createOrReplace an existing target is left untouched and false is returned;
			// with it, FileOutputStream truncates the old content.
			if (!createOrReplace && target.exists()) {
				return false;
			}
			// Checking the type before the stream is opened means an unsupported value neither
			// creates nor truncates the file.
			if (!(value instanceof String) && !(value instanceof byte[])) {
				throw new DatabaseException(301);
			}
			try (FileOutputStream file = new FileOutputStream(target)) {
				if (value instanceof String) {
					file.write(((String)value).getBytes());
				} else if (value instanceof byte[]) {
					file.write((byte[])value);
				} else {
					throw new DatabaseException(301);
				}
				file.flush();
			}
			return true;
		} catch (IOException ioe) {
			throw new DatabaseException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Local files cannot be queried.
	 * @return n/a
	 * @exception UnsupportedOperationException always
	 */
	@SuppressWarnings({"unchecked"})
	public AxxIterator<T> query(String query) throws DatabaseException {
		throw new UnsupportedOperationException("query not supported for file system");
	}

	/** {@inheritDoc} */
	public int size(String path) throws DatabaseException {
		// Counts only the plain files directly under path, without recursing into subdirectories.
		return getResourceList(path).size();
	}


	private boolean isXml(byte[] contents) {
		boolean rc = false;
		boolean ws = true;
		//read until you find a '<' which means it is XML.
		//if the begining are only whitespace, we continue till we find some
		//other character: either xml or binary.
		if ((null != contents) && (0 < contents.length)) {
			// The loop stops at the first '<' or the first other non-whitespace character, so "
			// <a/>" gives true and "  x<" gives false. Bytes above 127 become high chars that are
			// not whitespace, so such data counts as binary.
			for (int i=0; i<contents.length && !rc && ws; i++) {
				byte b = contents[i];
				char c = (char)b;
				if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
					ws = false;
				}
				if (c =='<') {
					rc = true;
				}
			}
		}
		return rc;
	}

	/** {@inheritDoc} */
	public boolean createDirectory(final String name) {
		File newDir = getFile(name);
		// mkdir creates only the last level and returns false if the parent is missing or the
		// directory already exists.
		boolean created = newDir.mkdir();
		return created;
	}

	/** {@inheritDoc} */
	public boolean deleteDirectory(final String name) {
		File dir = getFile(name);
		// File.delete removes a directory only when it is empty and otherwise returns false.
		boolean deleted = dir.delete();
		return deleted;
	}



	@Override
	public String toString() {
		return "FileView " + getPluginId() + " [" + rootDir.getPath() + "]";
	}
}
