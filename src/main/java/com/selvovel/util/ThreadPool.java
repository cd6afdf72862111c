/*
 * Runs submitted tasks on one shared fixed pool of two worker threads, which the first call to
 * execTread creates.
 */
package com.selvovel.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 创建网络请求线程池。
 */
public class ThreadPool {
	/**
	 * 提交网路请求线程池  2个线程
	 */
	static ExecutorService pool = null;
	/**
	 * 执行网路请求线程操作
	 * @param runnable
	 */
	public static void execTread(Runnable runnable){
		if(pool == null ){
			pool = Executors.newFixedThreadPool(2);
		}
		pool.execute(runnable);
	}
}
