/*
 * Builds the module tree from Main, makes it the root role and starts it, then checks that the
 * state store exists and that the root has exactly three workspace RPC registrations in a fixed
 * order. Stopping the tree clears the root role again.
 */
package com.fr.startup;

import com.fr.base.operator.common.CommonOperator;
import com.fr.data.operator.DataOperator;
import com.fr.data.operator.DataOperatorProvider;
import com.fr.env.operator.CommonOperatorImpl;
import com.fr.file.filetree.FileNodes;
import com.fr.file.filetree.LocalFileNodes;
import com.fr.module.Module;
import com.fr.module.ModuleRole;
import com.fr.store.StateHubManager;
import com.fr.workspace.base.WorkspaceKey;
import com.fr.workspace.pool.WorkRPCRegister;
import com.fr.workspace.pool.WorkRPCType;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainTest {

    @Test
    public void startedTreeHandsTheWorkspaceRegistrationsToTheRoot() {
        Module root = Main.build();
        // The registrations are read back through ModuleRole.Root rather than through the local
        // variable, so the built tree is put into that role before it starts.
        ModuleRole.Root.set(root);
        root.start();
        try {
            assertNotNull(StateHubManager.getStorage());
            List<WorkRPCRegister> registers = ModuleRole.Root.rightCollectMutable(WorkspaceKey.RPC);
            // The index checks below assume the file tree, the common operator and the data
            // operator come in that order, and any extra registration fails this size check.
            assertEquals(3, registers.size());
            assertSame(FileNodes.class, registers.get(0).getInterfaceClass());
            assertTrue(registers.get(0).getImplementation() instanceof LocalFileNodes);
            // Only the file tree registration is checked for the Local RPC type.
            assertSame(WorkRPCType.Local, registers.get(0).getType());
            assertSame(CommonOperator.class, registers.get(1).getInterfaceClass());
            assertTrue(registers.get(1).getImplementation() instanceof CommonOperatorImpl);
            assertSame(DataOperatorProvider.class, registers.get(2).getInterfaceClass());
            assertTrue(registers.get(2).getImplementation() instanceof DataOperator);
        } finally {
            // Stop runs in finally so the tree is shut down even when an assertion fails; the
            // check after the block shows that stop leaves no root role set.
            root.stop();
        }
        assertTrue(ModuleRole.Root.isAbsent());
    }
}
