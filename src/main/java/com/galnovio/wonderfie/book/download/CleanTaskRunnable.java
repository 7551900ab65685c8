/*
 * Wraps a clean task's completion as a Runnable. When run executes, it passes the result and
 * message captured at construction to the task's onCleaned.
 */
package com.galnovio.wonderfie.book.download;

import android.os.Message;

import com.galnovio.wonderfie.intent.Result;

final class CleanTaskRunnable implements Runnable {
    final BookCleaner.CleanTask task;
    final int index;
    final Result result;
    final Message message;

    CleanTaskRunnable(BookCleaner.CleanTask task, int index, Result result, Message message) {
        this.task = task;
        this.index = index;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        this.task.onCleaned(this.result, this.message);
    }
}
