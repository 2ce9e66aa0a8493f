/*
 * Reduces file names to their last path element and extracts extensions from them.
 */
package de.solnotor.bpc.util;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FilenameUtil {
	
	public static String sanitizeFilename(String fileName) {
		if (StringUtil.isNullOrEmpty(fileName)) {
			return null;
		}
		// Backslashes become slashes so "dir\a.txt" yields "a.txt" on any platform.
		String fileNameWithNormalizedPathSeparators = fileName.replace('\\', '/');
		Path fileNamePath = Paths.get(fileNameWithNormalizedPathSeparators).getFileName();
		return fileNamePath == null ? null : fileNamePath.toString();
	}

	public static String extractFileExtension(String filename) {
		String extension = "";
		if (filename != null) {
			int lastDotIdx = filename.lastIndexOf('.');
			// Text after the last dot: "x.tar.gz" gives "gz"; no dot gives empty.
			if (lastDotIdx != -1) {
				extension = filename.substring(lastDotIdx + 1);
			}
		}
		return extension;
	}
	
}
