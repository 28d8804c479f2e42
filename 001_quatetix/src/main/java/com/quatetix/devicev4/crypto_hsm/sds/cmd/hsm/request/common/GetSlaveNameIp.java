/*
 * Builds the cluster slave name and IP list query from its command code alone. Encoding and
 * logging are inherited unchanged.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 获取集群从机名和IP列表请求，无参数
 */
public class GetSlaveNameIp extends Request {

    public GetSlaveNameIp() {
        super(GBCMDConst_SWC.SWC_GET_CLUSTER_IP);
    }
}
