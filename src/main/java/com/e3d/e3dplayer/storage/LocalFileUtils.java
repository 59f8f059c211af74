/*
 * Finds local image and video files in three ways: MediaStore queries filtered by a base path,
 * direct directory walks with java.io.File, and lookups of storage volumes for SD cards and USB
 * drives. The extension sets filled in the static block map a file name to a type code: 1 for
 * image, 2 for video, 3 for a folder or another kind of file. The directory walkers also take a
 * type argument that filters the result: 0 keeps both kinds, 1 keeps images and 2 keeps videos.
 * The Observable wrappers run the blocking scans on the RxJava io scheduler and deliver results on
 * the Android main thread, either as one list or one file at a time. The methods share only the
 * three private static sets, which are filled once when the class loads and afterwards only read.
 */
package com.e3d.e3dplayer.storage;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.pelvevik.base.utitls.LogUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalFileUtils {
    /**
     * Lowercase image extensions without the dot. Callers lowercase a file's extension before the
     * lookup, so PNG and png both match and get type code 1.
     */
    private static Set<String> imageType = new HashSet<String>();
    /**
     * Lowercase video extensions, type code 2. Matching uses only the name, and the file contents
     * are never inspected to decide the type.
     */
    private static Set<String> videoType = new HashSet<String>();
    /**
     * Names to skip, compared after lowercasing, so a folder named Android or ANDROID is also left
     * out by every walker that checks this set.
     */
    private static Set<String> unNeedFolder = new HashSet<String>();

    static {
        imageType.add("png");
        imageType.add("jpg");
        imageType.add("jpeg");
        imageType.add("bmp");
        //视频格式
        videoType.add("mp4");
        videoType.add("avi");
        videoType.add("mkv");
        videoType.add("mts");
        videoType.add("webm");
        videoType.add("3gp");
        videoType.add("m4v");
        videoType.add("mov");
        videoType.add("vmve");
        videoType.add("flv");
        videoType.add("wmv");
        //不需要的文件夹
        unNeedFolder.add("android");
    }



    /**
     * Delivers the whole result as a single onNext on the main thread, so nothing reaches the
     * subscriber until the entire tree under folderPath has been walked. With type 2 the scan also
     * reads each video's duration, which is the slow case.
     */
    public static Observable<List<VideoFile>> getLocalFileByComm(String folderPath, int type) {
        return Observable.create(new ObservableOnSubscribe<List<VideoFile>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoFile>> emitter) throws Exception {
                // Observable.create routes any exception thrown by the scan to onError.
                emitter.onNext(getFileByFolderPath(folderPath, type));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Streaming variant: each matching file is pushed to the subscriber as soon as it is found, so
     * a screen can fill in bit by bit, and the stream then completes.
     */
    public static Observable<VideoFile> getLocalFileByCommSingle(String folderPath, int type) {
        return Observable.create(new ObservableOnSubscribe<VideoFile>() {
            @Override
            public void subscribe(ObservableEmitter<VideoFile> emitter) throws Exception {
                getFileByFolderPath(folderPath, type, emitter);
                // Completes after the whole walk. If the root path did not exist, the walker has
                // already completed the stream, and RxJava's create emitter ignores this second
                // terminal call.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 获取外部存储类型的目标文件
     *
     * @param context
     * @return
     */
    public static Observable<List<VideoFile>> getLocalAllFile(Context context) {
        // Videos are collected before images into one list, so every video entry comes before
        // every image entry in the emitted list.
        return Observable.create(new ObservableOnSubscribe<List<VideoFile>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoFile>> emitter) throws Exception {
                List<VideoFile> allFileList = new ArrayList<>();
                getUnThreadLocalVideoFile(context, allFileList);
                getUnThreadLocalImageFile(context, allFileList);
                emitter.onNext(allFileList);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取外部存储类型的目标图片
     *
     * @param context
     * @return
     */
    public static Observable<List<VideoFile>> getLocalImageFile(Context context) {
        // Images only, gathered by the same MediaStore query pattern as the combined list.
        return Observable.create(new ObservableOnSubscribe<List<VideoFile>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoFile>> emitter) throws Exception {
                List<VideoFile> imageFileList = new ArrayList<>();
                getUnThreadLocalImageFile(context, imageFileList);
                emitter.onNext(imageFileList);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取外部存储类型的目标视频
     *
     * @param context
     * @return
     */
    public static Observable<List<VideoFile>> getLocalVideoFile(Context context) {
        // Videos only. Durations come from the MediaStore row, not from opening each file.
        return Observable.create(new ObservableOnSubscribe<List<VideoFile>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoFile>> emitter) throws Exception {
                List<VideoFile> videoFileList = new ArrayList<>();
                getUnThreadLocalVideoFile(context, videoFileList);
                emitter.onNext(videoFileList);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 获取外部存储器的视频文件集
     */
    private static void getUnThreadLocalVideoFile(Context context, List<VideoFile> videoList) {
        Cursor cursor = null;
        try {
            Uri mediaStoreUri;
            // From Android Q on, the URI is built for MediaStore.VOLUME_EXTERNAL, which gives a
            // view of content across external storage. Older releases use the fixed external
            // content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaStoreUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                mediaStoreUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            // The LIKE pattern has % on both sides, so a row is kept when its DATA path contains
            // E3DConstant.BASE_PATH anywhere. The value is placed directly in the SQL text, so a %
            // or _ inside it acts as a wildcard.
            String selection = MediaStore.Video.Media.DATA + " like  '%" + E3DConstant.BASE_PATH + "%'";

            // A null projection returns every column. A null cursor leaves the list unchanged.
            cursor = context.getContentResolver().query(mediaStoreUri, null, selection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The columns are looked up with getColumnIndexOrThrow, so a missing column
                    // throws IllegalArgumentException out of the loop. The finally block still
                    // closes the cursor, and the error reaches the Observable's onError.
                    int idName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    int id = cursor.getInt(idName);
                    int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                    String title = cursor.getString(titleColumn);//标题
                    int albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM);
                    String album = cursor.getString(albumColumn);//唱片集/专辑
                    int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
                    String artist = cursor.getString(artistColumn);//歌手
                    int durationName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                    // The duration is read as an int and widened to long, in the milliseconds that
                    // MediaStore stores.
                    long duration = cursor.getInt(durationName);//时长

                    int displayNameName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                    String fileName = cursor.getString(displayNameName);
                    int mimeTypeName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                    String mimeType = cursor.getString(mimeTypeName);
                    int dataName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    // 绝对路径
                    String videoPath = cursor.getString(dataName);
                    int sizeName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                    // 文件尺寸
                    long size = cursor.getLong(sizeName);
                    // Rows whose DATA path is null are dropped. Each kept row becomes a VideoFile
                    // with type code 2, the display name, the MediaStore duration and the size in
                    // bytes.
                    if (videoPath != null) {
                        VideoFile videoFile = new VideoFile(null, title, fileName, 2, videoPath, duration, false, true, size, false, false);
                        videoList.add(videoFile);
                    }
                }
            }

        } finally {
            // The cursor is closed in finally, so it is released even when a lookup throws partway
            // through the rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取外部存储器的图片文件集
     */
    private static void getUnThreadLocalImageFile(Context context, List<VideoFile> imageList) {
        Cursor cursor = null;
        try {
            Uri mediaStoreUri;
            // Picks the volume the same way as the video query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaStoreUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            // Matches BASE_PATH as a substring, the same as the video query.
            String selection = MediaStore.Images.Media.DATA + " like  '%" + E3DConstant.BASE_PATH + "%'";

            cursor = context.getContentResolver().query(mediaStoreUri, null, selection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int id = cursor.getInt(idName);
                    int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                    String title = cursor.getString(titleColumn);//标题


                    int displayNameName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    String fileName = cursor.getString(displayNameName);
                    int mimeTypeName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                    String mimeType = cursor.getString(mimeTypeName);
                    int dataName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // 绝对路径
                    String imagePath = cursor.getString(dataName);
                    int sizeName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                    // 文件尺寸
                    long size = cursor.getLong(sizeName);
                    // Images carry type code 1 and a duration of 0. As with videos, a row with a
                    // null path is skipped.
                    if (imagePath != null) {
                        VideoFile imageFile = new VideoFile(null, title, fileName, 1, imagePath, 0, false, true, size, false, false);
                        imageList.add(imageFile);
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * 获取当前文件夹目录
     *
     * @param dirPath
     * @return
     */
    public static List<StorageFolderFileBean> getFolderList(String dirPath) {
        // Shortcut for one level of dirPath with type 0: folders plus every image and video file.
        return getStorageFileList(dirPath, false, 0);

    }

    /**
     * 获取文件夹文件目录
     *
     * @param dirPath         文件夹路径
     * @return
     */
    public static List<StorageFolderFileBean> getFolderList(String dirPath, boolean isGetFolderFile, int type) {
        // Forwards every argument unchanged.
        return getStorageFileList(dirPath, isGetFolderFile, type);
    }


    /**
     * @param dirPath         文件夹路径
     * @param isGetFolderFile 未使用
     * @return
     */
    public static List<StorageFolderFileBean> getStorageFileList(String dirPath, boolean isGetFolderFile, int type) {
        // Lists only the direct children of dirPath. A missing path, a plain file, an empty
        // directory, or a directory for which listFiles returns null all give an empty list.
        File file = new File(dirPath);
        List<StorageFolderFileBean> folderFileBeans = new ArrayList<>();
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File file1 : files) {
                        boolean isFolder = file1.isDirectory();
                        if (!isFolder) {
                            long length = file1.length();
                            String name = file1.getName();
                            String path = file1.getAbsolutePath();
                            String fileType = file1.getName();
                            // The extension is the text after the last dot. For Movie.Final.MKV
                            // that is MKV, lowercased to mkv, which gives type code 2 and the
                            // title Movie.Final.
                            if (name.contains(".")) {
                                fileType = name.substring(name.lastIndexOf(".") + 1);
                            }
                            if (!TextUtils.isEmpty(fileType)) {
                                fileType = fileType.toLowerCase();
                            }
                            int fileTypeInt = -1;
                            if (imageType.contains(fileType)) {
                                fileTypeInt = 1;
                            } else if (videoType.contains(fileType)) {
                                fileTypeInt = 2;
                            }
                            // type filters files only. 0 keeps any image or video, 1 keeps images,
                            // 2 keeps videos, and any other value keeps no files, although folders
                            // are still listed below.
                            if (type == 0) {
                                if (fileTypeInt != -1) {
                                    StorageFolderFileBean storageFolderFileBean = new StorageFolderFileBean(path, name.substring(0, name.lastIndexOf(".")), name, fileType, length, fileTypeInt, isFolder, false, false);
                                    // Each file entry is explicitly marked as not added, while
                                    // folder entries get no setAdd call.
                                    storageFolderFileBean.setAdd(false);
                                    folderFileBeans.add(storageFolderFileBean);
                                }
                            } else if (type == 1) {
                                if (fileTypeInt == 1) {
                                    StorageFolderFileBean storageFolderFileBean = new StorageFolderFileBean(path, name.substring(0, name.lastIndexOf(".")), name, fileType, length, fileTypeInt, isFolder, false, false);
                                    storageFolderFileBean.setAdd(false);
                                    folderFileBeans.add(storageFolderFileBean);
                                }
                            } else if (type == 2) {
                                if (fileTypeInt == 2) {
                                    StorageFolderFileBean storageFolderFileBean = new StorageFolderFileBean(path, name.substring(0, name.lastIndexOf(".")), name, fileType, length, fileTypeInt, isFolder, false, false);
                                    storageFolderFileBean.setAdd(false);
                                    folderFileBeans.add(storageFolderFileBean);
                                }


                            }


                        } else if (!unNeedFolder.contains(file1.getName().toLowerCase())) {
                            // Folders not in unNeedFolder are listed with type code 3, an empty
                            // extension, length 0, and their own name as both title and display
                            // name. Names starting with a dot are not filtered here.
                            String name = file1.getName();
                            String path = file1.getAbsolutePath();
                            folderFileBeans.add(new StorageFolderFileBean(path, name, name, "", 0, 3, isFolder, false, false));
                        }
                    }


                }


            }

        }


        return folderFileBeans;
    }


    /**
     * 递归获取文件夹及其子文件夹中的文件
     *
     * @param dirPath 文件夹路径
     * @return
     */
    public static List<StorageFolderFileBean> getFolderAllFile(String dirPath, int type) {
        // Walks the whole tree depth first and adds only file entries: folders are entered but
        // never appear in the result. Unlike the other walkers, no name from unNeedFolder is
        // skipped.
        List<StorageFolderFileBean> folderFileBeans = new ArrayList<>();
        File file = new File(dirPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    // Logs the child count and the filter for each directory visited, and the line
                    // below logs once per file, so a large tree produces many log lines.
                    LogUtil.e("huang ===========folderAllFile======files==" + files.length);
                    LogUtil.e("huang ===========folderAllFile======type==" + type);
                    for (File file1 : files) {
                        boolean isFolder = file1.isDirectory();
                        if (isFolder) {
                            // Each subfolder's results are appended in place, so a folder's files
                            // and its subfolders' files stay interleaved in listFiles order.
                            folderFileBeans.addAll(getFolderAllFile(file1.getPath(), type));
                        } else {
                            long length = file1.length();
                            String name = file1.getName();
                            String path = file1.getAbsolutePath();
                            // The extension is the text after the last dot, or the whole name when
                            // there is no dot. The type filter below works the same way as in
                            // getStorageFileList.
                            String fileType = name.substring(name.lastIndexOf(".") + 1);
                            if (!TextUtils.isEmpty(fileType)) {
                                fileType = fileType.toLowerCase();
                            }
                            int fileTypeInt = -1;
                            if (imageType.contains(fileType)) {
                                fileTypeInt = 1;
                            } else if (videoType.contains(fileType)) {
                                fileTypeInt = 2;
                            }
                            LogUtil.e("huang ===========folderAllFile======fileType==" + fileTypeInt);
                            if (type == 0) {
                                if (fileTypeInt != -1) {
                                    folderFileBeans.add(new StorageFolderFileBean(path, name.substring(0, name.lastIndexOf(".")), name, fileType, length, fileTypeInt, isFolder, false, false));
                                }
                            } else if (type == 1) {
                                if (fileTypeInt == 1) {
                                    folderFileBeans.add(new StorageFolderFileBean(path, name.substring(0, name.lastIndexOf(".")), name, fileType, length, fileTypeInt, isFolder, false, false));
                                }
                            } else if (type == 2) {
                                if (fileTypeInt == 2) {
                                    folderFileBeans.add(new StorageFolderFileBean(path, name.substring(0, name.lastIndexOf(".")), name, fileType, length, fileTypeInt, isFolder, false, false));

                                }
                            }


                        }
                    }
                }
            }
        }

        return folderFileBeans;
    }


    /**
     * 获取该文件夹下文件和文件夹
     *
     * @param dirPath     文件夹路径
     */
    public static List<VideoFile> getFileByFolderPath(String dirPath, int type) {
        // Recursive list version that builds VideoFile entries instead of StorageFolderFileBean
        // entries and returns one flat list with no folder entries.
        List<VideoFile> fileInfoList = new ArrayList<>();
        File file = new File(dirPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {

                    for (File file1 : files) {
                        boolean isFolder = file1.isDirectory();
                        String fileName = file1.getName();
                        //是否需要的文件
                        if (!unNeedFolder.contains(fileName.toLowerCase())) {
                            if (isFolder) {
                                // Subfolder results are appended in place, which gives a flat list
                                // in depth-first listFiles order.
                                fileInfoList.addAll(getFileByFolderPath(file1.getPath(), type));

                            } else {
                                long length = file1.length();
                                String path = file1.getPath();
                                String name = file1.getName();
                                int fileType = getFileType(name);
                                // length <= 1024 直接排除
                                if (length > 1024 && (fileType == 2 || fileType == 1)) {
                                    // The title is the part of the name before the last dot, so
                                    // trip.day1.jpg gives trip.day1.
                                    String title = name.substring(0, name.lastIndexOf("."));
                                    // type 0 keeps both kinds but records duration 0 for videos.
                                    // Only type 2 reads the real duration, and it opens each video
                                    // with MediaMetadataRetriever, which is the costly step of the
                                    // walk.
                                    if (type == 0) {
                                        fileInfoList.add(new VideoFile(null, title, name, fileType, path, 0, false, true, length, false, false));

                                    } else if (type == 1) {
                                        if (fileType == 1) {
                                            fileInfoList.add(new VideoFile(null, title, name, fileType, path, 0, false, true, length, false, false));

                                        }
                                    } else if (type == 2) {
                                        if (fileType == 2) {
                                            long duration = getLocalVideoDuration(path);
                                            fileInfoList.add(new VideoFile(null, title, name, fileType, path, duration, false, true, length, false, false));

                                        }
                                    }


                                }


                            }
                        }

                    }
                }
            }
        }
        return fileInfoList;
    }

    /**
     * 获取该文件夹下文件和文件夹
     *
     * @param dirPath     文件夹路径
     */
    public static List<VideoFile> getFileByFolderPath(String dirPath, int type, ObservableEmitter<VideoFile> emitter) {
        List<VideoFile> fileInfoList = new ArrayList<>();
        File file = new File(dirPath);
        // A missing root completes the stream at once and returns an empty list, so the subscriber
        // sees completion without any items.
        if (!file.exists()) {
            emitter.onComplete();
            return fileInfoList;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File file1 : files) {
                    boolean isFolder = file1.isDirectory();
                    String fileName = file1.getName();
                    //是否需要的文件
                    if (!unNeedFolder.contains(fileName.toLowerCase()) && !fileName.startsWith(".")) {
                        if (isFolder) {
                            // Subfolders share the same emitter, so files from nested folders are
                            // emitted as soon as they are found, in depth-first order, and are
                            // also appended to the returned list.
                            fileInfoList.addAll(getFileByFolderPath(file1.getPath(), type, emitter));
                        } else {
                            long length = file1.length();
                            String path = file1.getPath();
                            String name = file1.getName();
                            int fileType = getFileType(name);
                            // length <= 1024 直接排除
                            if (length > 1024 && (fileType == 2 || fileType == 1)) {
                                String title = name.substring(0, name.lastIndexOf("."));
                                if (type == 0) {
                                    VideoFile videoFile = new VideoFile(null, title, name, fileType, path, 0, false, true, length, false, false);
                                    fileInfoList.add(videoFile);
                                    // Each entry is both stored and emitted at once.
                                    // getLocalFileByCommSingle ignores the returned list and
                                    // relies only on the emissions.
                                    emitter.onNext(videoFile);

                                } else if (type == 1) {
                                    if (fileType == 1) {
                                        VideoFile videoFile = new VideoFile(null, title, name, fileType, path, 0, false, true, length, false, false);
                                        fileInfoList.add(videoFile);
                                        emitter.onNext(videoFile);

                                    }
                                } else if (type == 2) {
                                    if (fileType == 2) {
                                        // The duration is read from the file itself here, one
                                        // retriever per video, before the entry is emitted.
                                        long duration = getLocalVideoDuration(path);
                                        VideoFile videoFile = new VideoFile(null, title, name, fileType, path, duration, false, true, length, false, false);
                                        fileInfoList.add(videoFile);
                                        emitter.onNext(videoFile);

                                    }
                                }
                            }
                        }
                    }


                }
            }
        }
        return fileInfoList;
    }

    public static int getLocalVideoDuration(String videoPath) {
        // Returns the duration in milliseconds from the file's metadata, for example "93500" gives
        // 93500. It returns 0 when the source cannot be opened, when the key is missing (parseInt
        // of null throws and is caught), or when the value is not an integer.
        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(videoPath);
            String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Integer.parseInt(duration);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (metadataRetriever != null) {
                try {
                    // Release runs on both the success path and the failure path. An exception
                    // thrown by release itself is rethrown as a RuntimeException instead of being
                    // swallowed like the ones above.
                    metadataRetriever.release();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return 0;
    }

    public static int getFileType(String fileName) {
        // Returns 0 for an empty name or an empty extension, 1 for an image, 2 for a video and 3
        // for anything else. With no dot, the whole name is taken as the extension. For example,
        // Clip.MP4 gives 2, notes.txt gives 3 and a name ending in a dot gives 0.
        if (TextUtils.isEmpty(fileName)) {
            return 0;
        }
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (TextUtils.isEmpty(fileType)) {
            return 0;
        }
        fileType = fileType.toLowerCase();
        if (imageType.contains(fileType)) {
            return 1;
        }
        if (videoType.contains(fileType)) {
            return 2;
        }
        return 3;
    }

    public static List<StorageBean> getExternalSDPath(Context mContext) {
        // Lists removable volumes from StorageManager.getStorageVolumes. Volumes whose isRemovable
        // is false are left out.
        List<StorageBean> external = new ArrayList<>();
        try {
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumes = storageManager.getStorageVolumes();
            Log.e("----SD--USB--", "volumes:" + volumes.size());
            String description;
            for (int i = 0; i < volumes.size(); i++) {
                // Each volume's path and removable flag are read through reflection on
                // StorageVolume, and the lookups repeat on every pass. A lookup or invoke failure
                // ends the loop through the catch below, and the volumes already collected are
                // still returned.
                Method getPath = Class.forName("android.os.storage.StorageVolume").getMethod("getPath");
                Method isRemovable = Class.forName("android.os.storage.StorageVolume").getMethod("isRemovable");

                Object volume = volumes.get(i);
                String storagePath = (String) getPath.invoke(volume);
                boolean isRemovable1 = (boolean) isRemovable.invoke(volume);
                description = volumes.get(i).getDescription(mContext);

                Log.e("----SD--USB--", " i=" + i + " ,storagePath=" + storagePath +
                        " ,description=" + description + " ,isRemovable=" + isRemovable1);

                if (isRemovable1) {
                    // An empty description, or one containing ???, is replaced by the fixed label
                    // U盘, so an added entry never has an empty label.
                    if (TextUtils.isEmpty(description) || description.contains("???")) {
                        description = "U盘";
                    }
                    external.add(new StorageBean(storagePath, description, isRemovable1));
                }
            }
        } catch (Exception e) {
            Log.e("----SD--USB--", " e:" + e);
        }

        return external;
    }

    public static List<StorageBean> getStoragePath(Context mContext) {
        List<StorageBean> list = new ArrayList<>();
        //使用getSystemService(String)检索一个StorageManager用于访问系统存储功能。
        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            // VolumeInfo and DiskInfo are reached only by reflection. Any lookup or invoke
            // failure ends the loop, and the entries collected so far are
            // returned.
            Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
            // getVolumes is invoked on the StorageManager instance and yields VolumeInfo objects.
            // Their DiskInfo, reached through getDisk, carries the usb and sd flags.
            Method getVolumes = Class.forName("android.os.storage.StorageManager").getMethod("getVolumes");
            Method getDisk = volumeInfoClazz.getMethod("getDisk");
            Method getPath = volumeInfoClazz.getMethod("getPath");
            Method isUsb = diskInfoClazz.getMethod("isUsb");
            Method isSd = diskInfoClazz.getMethod("isSd");
            List<Object> mList = (List<Object>) getVolumes.invoke(storageManager);
            for (int i = 0; i < mList.size(); i++) {
                Object o = mList.get(i);
                Object disk = getDisk.invoke(o);
                // Volumes with no disk object are skipped, so only disk-backed volumes are
                // considered.
                if (disk == null) {
                    continue;
                }
                boolean sd = (boolean) isSd.invoke(disk);
                boolean usb = (boolean) isUsb.invoke(disk);
                File path = (File) getPath.invoke(o);
                // A volume is listed only when its path is non-null and exists. A disk that
                // reports both flags is labelled usb because that check comes first, and a disk
                // that reports neither is dropped.
                if (path != null && path.exists()) {
                    if (usb) {
                        String path1 = path.getAbsolutePath();
                        list.add(new StorageBean(path1, "usb", true));
                    } else if (sd) {
                        String path1 = path.getAbsolutePath();
                        list.add(new StorageBean(path1, "sd", true));
                    }
                }
            }


        } catch (Exception e) {
            // The failure is logged and swallowed, and the caller gets whatever was added before
            // it, which may be an empty list.
            Log.e("----SD--USB--", " e:" + e.getMessage());

            e.printStackTrace();
        }


        return list;
    }


}
