/*
 * Timer task that posts one cached log row through PushLogManager.postLog, then cancels and clears
 * the shared logTimer so its timer thread ends.
 */
package com.welvaren.push;

import java.util.TimerTask;

final class LogPostTask extends TimerTask
{
  final String logKey;
  final String act;
  final String time;
  final String flag;
  final String data;

  LogPostTask(String logKey, String act, String time, String flag, String data)
  {
    this.logKey = logKey;
    this.act = act;
    this.time = time;
    this.flag = flag;
    this.data = data;
  }

  @Override
  public void run()
  {
    // The post is asynchronous; LogPostCallback removes the row later.
    PushLogManager.postLog(this.logKey, this.act, this.time, this.flag, this.data);
    if (PushLogManager.logTimer != null)
    {
      PushLogManager.logTimer.cancel();
      PushLogManager.logTimer = null;
    }
  }
}
