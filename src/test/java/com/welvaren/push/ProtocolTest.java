/*
 * Checks that Packet and MessageBatch decode to what they encode, and that MessageBatch.parseFrom
 * rejects short, long, unknown-command and bad-count bytes. Also checks that a Listener with no
 * login packet ends when stopped.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welvaren.push.proto.CmdType;
import com.welvaren.push.proto.Message;
import com.welvaren.push.proto.MessageBatch;
import com.welvaren.push.proto.Packet;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The push protocol's messages on the wire, and the Listener's waits.
 */
public class ProtocolTest {

    @Test
    public void packetsAndBatchesSurviveTheRoundTrip() throws Exception {
        // Only the command and the app uid are checked after the round trip.
        Packet login = Packet.newBuilder().setCmd(CmdType.CMD_GET_MESSAGE).setVersion(1).setClientVersion("3.0.1.2")
                .setAppUid("00000100001").addExtra(DeviceInfo.buildMessage("family", "f1")).build();
        Packet parsed = Packet.parseFrom(login.toByteArray());
        assertEquals(CmdType.CMD_GET_MESSAGE, parsed.getCmd());
        assertEquals("00000100001", parsed.getAppUid());

        MessageBatch batch = MessageBatch.parseFrom(new MessageBatch(CmdType.CMD_GET_MESSAGE,
                Arrays.asList(new Message("{\"id\":\"1\"}"), new Message("{\"id\":\"2\"}")),
                Collections.singletonList(DeviceInfo.buildMessage("get_message_interval", "600"))).toByteArray());
        // CMD_GET_MESSAGE is 0 on the wire and CMD_HEART_BEAT is 4.
        assertEquals(0, batch.getCommand().getValue());
        assertEquals(2, batch.getMessageCount());
        assertEquals("{\"id\":\"2\"}", batch.getMessage(1).getContent());
        assertTrue(batch.hasConfig());
        assertEquals("600", DeviceInfo.toMap(batch.getConfig()).get("get_message_interval"));

        // A null config must come back as no config, not as an empty one.
        MessageBatch heartBeat = MessageBatch.parseFrom(new MessageBatch(CmdType.CMD_HEART_BEAT,
                Collections.<Message>emptyList(), null).toByteArray());
        assertEquals(4, heartBeat.getCommand().getValue());
        assertFalse(heartBeat.hasConfig());
    }

    @Test
    public void brokenBytesThrowFb() throws Exception {
        byte[] good = new MessageBatch(CmdType.CMD_GET_MESSAGE, Arrays.asList(new Message("{}")), null).toByteArray();
        byte[] unknownCommand = good.clone();
        // The first byte is the command, and 9 has no CmdType.
        unknownCommand[0] = 9;
        // Cutting two bytes drops the flag and the last text byte; one added zero byte is left
        // over. The last array has a count of 0x7f000000 with no bytes behind it.
        for (byte[] broken : Arrays.asList(Arrays.copyOf(good, good.length - 2), Arrays.copyOf(good, good.length + 1),
                unknownCommand, new byte[] {0, 0x7f, 0, 0, 0})) {
            try {
                MessageBatch.parseFrom(broken);
                fail("parsed " + Arrays.toString(broken));
            } catch (InvalidProtocolBufferException expected) {
            }
        }
        // The socket's receiver drops a frame that doesn't parse.
        new ServiceMessageListener(null).onData(unknownCommand, 0, unknownCommand.length);
    }

    @Test
    public void aListenerWaitingForItsLoginPacketStops() throws Exception {
        // With no login packet, the thread waits in the Pauser until stopSocket wakes it.
        Listener listener = new Listener((result, message) -> { }, (buffer, offset, size) -> { });
        listener.start();
        // This may run before the thread first waits; run checks stopped under the same lock, so
        // the stop isn't missed either way.
        listener.stopSocket();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }
}
