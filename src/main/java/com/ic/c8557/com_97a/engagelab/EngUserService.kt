package com.ic.c8557.com_97a.engagelab

import com.engagelab.privates.common.component.MTCommonService

/**
 * EngageLab 消息服务
 */
class EngUserService : MTCommonService()
