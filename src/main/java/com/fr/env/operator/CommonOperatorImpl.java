package com.fr.env.operator;

import com.fr.base.operator.common.CommonOperator;

/**
 * The common operations of this machine's workspace.
 */
public class CommonOperatorImpl implements CommonOperator {
}
