/*
 * Abstract base for heartbeat scheduling: subclasses set up in onInit and start or stop beats in
 * scheduleHeartbeat, working from the interval range fields below.
 */
package com.lanveria.android.push.mina;

import android.content.Context;

import org.apache.mina.filter.keepalive.KeepAliveFilter;

public abstract class HeartbeatPolicy
{
  protected abstract void onInit(Context paramContext, KeepAliveFilter paramKeepAliveFilter);

  protected abstract void scheduleHeartbeat(boolean paramBoolean, KeepAliveFilter paramKeepAliveFilter, String paramString);

  protected int timeoutMillis = 20000;
  protected int minHeartbeat = 30;
  protected int maxHeartbeat = 180;
  protected int heartbeatStep = 20;
  protected volatile int currentHeartbeat;
  protected volatile boolean active = false;

  /**
   * Only the bounds and step are replaced; currentHeartbeat is not clamped to them.
   */
  protected void setHeartbeatRange(int min, int max, int step) {
    this.minHeartbeat = min;
    this.maxHeartbeat = max;
    this.heartbeatStep = step;
    System.out.println("set minMax:" + min + ",maxHeart:" + max + ",step:" + step);
  }
}
