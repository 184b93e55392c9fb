/*
 * Wraps one card-recognition call on an image path in a Callable so it can run on an executor
 * thread.
 */
package com.belvinex.saas.crm.card;

import java.util.concurrent.Callable;

/**
 * 识别一张名片图片的任务，结果为识别接口返回的JSON，失败时为null
 */
public class CamCardUtil implements Callable<String> {

	private String imagePath;

	public CamCardUtil(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	public String call() throws Exception {
		return CamCardAPI.cardRecognize(imagePath);
	}
}
