/*
 * A queue of pending draw jobs, each a handler and a position. getDrawImageJob takes them newest
 * first and returns null when the queue is empty.
 */
package com.syreria.app.photo_gate;

import android.os.Handler;

import java.util.Stack;

public class DrawImageJobManager {
  static class DrawImageJob {
    public Handler handler;
    public int position;

    public DrawImageJob(Handler h, int p) {
      this.handler = h;
      this.position = p;
    }
  }

  private int m_MaxStackedJobNum = 0;
  private Stack<DrawImageJob> m_DrawImageJobStack = new Stack<DrawImageJob>();

  public DrawImageJobManager() {
    m_DrawImageJobStack = new Stack<DrawImageJob>();
  }

  public void addDrawImageJob(DrawImageJob newJob) {
    // The oldest job is dropped only when the size already exceeds the cap, so a cap of N holds up
    // to N+1 jobs and the default 0 keeps just the newest. The duplicate loop breaks right after
    // removing to avoid ConcurrentModificationException.
    if (m_DrawImageJobStack.size() > m_MaxStackedJobNum)
      m_DrawImageJobStack.remove(0);

    for (DrawImageJob drawImageJob : m_DrawImageJobStack) {
      if (drawImageJob.position == newJob.position) {
        m_DrawImageJobStack.remove(drawImageJob);
        break;
      }
    }
    m_DrawImageJobStack.add(newJob);
  }
  public DrawImageJob getDrawImageJob() {
    if (m_DrawImageJobStack.size() <= 0) {
      return null;
    }
    return m_DrawImageJobStack.pop();
  }

  public void setStackedJobNum(int stackedJobNum) {
    this.m_MaxStackedJobNum = stackedJobNum;
  }
}
