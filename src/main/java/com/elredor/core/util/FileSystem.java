package com.elredor.core.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Gives the engine its files: APP_STORAGE is the application's bundled assets (read only) and
 * TEMPORARY_STORAGE the context's cache folder (read and write). Paths are relative to the root
 * of the storage type, "" being the root itself. Init once, end, then init again is allowed; every
 * instance call throws IllegalStateException while not initialized.
 */
public class FileSystem
{
	public enum StorageType
	{
		/** The application's bundled assets, read only. */
		APP_STORAGE,
		/** A writable folder whose contents the system may delete when it lacks space. */
		TEMPORARY_STORAGE
	}

	/** The URL under which the assets are read, e.g. by the web view. */
	private static final String APP_STORAGE_PATH = "file:///android_asset";

	private Context context;
	/**
	 * context is null exactly when this is false, so init after end needs a context again.
	 */
	private boolean initialized;

	public FileSystem()
	{
		this.context = null;
	}

	public void init(Context context)
	{
		if(context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}

		// A second init without end throws and keeps the first context.
		if(this.initialized == true)
		{
			throw new IllegalStateException("Trying to initialize an already initialized file system.");
		}

		this.context = context;
		this.initialized = true;
	}

	public void end()
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("Trying to end a non initialized file system.");
		}

		this.context = null;
		this.initialized = false;
	}

	public void setContext(Context context)
	{
		if(context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}

		this.checkInitialized();
		this.context = context;
	}

	/**
	 * The assets can only be read; the temporary storage is in the application's internal
	 * storage, which is always there for reading and writing.
	 */
	public static boolean isStorageAvailable(StorageType storageType, boolean writeAccess)
	{
		// Needs no init. Example: (APP_STORAGE, true) is false; (APP_STORAGE, false) and
		// TEMPORARY_STORAGE are true.
		return (storageType == StorageType.TEMPORARY_STORAGE) || (writeAccess == false);
	}

	/**
	 * The cache folder for TEMPORARY_STORAGE, and "file:///android_asset" (a URL, not a file
	 * system path) for APP_STORAGE.
	 */
	public String getAbsolutePathForStorageType(StorageType storageType)
	{
		this.checkInitialized();

		if(storageType == StorageType.APP_STORAGE)
		{
			return APP_STORAGE_PATH;
		}

		// Looked up on each call, so a context given to setContext takes effect at once.
		return this.context.getCacheDir().getAbsolutePath();
	}

	/**
	 * Creates the directory and all its missing parents. True when the directory is there
	 * afterwards; always false in the read only assets.
	 */
	public boolean createDirectory(StorageType storageType, String relativeDirectoryPath)
	{
		this.checkInitialized();

		if(storageType == StorageType.APP_STORAGE)
		{
			return false;
		}

		File directory = this.getFile(relativeDirectoryPath);

		// mkdirs() is false when the directory is already there, hence the isDirectory() check; a
		// file at that path gives false.
		return directory.mkdirs() || directory.isDirectory();
	}

	public boolean exists(StorageType storageType, String relativeFilePath)
	{
		return this.isFile(storageType, relativeFilePath) || this.isDirectory(storageType, relativeFilePath);
	}

	/**
	 * The size in bytes of the given file, 0 when it is missing or a directory.
	 */
	public long getFileSize(StorageType storageType, String relativeFilePath)
	{
		if(this.isFile(storageType, relativeFilePath) == false)
		{
			return 0;
		}

		if(storageType == StorageType.TEMPORARY_STORAGE)
		{
			return this.getFile(relativeFilePath).length();
		}

		// An asset's size is only known by reading it, so the whole file is loaded here.
		return this.loadFile(storageType, relativeFilePath).length;
	}

	public boolean isFile(StorageType storageType, String relativeFilePath)
	{
		this.checkInitialized();

		if(storageType == StorageType.TEMPORARY_STORAGE)
		{
			return this.getFile(relativeFilePath).isFile();
		}

		// Only files can be opened in the assets.
		try
		{
			// Opened only to see whether it exists; nothing is read.
			this.context.getAssets().open(relativeFilePath).close();
			return true;
		}
		catch(IOException exception)
		{
			return false;
		}
	}

	public boolean isDirectory(StorageType storageType, String relativeFilePath)
	{
		this.checkInitialized();

		if(storageType == StorageType.TEMPORARY_STORAGE)
		{
			return this.getFile(relativeFilePath).isDirectory();
		}

		// The assets hold no empty directories, so a directory is a path that lists something.
		return this.listAssets(relativeFilePath).length > 0;
	}

	/**
	 * The bytes of the given file, or null when it cannot be read (missing, or a directory).
	 */
	public byte[] loadFile(StorageType storageType, String relativeFilePath)
	{
		this.checkInitialized();

		try
		{
			InputStream inputStream;

			if(storageType == StorageType.APP_STORAGE)
			{
				// A streaming hint, as the stream is read once, front to back.
				inputStream = this.context.getAssets().open(relativeFilePath, AssetManager.ACCESS_STREAMING);
			}
			else
			{
				inputStream = new FileInputStream(this.getFile(relativeFilePath));
			}

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;

			while((read = inputStream.read(buffer)) != -1)
			{
				data.write(buffer, 0, read);
			}

			inputStream.close();

			// An empty file gives an empty array, not null, so null only means a failure.
			return data.toByteArray();
		}
		catch(IOException exception)
		{
			// FileNotFoundException is an IOException, so a missing file or a directory also ends
			// here.
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Cannot load the file " + relativeFilePath + ": " + exception);
			return null;
		}
	}

	/**
	 * Writes the data to the given file, replacing its contents. The directory must exist; the
	 * assets cannot be written.
	 */
	public void saveFile(StorageType storageType, String relativeFilePath, byte[] data) throws IOException
	{
		this.checkInitialized();

		if(storageType == StorageType.APP_STORAGE)
		{
			throw new IOException("The application storage is read only: " + relativeFilePath);
		}

		// FileOutputStream truncates an existing file and throws FileNotFoundException when the
		// directory is missing.
		FileOutputStream outputStream = new FileOutputStream(this.getFile(relativeFilePath));

		try
		{
			outputStream.write(data);
		}
		finally
		{
			// Closed even when the write throws.
			outputStream.close();
		}
	}

	/**
	 * Lists the given directory (nothing when it is missing). Only the elements whose name
	 * matches the whole regex are given (every element when it is null or empty). A full path is
	 * the given path joined with the name, so it can be passed back to the other methods.
	 */
	public String[] listContentsOfDirectory(StorageType storageType, String path, String regex, boolean showFiles,
			boolean showDirectories, boolean includeFullPathInResult)
	{
		ArrayList<String> result = new ArrayList<String>();

		this.listContents(result, storageType, path, regex, showFiles, showDirectories, includeFullPathInResult, false);

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Like listContentsOfDirectory, adding to the result, and then also lists every subdirectory
	 * (whether or not its name matches) the same way.
	 */
	public void listContentsOfDirectoryRecursive(ArrayList<String> result, StorageType storageType, String path,
			String regex, boolean showFiles, boolean showDirectories, boolean includeFullPathInResult)
	{
		this.listContents(result, storageType, path, regex, showFiles, showDirectories, includeFullPathInResult, true);
	}

	/**
	 * Replaces the Windows separator '\' with the file system one.
	 */
	public String fixAppStoragePath(String path)
	{
		// Example: a\b becomes a/b on Android.
		return path.replace('\\', File.separatorChar);
	}

	private void listContents(ArrayList<String> result, StorageType storageType, String path, String regex,
			boolean showFiles, boolean showDirectories, boolean includeFullPathInResult, boolean recursive)
	{
		this.checkInitialized();

		String[] names;

		if(storageType == StorageType.APP_STORAGE)
		{
			names = this.listAssets(path);
		}
		else
		{
			names = this.getFile(path).list();
		}

		// File.list() gives null when the path is not a directory or cannot be read; listAssets
		// never does.
		if(names == null)
		{
			return;
		}

		for(String name : names)
		{
			// Example: path "" and name "x" give "x"; path "img" and "a.png" give "img/a.png".
			String childPath = (path.length() == 0) ? name : path + File.separator + name;
			// For assets this lists the child again, one extra list call per element.
			boolean directory = this.isDirectory(storageType, childPath);
			// matches() needs the whole name: ".*\.png" takes "a.png", but "png" does not.
			boolean matches = (regex == null) || (regex.length() == 0) || name.matches(regex);

			if(matches && (directory ? showDirectories : showFiles))
			{
				result.add(includeFullPathInResult ? childPath : name);
			}

			// Recurses into every directory, whether or not it matched or was shown, to any depth.
			if(recursive && directory)
			{
				this.listContents(result, storageType, childPath, regex, showFiles, showDirectories,
						includeFullPathInResult, true);
			}
		}
	}

	private String[] listAssets(String path)
	{
		// A set, since several files of one subfolder give the same first part; it keeps their
		// order.
		LinkedHashSet<String> names = new LinkedHashSet<String>();

		try
		{
			for(String name : this.context.getAssets().list(path))
			{
				// Robolectric's asset manager also gives the files of the subfolders, with the rest
				// of their path; the first part of it is the element of this directory.
				names.add(name.split("/")[0]);
			}
		}
		catch(IOException exception)
		{
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Cannot list the assets in " + path + ": " + exception);
		}

		// After an error the array is empty, so isDirectory gives false.
		return names.toArray(new String[names.size()]);
	}

	private File getFile(String relativeFilePath)
	{
		// Every temporary path is resolved against the cache folder of the current context.
		return new File(this.context.getCacheDir(), relativeFilePath);
	}

	private void checkInitialized()
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("The file system has not been initialized yet.");
		}
	}
}
