/*
 * Appends text to rotating log files in the E3DConstant.LOG_PATH directory. Before each write a
 * target file is chosen: the newest .log file is reused until it reaches the size limit, and
 * otherwise a new file named after the current timestamp is used. Files are ordered by the
 * timestamp parsed from their names, and when more than LOG_FILE_TOTAL exist the oldest one is
 * deleted.
 */
package com.e3d.e3dplayer.utils;

import android.util.Log;

import com.e3d.e3dplayer.constant.E3DConstant;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * 历史日志管理
 */
public class LogFileUtil {
    //日志文件打印地址
    private final static String LOG_FILE_PRINT_DIR = E3DConstant.LOG_PATH;
    //时间格式化
    private final static SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS");

    //日志文件最大的大小为，20M
    private final static long LOG_SIZE_MAX = 20;

    //日志文件最大的个数为，20个，即大约400M左右
    private final static int LOG_FILE_TOTAL = 20;

    //日志写入文件中
    public static void printLog(String data) {
        // A writer is opened in append mode and closed on every call. No line separator is added.
        // Any I/O failure is only printed, so that text is dropped.
        try {
            // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
            try (FileWriter writer = new FileWriter(getFile(), true)) {
                writer.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //通过文件管理器获取当前打印日志的文件，如果没有日志文件，则，构建一个日志文件
    private static File getFile() {
        // getFile may return a File that does not exist yet; FileWriter creates it on the first
        // write.
        File mParentFile = new File(LOG_FILE_PRINT_DIR);
        if (!mParentFile.exists()) {
            mParentFile.mkdirs();
        }
        File[] files = mParentFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".log");
            }
        });
        // listFiles gives null when the directory cannot be read, which is treated like an empty
        // directory.
        int length = files == null ? 0 : files.length;
        if (length == 0) {
            //如果没有任何日志文件，则构建日志文件
            return createLogFile();
        } else if (length == 1) {
            //如果有日志文件，则判断日志文件的大小是否超过设定的大小
            return isCreateLogFile(files[0]);
        } else {
            //多个文件时，
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    String file1Name = "";
                    String file2Name = "";
                    try {
                        // Names are parsed back with the same pattern createLogFile uses, so the
                        // sort puts the oldest file first; a name that fails to parse makes the
                        // comparison return 0.
                        file1Name = file.getName().split(".log")[0];
                        file2Name = file2.getName().split(".log")[0];
                        Date file1FileDate = FILE_NAME_FORMAT.parse(file1Name);
                        Date file2FileDate = FILE_NAME_FORMAT.parse(file2Name);
                        return file1FileDate.getTime() < file2FileDate.getTime() ? -1 : 1;
                    } catch (Exception e) {
                        Log.i("LogUtil", "file1Name:" + file1Name + ",   file2Name:" + file2Name);
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
            // After the ascending sort, the last entry is the newest file.
            File recentFile = files[length - 1];

            if (length <= LOG_FILE_TOTAL) { //当前日志量没有到达上限
                //判断日志文件的大小是否超过规定的大小
                return isCreateLogFile(recentFile);
            }

            //第一个文件是最早的文件，
            File firstFile = files[0];
            //删除最早的文件，因为我们只保留最新的日志文件即可
            firstFile.delete();
            // Only one file is removed per call: with 21 files the oldest is deleted and 20
            // remain. The newest file is still checked for size afterwards.
            return isCreateLogFile(recentFile);
        }
    }

    /**
     * 判断日志文件的大小是否超过规定的大小
     */
    private static File isCreateLogFile(File recentFile) {
        // Size is in whole megabytes, truncated: 20,971,519 bytes gives 19 and the file is reused,
        // while 20,971,520 bytes gives 20 and a new file is started.
        long fileSize = sizeOf(recentFile);
        if (fileSize >= LOG_SIZE_MAX) {
            //如果大小大于，则创建一个新的日志文件
            return createLogFile();
        } else {
            //如果没有到达上限，则返回，上一次创建的文件
            return recentFile;
        }
    }

    /**
     * 构建日志文件
     */
    private static File createLogFile() {
        // The directory string and the timestamp are joined without a separator, so LOG_PATH must
        // end with one for the file to land inside the directory.
        return new File(LOG_FILE_PRINT_DIR + FILE_NAME_FORMAT.format(new Date(System.currentTimeMillis())) + ".log");
    }

    //获取当前文件夹的大小，单位，M
    //文件夹大小就是文件的大小，目前是每一个日志文件
    private static long sizeOf(File file) {
        long size = file.length() / 1024 / 1024;
        return size;
    }
}
