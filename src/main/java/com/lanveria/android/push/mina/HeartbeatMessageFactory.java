/*
 * Supplies Apache MINA's keep-alive filter with this client's heartbeat. It builds a PushMessage
 * whose head carries the device client id and the heartbeat type and whose body is a serialized
 * HeartbeatMsg. It also tells the filter which incoming messages are heartbeats. While
 * PushConfig.trueKey is empty, no heartbeat is produced and none is recognized.
 */
package com.lanveria.android.push.mina;

import android.text.TextUtils;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgHead;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.HeartbeatMsg;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PushConfig;

public class HeartbeatMessageFactory
  implements KeepAliveMessageFactory
{
  private static final String TAG = "DemoAndroidPush" + HeartbeatMessageFactory.class.getSimpleName();

  private PushMessage buildHeartbeatMessage(ClientMsgType type)
  {
    ClientMsgHead head = ClientMsgHead.newBuilder()
            .setClientId(DeviceInfo.getClientId())
            .setType(type)
            .build();
    // The cast keeps only the low 32 bits of the millisecond clock, so the value can be negative
    // and is not a full timestamp.
    int currentTime = (int)System.currentTimeMillis();
    HeartbeatMsg hBMessage = HeartbeatMsg.newBuilder()
            .setTime(currentTime)
            .build();
    PushMessage message = PushMessage.newBuilder()
            .setMessageHead(head)
            .setMessageBody(hBMessage.toByteString())
            .build();
    return message;
  }

  public boolean isRequest(IoSession session, Object message)
  {
    // MINA's KeepAliveFilter does not pass messages that match isRequest or isResponse on to the
    // handler, so heartbeat-typed messages are absorbed by the filter.
    if ((message instanceof PushMessage) && (!TextUtils.isEmpty(PushConfig.trueKey)))
    {
      ClientMsgHead cmh = ((PushMessage)message).getMessageHead();
      if (cmh.getType() == ClientMsgType.CMT_HEATBEAT) {
        Log.d(TAG, "client is request: true");
        return true;
      }
    }
    return false;
  }

  public boolean isResponse(IoSession session, Object message)
  {
    // A true result here makes MINA's filter reset its pending-reply tracking for the session.
    if ((message instanceof PushMessage) && (!TextUtils.isEmpty(PushConfig.trueKey)))
    {
      ClientMsgHead cmh = ((PushMessage)message).getMessageHead();
      if (cmh.getType() == ClientMsgType.CMT_HEATBEAT) {
        Log.d(TAG, "client is isResponse: true");
        return true;
      }
    }
    return false;

  }

  //生成心跳包
  public Object getRequest(IoSession session)
  {
    // Returning null makes the keep-alive filter skip sending a heartbeat on this idle event.
    if (TextUtils.isEmpty(PushConfig.trueKey)) {
      Log.d(TAG, "getRequest, true key is null");
      return null;
    }
    PushMessage hBMessage = buildHeartbeatMessage(ClientMsgType.CMT_HEATBEAT);
    Log.d(TAG, "client getRequest");
    return hBMessage;
  }

  public Object getResponse(IoSession session, Object message)
  {
    // A null response means the filter writes no reply when a heartbeat request arrives.
    return null;
  }
}
