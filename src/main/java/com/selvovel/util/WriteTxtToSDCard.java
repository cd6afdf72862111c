package com.selvovel.util;

import com.selvovel.Constants;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 将所有的Log 异常.write到SDCard
 */
public class WriteTxtToSDCard {
	private static WriteTxtToSDCard instance;
	private final static String TAG = "WriteTxtToSDCard -->> ";
	
	public static WriteTxtToSDCard getInstance(){
		if (instance == null) {
			instance = new WriteTxtToSDCard();
		}
		return instance;
	}
	
	/**
	 * Appends one entry to a per-type file named by concatenation onto Constants.RootPath, so
	 * RootPath must end with a separator. Each entry ends with a line break.
	 */
	public void writer(final String content, final Type type){
				// Without mounted storage the entry is only logged.
				if (!UtilTools.isHavedSDcard()) {
					MyLog.e(TAG+" 往SDCard写入txt时 未检测到内存卡...");
				}else{
				
				FileWriter fw = null;
				// HH is the 24-hour clock, so 09:00 and 21:00 stay apart.
				String time = getDate("yyyy-MM-dd HH:mm:ss");
				String path = Constants.RootPath;
				try {
					switch (type) {
					case Exception:
						path += "exception.txt";
						break;
					case Debug:
						path += "debug.txt";
						break;
					case Info:
						path += "info.txt";
						break;
					case Error:
						path += "error.txt";
						break;
					case Log:
						path += "log.txt";
						break;
					}
					// true opens the file in append mode, keeping earlier entries.
					fw = new FileWriter(path, true);
					fw.write(time + " : " + content + "\n");
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						if (fw != null) {
							fw.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
	}
	
	private String getDate(String format){
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }
	
	public enum Type{
		Exception,Debug,Info,Error,Log
	}
}
