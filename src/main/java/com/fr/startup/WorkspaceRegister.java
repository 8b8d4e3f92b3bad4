/*
 * Registers, when the module prepares, local implementations of file nodes, the common operator
 * and the data operator as mutable entries under the workspace RPC key, so the workspace can look
 * them up by interface; start and stop do nothing.
 */
package com.fr.startup;

import com.fr.base.operator.common.CommonOperator;
import com.fr.data.operator.DataOperator;
import com.fr.data.operator.DataOperatorProvider;
import com.fr.env.operator.CommonOperatorImpl;
import com.fr.file.filetree.FileNodes;
import com.fr.file.filetree.LocalFileNodes;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;
import com.fr.workspace.base.WorkspaceKey;
import com.fr.workspace.pool.WorkRPCRegister;
import com.fr.workspace.pool.WorkRPCType;

public class WorkspaceRegister extends Activator implements Prepare{
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void prepare() {
        // Only the FileNodes entry is tagged with the Local RPC type; the other two wraps pass
        // just interface and implementation.
        addMutable(
                WorkspaceKey.RPC,
                WorkRPCRegister.wrap(WorkRPCType.Local, FileNodes.class, new LocalFileNodes()),
                WorkRPCRegister.wrap(CommonOperator.class, new CommonOperatorImpl()),
                WorkRPCRegister.wrap(DataOperatorProvider.class, new DataOperator())
                );
    }
}
