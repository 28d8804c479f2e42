/*
 * Builds a device-information query from the command code alone and adds no fields, so encoding
 * and logging are left to the base class.
 */
package com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.common;

import com.quatetix.devicev4.crypto_hsm.sds.cmd.hsm.request.Request;
import com.quatetix.devicev4.gb.GBCMDConst_SWC;

/**
 * 获取设备信息请求，无参数
 */
public class GetDeviceInfoRequest extends Request {

    public GetDeviceInfoRequest() {
        super(GBCMDConst_SWC.SWC_GET_DEVICE_INFO);
    }
}
