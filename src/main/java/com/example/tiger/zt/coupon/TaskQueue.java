/*
 * Holds two single-thread executors, shared through Singleton(): network requests run one at a
 * time on one thread, and other work, immediate or delayed by whole seconds, runs one at a time on
 * the other. Immediate tasks on each queue run in the order submitted, but the two queues run
 * independently of each other.
 */
package com.example.tiger.zt.coupon;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求在一个线程上依次执行，其余任务在另一个线程上执行
 */
public class TaskQueue {

    /**
     * One thread only, so a slow request holds back every request queued after it.
     */
    private ExecutorService requestQueue = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService taskQueue = Executors.newSingleThreadScheduledExecutor();

    private TaskQueue() {
    }

    private static volatile TaskQueue instance = null;

    public static TaskQueue Singleton() {
        if (instance != null) {
            return instance;
        }
        synchronized (TaskQueue.class) {
            if (instance != null) {
                return instance;
            }
            instance = new TaskQueue();
            return instance;
        }
    }

    public void addRequestTask(Runnable task) {
        requestQueue.execute(task);
    }

    public void addTask(Runnable task) {
        taskQueue.execute(task);
    }

    /**
     * @param delay 延迟执行的秒数
     */
    public void addTask(Runnable task, int delay) {
        // Delay is in seconds; e.g. 300 runs the task five minutes later on the same thread as
        // addTask(Runnable).
        taskQueue.schedule(task, delay, TimeUnit.SECONDS);
    }
}
