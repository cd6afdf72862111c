/*
 * Loads network images for ImageViews, with a memory cache of soft references and a file copy
 * under Constants.RootPath. loadBitmap returns a bitmap at once from memory or file when it can.
 * Otherwise it returns null and downloads on a new thread. That thread caches the result, hands it
 * to the ImageCallBack through a Handler, and writes it as a JPEG named after the last URL
 * segment.
 */
package com.selvovel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.selvovel.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异步加载网络图片
 *
 */
public class AsyncBitmapLoader {
	/**
	 * 缓存图片
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = null;

	public AsyncBitmapLoader() {
		// Written by the download threads and read on the UI thread.
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Returns null with no download when no SD card is present. The Handler is created on the
	 * calling thread, so this must be called from a thread with a Looper, normally the UI thread.
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		if(!UtilTools.isHavedSDcard()){
			return null;
		}
		
		// A cached entry whose bitmap has been collected falls through to a new download; the disk
		// copy is checked only for URLs never cached.
		if (imageCache.containsKey(imageURL)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageURL);
			final Bitmap drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}else{
			if(UtilTools.isHavedSDcard()){
				String picName = getPicNameFromURL(imageURL); // 得到文件名 
				if(isExists(imageURL)){
					String picPath = Constants.RootPath + picName;
				 	Bitmap bitmap = BitmapFactory.decodeFile(picPath);
					return bitmap;
				}
			}
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallBack.imageLoad(imageView, (Bitmap) message.obj);
			}
		};

		new Thread() {
			public void run() {
				InputStream is = getStreamFromURL(imageURL);
				Bitmap bitmap = BitmapFactory.decodeStream(is);					
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If decoding failed, the entry holds null and the callback receives null, so a
				// later call downloads again.
				imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));

				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
				
				// 将图片保存到本地
				File fileDir = new File(Constants.RootPath);
				if(!fileDir.exists()){
					fileDir.mkdirs();
				}
				File file = new File(Constants.RootPath + 
						imageURL.substring(imageURL.lastIndexOf("/") + 1));
				if (!file.exists()){
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				FileOutputStream fout = null;
				try { 
					fout = new FileOutputStream(file);
					// A null bitmap makes compress throw NullPointerException, which is caught
					// here.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fout != null) {
							fout.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		return null;
	}

	public InputStream getStreamFromURL(String imgUrl) {
		URL url = null;
		HttpURLConnection httpConn = null;
		InputStream iStream = null;

		try {
			url = new URL(imgUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.connect();    
			// Returns null unless the server answers 200 with a positive Content-Length, so a
			// response without a declared length counts as a failure.
			if ((httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) && 
					httpConn.getContentLength()>0) {
				iStream = httpConn.getInputStream();
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return iStream;
	}

	public int getInSampleSize(String path){
		File file = new File(path);
		long imgLen = file.length(); 
		// Integer division, then times three: a 10240-byte file gives 10240/1024*3 = 30, and a
		// file under 1024 bytes gives 0.
		int inSampleSize = (int) (imgLen/1024*3);
		return inSampleSize;
	}
	
	/** 从URL中取得文件名称 */
	private String getPicNameFromURL(String url) {
		// The part after the last '/': a URL ending in /a/b.jpg gives b.jpg.
		String results[] = url.split("/");
		return results[results.length - 1];
	}
	
	/** 判断文件是否存在*/
	private boolean isExists(String url) {
		boolean isExists = false;
		File file = new File("/sdcard/bangni");
		String filearr[] = file.list();
		// A missing directory yields a placeholder list, which the loop scans like any other.
		if(filearr==null){
			filearr = new String[]{"0"};
		} 
		String picName = getPicNameFromURL(url);
		// 判断是否存在
		String fileN = null;
		for (int i=0;i<filearr.length;i++) {
			fileN = filearr[i];
			if (fileN.equals(picName)) {
				isExists = true;
				break;
			}
		}
		return isExists;
	}

	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

}
