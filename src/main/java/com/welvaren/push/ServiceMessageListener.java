package com.welvaren.push;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welvaren.push.proto.MessageBatch;

/**
 * Decodes incoming socket frames as a MessageBatch, applies any server-sent poll interval, and
 * passes command 0 to the service.
 */
class ServiceMessageListener
        implements DataReceiver
{
    final PushClientService service;

    ServiceMessageListener(PushClientService paramPushClientService)
    {
        this.service = paramPushClientService;
    }

    @Override
    public void onData(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
        try
        {
            // Stays true for command 4. For any other command it becomes false only if the batch
            // carries a config.
            boolean CACHEBOOLEAN = true;
            MessageBatch localMessage = MessageBatch.parseFrom(paramArrayOfByte);
            PushLog.logDebug("PushClientService", "receive message, binary length: " + paramInt2);
            int i = localMessage.getCommand().getValue();
            if (i != 4)
            {
                boolean bool = localMessage.hasConfig();
                if (bool)
                    CACHEBOOLEAN = false;
                PushLog.logDebug("PushClientService", "keepAliveFlag : " + CACHEBOOLEAN);
            }
            if (!CACHEBOOLEAN)
            {
                String str = (String) DeviceInfo.toMap(localMessage.getConfig()).get("get_message_interval");
                if (!PushClientService.isEmptyString(str))
                {
                    // interval is given in seconds, at least five minutes
                    int j = 300000;
                    // The value is in seconds and is clamped to at least 300000 ms. For example
                    // "600" gives 600000, while "60" stays at 300000. A non-numeric value throws
                    // NumberFormatException, which the catch below does not handle.
                    if (Integer.parseInt(str) * 1000 > j)
                        j = Integer.parseInt(str) * 1000;
                    if (PushClientService.socketThread != null)
                        PushClientService.socketThread.setInterval(j);
                }
            }
            if (i == 0)
                this.service.handleMessages(localMessage);
            else
                PushLog.logDebug("PushClientService", "unknown message cmd:" + i);
        }
        catch (InvalidProtocolBufferException localException)
        {
            localException.printStackTrace();
        }
    }
}
