/*
 * Callbacks through which MCPClient reports each room request, with the parsed result and the
 * response data, or null data on failure.
 */
package com.zenmerix.connect.internal.mcp;

import com.zenmerix.connect.model.IMCResult;
import com.zenmerix.connect.model.MCData;

//****************************************************************************************************
public interface IMCPClientDelegate {
	void onCreateMCPRoom(IMCResult result, MCData data);
	void onJoinMCPRoom(IMCResult result, MCData data);
	void onGetMCPRandomPublicRoom(IMCResult result, MCData data);
}
