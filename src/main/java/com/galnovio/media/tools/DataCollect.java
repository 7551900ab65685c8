/*
 * Measures how many events happened in the last second, using timestamps. Each add() records the
 * current time and bumps a running total. startCalculate() starts a thread that runs calculate()
 * every 400 ms until stopCalculate() is called. calculate() trims timestamps more than one second
 * older than the newest and stores that count as the current, peak and lowest rate. add and
 * calculate lock the instance, so the list never changes while it is being trimmed.
 */
package com.galnovio.media.tools;

import java.util.ArrayList;
import java.util.List;

public class DataCollect {
    /**
     * Running total of add() calls; it is never reset.
     */
    private long mFps = 0;

    private int mMax = 0; //历史曲线峰值
    /**
     * Stays Integer.MAX_VALUE until calculate() first finds a gap over 1000 ms.
     */
    private int mMin = Integer.MAX_VALUE; //历史曲线谷值

    private int mCur = 0; //当前的秒帧率

    private List<Long> mList = new ArrayList<>();

    private boolean mCalculate = false;

    public long getFps() {
        return mFps;
    }

    private void calculate() {
        synchronized (this) {
            try{
                int size = mList.size();

                // With fewer than five timestamps, nothing is measured or trimmed.
                if (size >= 5) {
                    long curMili = mList.get(size - 1);
                    boolean remove = false;
                    // Walks backward, so removing index i never shifts entries still to be
                    // visited.
                    for (int i = size - 2; i >= 0; i--) {
                        if (remove) {
                            mList.remove(i);
                        } else {
                            long preMil = mList.get(i);
                            if (curMili - preMil > 1000) {
                                //大于1000ms则前面剩下的以及自己全部删除
                                mCur = size - i - 1; //非1s的粒度不为完整1s
                                if (mCur > mMax) {
                                    mMax = mCur;
                                }
                                if (mCur < mMin) {
                                    mMin = mCur;
                                }
                                remove = true;
                                mList.remove(i);
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any error discards all samples, so the next pass starts from an empty list.
                mList.clear();
                e.printStackTrace();
            }
        }
    }

    public void add() {
        synchronized (this) {
            mFps += 1;
            mList.add(System.currentTimeMillis());
        }
    }

    public int getMax() {
        return mMax;
    }

    public int getMin() {
        return mMin;
    }

    public int getCur() {
        return mCur;
    }

    public void startCalculate() {
        mCalculate = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mCalculate) {
                    calculate();
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void stopCalculate() {
        mCalculate = false;
    }
}
