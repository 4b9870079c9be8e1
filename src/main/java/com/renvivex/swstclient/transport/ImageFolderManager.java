/*
 * Keeps an app-wide index of the device folders that hold images, the images in each, and labels
 * that show their counts. The first loadFolders call builds the index from one MediaStore query
 * plus a disk scan of each folder found, and later calls only recount from disk. A background
 * AsyncCursorLoader, created once, feeds in rows newer than a given date and reports changes to
 * the most recent listener. folderPaths and folderNames stay index-aligned with an all-photos
 * entry at index 0, and folderImages caches each folder's items by path. clearCache drops the
 * index so the next loadFolders starts over.
 */
package com.renvivex.swstclient.transport;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.application.MyApplication;
import com.renvivex.swstclient.callback.ResultListener;
import com.renvivex.swstclient.util.AsyncCursorLoader;
import com.renvivex.swstclient.model.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFolderManager {

    private static ImageFolderManager instance;

    private AsyncCursorLoader imageLoader;

    /**
     * Absolute folder paths, with the all-photos label at index 0 once loadFolders has run; null
     * before that and after clearCache.
     */
    private List<String> folderPaths;

    /**
     * Display labels, index-aligned with folderPaths, each the path or all-photos label followed
     * by a count in parentheses, such as "/sdcard/DCIM(12)".
     */
    private List<String> folderNames;

    /**
     * Newest file modification time seen by countImages, kept in seconds so it can be compared
     * with MediaStore's DATE_ADDED, which is in seconds.
     */
    private long latestDateAdded;

    /** The latest caller's listener: the loader outlives the screen that created it. */
    private ResultListener refreshListener;

    /**
     * Image total shown in the index 0 label. It is rebuilt by the full scan and
     * refreshFolderCounts, and the loader adds one for each new row.
     */
    private int totalCount;

    private static final String SORT_ORDER = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";

    /**
     * Each folder's PhotoItems keyed by absolute path; countImages replaces a folder's entry every
     * time it scans that folder with a readable listing and no .nomedia file.
     */
    private Map<String, List<PhotoItem>> folderImages = new HashMap<>();

    private ImageFolderManager() {
    }

    public static ImageFolderManager getInstance() {
        if (instance == null) {
            synchronized (ImageFolderManager.class) {
                if (instance == null) {
                    instance = new ImageFolderManager();
                }
            }
        }
        return instance;
    }

    /* 获取所有保存过图片的文件夹 */
    public synchronized List<String> loadFolders(final ResultListener listener) {

        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};

        ContentResolver resolver = MyApplication.getInstance().getContentResolver();
        refreshListener = listener;
        // The loader is built once per cache lifetime and queries only rows whose DATE_ADDED
        // exceeds the date it is given, newest first.
        if (imageLoader == null) {
            imageLoader = new AsyncCursorLoader(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                @Override
                protected void onCursorLoaded(Cursor cursor) {
                    int count = 0;
                    while (cursor.moveToNext()) {
                        // Rows arrive newest first, so the first row's date becomes the loader's
                        // threshold for its next query.
                        if (imageLoader != null && count == 0) {
                            imageLoader.setLatestDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)));
                        }
                        count++;
                        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        String folderPath = new File(imagePath).getParentFile().getAbsolutePath();

                        totalCount++;
                        // A known folder gets the image at the front of its cached list and a new
                        // label; an unknown folder is appended with a count of 1 and a one-item
                        // list.
                        if (folderPaths.contains(folderPath)) {
                            folderImages.get(folderPath).add(0, buildImageInfo(new File(imagePath)));
                            updateFolderCount(folderPaths.indexOf(folderPath), folderImages.get(folderPath).size());
                            updateFolderCount(0, totalCount);
                        } else {
                            folderPaths.add(folderPath);
                            folderNames.add(folderPath);
                            updateFolderCount(folderPaths.size() - 1, 1);
                            List<PhotoItem> images = new ArrayList<>();
                            images.add(buildImageInfo(new File(imagePath)));
                            folderImages.put(folderPath, images);
                        }
                        updateFolderCount(0, totalCount);
                    }
                    // Listeners hear about a batch only when it had rows, while onLoadComplete
                    // reports in every case.
                    if (count != 0 && refreshListener != null) {
                        refreshListener.onResult(folderPaths);
                    }
                    cursor.close();
                }

                @Override
                protected void onLoadComplete() {
                    ImageFolderManager.this.refreshFolderCounts();
                    if (refreshListener != null) {
                        refreshListener.onResult(folderPaths);
                    }
                }
            };

            String selection = MediaStore.Images.ImageColumns.DATE_ADDED + ">?";
            imageLoader.load(projection, selection, SORT_ORDER);
        }

        if (folderPaths != null) {
            refreshFolderCounts();
            return folderPaths;
        }

        Cursor c = null;
        try {
            // One row per image; each folder is counted once below. A SecurityException leaves the
            // cursor null, and the lists end up holding only the all-photos entry.
            c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_data asc");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        totalCount = 0;
        folderNames = new ArrayList<String>();
        folderPaths = new ArrayList<String>();

        if (c != null) {
            while (c.moveToNext()) {
                // 这里的_data 好像是指的图片文件存储的路径
                String imagePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                File imageFile = new File(imagePath);
                File folder = imageFile.getParentFile();
                // 过滤掉隐藏文件夹
                if (folder == null || folder.isHidden()) {
                    continue;
                }
                String dir = folder.getAbsolutePath();
                if (folderPaths.contains(dir)) {
                    continue;
                }
                // countImages also fills folderImages for this folder and raises latestDateAdded;
                // a folder that holds a .nomedia file counts 0 and is left out.
                int count = countImages(folder);
                if (count == 0) {
                    continue;
                }

                folderPaths.add(dir);
                folderNames.add(dir + "(" + count + ")");
                totalCount += count;
            }
            c.close();
        }

        // Gives the loader a threshold so it asks only for images dated after the newest file this
        // scan found.
        imageLoader.setLatestDate(latestDateAdded);

        folderPaths.add(0, MyApplication.getInstance().getString(R.string.image_allphoto));
        folderNames.add(0, MyApplication.getInstance().getString(R.string.image_allphoto) + "(" + totalCount + ")");

        return folderPaths;
    }

    /**
     * Index 0 is the all-photos entry and is skipped. Removing an empty folder shifts the later
     * entries left, so i and size step back to recheck the same index. Example: folders at indexes
     * 1 to 3 with counts 3, 0 and 2 lose the second folder, the other two are relabelled, and
     * index 0 is labelled with 5.
     */
    private void refreshFolderCounts() {
        totalCount = 0;
        for (int i = 1, size = folderPaths.size(); i < size; i++) {
            String filePath = folderPaths.get(i);
            File file = new File(filePath);
            int count = countImages(file);
            totalCount += count;
            if (count == 0) {
                folderPaths.remove(i);
                folderNames.remove(i);
                folderImages.remove(filePath);
                i--;
                size--;
            } else {
                updateFolderCount(i, count);
            }
        }
        updateFolderCount(0, totalCount);
    }

    /**
     * Rebuilds the label from folderPaths rather than editing the old label, so index 0 reads as
     * the all-photos string plus the total; a null folderNames or an index past the end is
     * ignored.
     */
    private void updateFolderCount(int index, int count) {
        if (folderNames != null && folderPaths.size() > index) {
            folderNames.remove(index);
            folderNames.add(index, folderPaths.get(index) + "(" + count + ")");
        }
    }

    private int countImages(File folder) {
        File[] files = folder.listFiles();

        if (files != null) {
            int count = 0;
            List<PhotoItem> images = new ArrayList<>();
            for (File file : files) {
                // Any name containing .nomedia excludes the whole folder at once, and its
                // folderImages entry is left as it was.
                if (file.getName().contains(".nomedia")) {
                    return 0;
                }
                if (isImageFile(file)) {
                    count++;
                    PhotoItem imageInfo = buildImageInfo(file);
                    images.add(imageInfo);
                    latestDateAdded = latestDateAdded > (imageInfo.getLastModified() / 1000) ? latestDateAdded : imageInfo.getLastModified() / 1000;
                }
            }
            folderImages.put(folder.getAbsolutePath(), images);
            return count;
        }
        return 0;
    }

    private static boolean isImageFile(File file) {
        String fileName = file.getName();
        // Extensions are matched case-sensitively, so only lowercase endings count.
        return file.isFile() && (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".bmp") || fileName.endsWith(".gif") || fileName.endsWith(".jpeg"));
    }

    public synchronized List<PhotoItem> getImagesInFolder(String folderPath) {
        // I/O 操作需要作异步处理，请勿侵入UI线程


        File folder = new File(folderPath);
        // A missing path or a plain file yields an empty list instead of an error.
        List<PhotoItem> images = folder.exists() && folder.isDirectory() ? loadImagesInFolder(folder) : new ArrayList<PhotoItem>();
        markDateGroups(images);
        return images;
    }

    private List<PhotoItem> loadImagesInFolder(File folder) {
        List<PhotoItem> images = new ArrayList<>();

        List<PhotoItem> imageInfos = folderImages.get(folder.getAbsolutePath());

        // A cached list is pruned and sorted in place and returned as the same object the cache
        // holds; an uncached folder is scanned directly and the result is not cached.
        if (imageInfos != null) {
            removeDeletedImages(imageInfos);
            Collections.sort(imageInfos, new DescTimeComparator());
            return imageInfos;
        } else {
            for (File file : folder.listFiles()) {
                if (isImageFile(file)) {
                    images.add(buildImageInfo(file));
                }
            }
            // 让我们来迭代按时间降序排序吧
            Collections.sort(images, new DescTimeComparator());
        }

        return images;
    }

    private void removeDeletedImages(List<PhotoItem> imageInfos) {
        for (int i = 0, size = imageInfos.size(); i < size; i++) {
            String imagePath = imageInfos.get(i).getPath();
            File file = new File(imagePath);
            if (!file.exists()) {
                imageInfos.remove(i);
                i--;
                size--;
            }
        }
    }

    private static PhotoItem buildImageInfo(File file) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        long size = file.length();
        long lastModified = file.lastModified();

        PhotoItem imageInfo = new PhotoItem();
        imageInfo.setName(name);
        imageInfo.setPath(path);
        imageInfo.setSize(formatFileSize(size));
        imageInfo.setLastModified(lastModified);
        imageInfo.setDisplayDate(DateFormatter.format(imageInfo.getLastModified()));
        return imageInfo;
    }

    /**
     * Marks the last item of each day by flagging the item just before the first item of a new
     * day. This needs the list sorted by time so that each day's items are adjacent. For day keys
     * A, A, B, C the second and third items are flagged.
     */
    private static void markDateGroups(List<PhotoItem> list) {
        Map<Long, Integer> dayCounts = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            PhotoItem imageInfo = list.get(i);
            long dayKey = imageInfo.getDayKey();
            if (!dayCounts.containsKey(dayKey)) {
                dayCounts.put(dayKey, 1);
                if (i > 0) {
                    list.get(i - 1).setGroupEnd(true);
                }
            } else {
                int cnt = dayCounts.get(dayKey) + 1;
                dayCounts.put(dayKey, cnt);
            }
        }
    }

    public static class DescTimeComparator implements Comparator<PhotoItem> {
        @Override
        public int compare(PhotoItem lhs, PhotoItem rhs) {
            // Newest first. Compares with < and == instead of subtracting, since the difference of
            // two longs would not fit in an int.
            return (lhs.getLastModified() < rhs.getLastModified()) ? 1 : ((lhs.getLastModified() == rhs.getLastModified()) ? 0 : -1);
        }
    }

    /**
     * Sizes below 1024 bytes are shown in bytes, below 1 MiB in whole kilobytes rounded down, and
     * below 1 GiB in megabytes to two decimals; larger sizes give an empty string. Example:
     * 1572864 bytes is 1.5 MiB, times 100 rounds to 150, and divided by 100 gives "1.5M"; 2047
     * bytes gives "1k".
     */
    private static String formatFileSize(long size) {
        String ret = "";
        if (size < 1024) {
            ret = size + "B";
        } else if (size >= 1024 && size < 1024 * 1024) {
            ret = (size / 1024) + "k";
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            // round to 2 digits
            ret = ((double) Math.round((double) size / 1024 / 1024 * 100)) / 100 + "M";
        }
        return ret;
    }

    public List<String> getFolderNames() {
        // The live list, null before the first loadFolders; its indexes match those of the paths
        // loadFolders returns.
        return folderNames;
    }

    public synchronized void clearCache() {
        // A null folderPaths makes the next loadFolders run the full scan again, and a null
        // imageLoader makes it build and start a new loader.
        if (folderPaths != null) {
            folderPaths.clear();
            folderPaths = null;
        }
        if (folderNames != null) {
            folderNames.clear();
        }
        if (imageLoader != null) {
            imageLoader.cancel();
            imageLoader = null;
        }
        folderImages.clear();
    }
}
