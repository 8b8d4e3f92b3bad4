package com.fr.base.operator.common;

/**
 * The workspace's common operations service.
 */
public interface CommonOperator {
}
