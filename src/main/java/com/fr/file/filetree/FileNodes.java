package com.fr.file.filetree;

/**
 * The workspace's file tree service.
 */
public interface FileNodes {
}
