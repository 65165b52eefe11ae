/*
 * Records socket state changes for PushClientService: the old lastNetState is copied into
 * reconnectCount before the new state is stored, and both values are logged.
 */
package com.welvaren.push;

class SocketStateListener
        implements ResultCallback
{
    final PushClientService service;

    SocketStateListener(PushClientService service)
    {
        this.service = service;
    }

    @Override
    public void onResult(int state, String message)
    {
        PushClientService.reconnectCount = PushClientService.lastNetState;
        PushClientService.lastNetState = state;
        PushLog.logDebug("PushClientService", "socket state changed from : " + PushClientService.reconnectCount + " to : " + PushClientService.lastNetState);
        PushLog.logDebug("PushClientService", message);
    }
}
