/*
 * Three independent static path checks, each logging its reason through the given SGLogger and
 * returning a boolean; CheckForSpecialCharacters returns true for a refused path, while the other
 * two return true for an accepted one.
 */
package com.talvovik.SecurityCheckUtil;

import com.talvovik.SGLogger.SGLogger;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Checks a chunk path before it is read, rewritten or deleted: it must lie in its repository, end
 * in a known metadata or chunk extension, and hold no characters that let a path escape.
 */
public class SecurityCheckUtil {
	static final String[] VALID_EXTENSIONS = { ".sgcf", ".blkinfo", ".db", ".bdm", ".fbm" };
	static final String[] SPECIAL_CHARACTERS = { "..", "~", ";", "|", "&", "$", "`", "\n", "\r", "\0" };

	/**
	 * True when the normalized path holds the repository name as one of its folders, e.g.
	 * "/data/Repo1/1/c/b/7.sgcf" for "Repo1".
	 */
	public static boolean ValidateFilePathWithRepoName(String filePath, int repoID, SGLogger log, String repoName) {
		// ".." is refused on the raw text, before normalize could fold it away, so the folder walk
		// below only sees paths written without it.
		if (filePath == null || repoName == null || repoName.isEmpty() || filePath.contains("..")) {
			log.error("Path check failed for repoID " + repoID + " : " + filePath + " : repo name : " + repoName);
			return false;
		}
		// getParent drops the file name, so only folders count: a file named like the repository
		// does not match.
		Path path = Paths.get(filePath.replace("\\", "/")).normalize().getParent();
		// Walks up one folder at a time until the root, whose getFileName is null; the match is by
		// folder name anywhere in the path, not by the repository's full path.
		for (; path != null && path.getFileName() != null; path = path.getParent()) {
			if (path.getFileName().toString().equals(repoName)) {
				return true;
			}
		}
		log.error("File " + filePath + " is not inside the repository " + repoName + " of repoID " + repoID);
		return false;
	}

	public static boolean IsValidFileExtension(String filePath, SGLogger log) {
		for (String extension : VALID_EXTENSIONS) {
			if (filePath != null && filePath.endsWith(extension)) {
				return true;
			}
		}
		log.error("Invalid file extension : " + filePath);
		return false;
	}

	/**
	 * True when the path holds a character sequence that is refused.
	 */
	public static boolean CheckForSpecialCharacters(String filePath, SGLogger log) {
		for (String special : SPECIAL_CHARACTERS) {
			// filePath must not be null here; the first listed sequence it contains decides the
			// logged message.
			if (filePath.contains(special)) {
				log.error("Refused character sequence " + special.trim() + " in : " + filePath);
				return true;
			}
		}
		return false;
	}
}
