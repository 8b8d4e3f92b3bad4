package com.fr.workspace.base;

import com.fr.module.StableKey;
import com.fr.workspace.pool.WorkRPCRegister;

/**
 * The keys under which modules register workspace services.
 */
public class WorkspaceKey {

    public static final StableKey<WorkRPCRegister> RPC = new StableKey<WorkRPCRegister>("workspace-rpc");
}
