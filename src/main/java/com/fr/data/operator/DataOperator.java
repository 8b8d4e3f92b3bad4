package com.fr.data.operator;

/**
 * The data operations of this machine's workspace.
 */
public class DataOperator implements DataOperatorProvider {
}
