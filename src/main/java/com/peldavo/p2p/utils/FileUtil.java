/*
 * Resolves a path under a parent directory, rejects any result that normalises outside it, then
 * creates the directories it needs.
 */
package com.peldavo.p2p.utils;

import com.peldavo.p2p.datafile.error.WorkspaceDirectoryError;

import java.io.File;
import java.nio.file.Path;

public class FileUtil {

	// Creates missing ancestors first, then the directory itself
	private static void createDirectory(File f) {
		if (f.exists())
			return;
		createDirectory(f.getParentFile());
		if (!f.mkdir()) {
			throw new WorkspaceDirectoryError();
		}
	}

	/**
	 * Backslashes become slashes and a leading slash is added, so ..\x becomes /../x, which
	 * normalises outside parent and throws WorkspaceDirectoryError. When isFile is true, only the
	 * parent directories are created.
	 */
	public static File makeDirectoriesAndGetFile(File parent, String fileStr, final boolean isFile) {
		fileStr = fileStr.trim();
		fileStr = fileStr.replace("\\","/");
		if (!fileStr.startsWith("/")) {
			fileStr = "/"+fileStr;
		}
		final File file = new File(parent.getAbsolutePath()+fileStr);
		final Path basePath = parent.getAbsoluteFile().toPath().normalize();
		if (!file.getAbsoluteFile().toPath().normalize().startsWith(basePath)) {
			throw new WorkspaceDirectoryError();
		}
		if (isFile)
			createDirectory(file.getParentFile());
		else
			createDirectory(file);

		return file;
	}
}
