package com.elredor.core.util;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class FileSystem
{
	public enum StorageType
	{
		APP_STORAGE, TEMPORARY_STORAGE
	}

	public FileSystem()
	{
	}

	public void init(Context context)
	{
	}

	public void end()
	{
	}

	public void setContext(Context context)
	{
	}

	public static boolean isStorageAvailable(StorageType storageType, boolean writeAccess)
	{
		return false;
	}

	public String getAbsolutePathForStorageType(StorageType storageType)
	{
		return null;
	}

	public boolean createDirectory(StorageType storageType, String relativeDirectoryPath)
	{
		return false;
	}

	public boolean exists(StorageType storageType, String relativeFilePath)
	{
		return false;
	}

	public long getFileSize(StorageType storageType, String relativeFilePath)
	{
		return 0;
	}

	public boolean isFile(StorageType storageType, String relativeFilePath)
	{
		return false;
	}

	public boolean isDirectory(StorageType storageType, String relativeFilePath)
	{
		return false;
	}

	public byte[] loadFile(StorageType storageType, String relativeFilePath)
	{
		return null;
	}

	public void saveFile(StorageType storageType, String relativeFilePath, byte[] data) throws IOException
	{
	}

	public String[] listContentsOfDirectory(StorageType storageType, String path, String regex, boolean showFiles,
			boolean showDirectories, boolean includeFullPathInResult)
	{
		return new String[0];
	}

	public void listContentsOfDirectoryRecursive(ArrayList<String> result, StorageType storageType, String path,
			String regex, boolean showFiles, boolean showDirectories, boolean includeFullPathInResult)
	{
	}

	public String fixAppStoragePath(String path)
	{
		return path;
	}
}
