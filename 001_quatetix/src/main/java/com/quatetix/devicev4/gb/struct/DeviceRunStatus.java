package com.quatetix.devicev4.gb.struct;

/**
 * 设备运行状态，ISDSCrypto.getDeviceRunStatus() 的返回类型。<br>
 * CMDCrypto（HSM）与 LIBCrypto 均不支持该查询（调用时抛出 CryptoException），故不含任何字段。
 *
 */
public class DeviceRunStatus {
}
