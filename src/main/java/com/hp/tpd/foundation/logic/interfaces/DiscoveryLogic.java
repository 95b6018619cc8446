package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.share.logic.module.LogicModule;

/**
 * Discovery logic
 */
public interface DiscoveryLogic extends LogicModule {

}
