/*
 * Lists the events a caller receives from the library: the results of connecting to the server and
 * logging in to a gateway, gateway and device data, gateways and devices going up or down, and
 * exceptions tied to a gateway. One implementation is passed to NetSDK.connect.
 */
package cc.talletro.ihome.wan;

import cc.talletro.ihome.wan.entity.DeviceEPInfo;
import cc.talletro.ihome.wan.entity.DeviceInfo;
import cc.talletro.ihome.wan.entity.GatewayInfo;

import java.util.Set;

/**
 * What the server sends, handed to the library's caller.
 */
public interface MessageCallback {
	void ConnectServer(int result);

	void ConnectGateway(int result, String gwID, GatewayInfo gwInfo);

	void DisConnectGateway(int result, String gwID);

	void GatewayData(int result, String gwID);

	void DeviceData(String gwID, String devID, DeviceEPInfo epInfo);

	void GatewayDown(String gwID);

	void DeviceUp(DeviceInfo devInfo, Set<DeviceEPInfo> epInfos);

	void DeviceDown(String gwID, String devID);

	void HandleException(String gwID, Exception e);
}
