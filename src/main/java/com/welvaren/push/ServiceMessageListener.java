/*
 * Receives each binary frame from the push socket and parses it as a protobuf MessageBatch. A
 * polling interval carried in the config of a non-heartbeat batch is applied to the socket thread.
 * CMD_GET_MESSAGE batches go on to PushClientService.handleMessages. A frame that fails to parse
 * is printed and dropped.
 */
package com.welvaren.push;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welvaren.push.proto.CmdType;
import com.welvaren.push.proto.MessageBatch;

class ServiceMessageListener
        implements DataReceiver
{
    final PushClientService service;

    ServiceMessageListener(PushClientService service)
    {
        this.service = service;
    }

    @Override
    public void onData(byte[] buffer, int offset, int size)
    {
        try
        {
            boolean keepAlive = true;
            MessageBatch batch = MessageBatch.parseFrom(buffer);
            PushLog.logDebug("PushClientService", "receive message, binary length: " + size);
            int command = batch.getCommand().getValue();
            // keepAlive stays true for heartbeats and for batches without config, and in that case
            // the interval is left as it was.
            if (command != CmdType.CMD_HEART_BEAT.getValue())
            {
                if (batch.hasConfig())
                    keepAlive = false;
                PushLog.logDebug("PushClientService", "keepAliveFlag : " + keepAlive);
            }
            if (!keepAlive)
            {
                String interval = DeviceInfo.toMap(batch.getConfig()).get("get_message_interval");
                // The product is int arithmetic, so very large values wrap around before the
                // comparison and the clamp sees the wrapped number.
                if (!PushClientService.isEmptyString(interval))
                {
                    // interval is given in seconds, at least five minutes
                    int milliseconds = 300000;
                    // The value is in seconds and is clamped to at least 300000 ms. For example
                    // "600" gives 600000, while "60" stays at 300000. A non-numeric value throws
                    // NumberFormatException, which the catch below does not handle.
                    if (Integer.parseInt(interval) * 1000 > milliseconds)
                        milliseconds = Integer.parseInt(interval) * 1000;
                    // When the socket thread is not running, the computed interval is discarded.
                    if (PushClientService.socketThread != null)
                        PushClientService.socketThread.setInterval(milliseconds);
                }
            }
            // Any other command, heartbeat included, is only logged.
            if (command == CmdType.CMD_GET_MESSAGE.getValue())
                this.service.handleMessages(batch);
            else
                PushLog.logDebug("PushClientService", "unknown message cmd:" + command);
        }
        catch (InvalidProtocolBufferException localException)
        {
            localException.printStackTrace();
        }
    }
}
