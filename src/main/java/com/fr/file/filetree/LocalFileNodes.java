package com.fr.file.filetree;

/**
 * The file tree of this machine's workspace.
 */
public class LocalFileNodes implements FileNodes {
}
