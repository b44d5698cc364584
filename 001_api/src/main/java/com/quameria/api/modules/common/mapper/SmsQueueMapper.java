/*
 * Binds BaseQueueMapper's ready listing and notify-detail deletion to SmsQueue.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.SmsQueue;

public interface SmsQueueMapper extends BaseQueueMapper<SmsQueue> { }
