package com.fr.data.operator;

/**
 * The workspace's data operations service.
 */
public interface DataOperatorProvider {
}
