/*
 * Keeps the camera's pictures and videos in one of two stores, chosen by Android version: below
 * API 30 they are plain files in a folder at the external storage root, and from API 30 they are
 * MediaStore rows under DCIM relative paths. Names join a type prefix, a zero-padded timestamp and
 * an extension, so a descending string sort lists the newest first. getFilePaths and the legacy
 * cover lookup rely on that order. PICTURE and VIDEO select both the store and the index into the
 * prefix and suffix arrays. Only init creates the legacy folders.
 */
package app.drarorio.earpick_vga.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class FileUtil {
    /**
     * Also used as the index into FILE_PREFIX and FILE_SUFFIX, so these values must stay 0 and 1
     * in that order.
     */
    public static final int PICTURE = 0;
    public static final int VIDEO = 1;

    private static final String TAG = "FileUtil";
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "WIFI ENDOCAM";
    private static final String PICTURE_DIR = ROOT_DIR + File.separator + "picture";
    private static final String VIDEO_DIR = ROOT_DIR + File.separator + "video";
    /**
     * Relative paths for MediaStore on API 30 and later. createFile stores them and the queries
     * match them with =, so the exact string, trailing slash included, has to be the same in both
     * places.
     */
    private static final String PICTURE_DIR_R= "DCIM/WIFI ENDOCAM/picture/";
    private static final String VIDEO_DIR_R = "DCIM/WIFI ENDOCAM/video/";
    private static final String[] FILE_PREFIX = {"PIC_", "REC_"};
    private static final String[] FILE_SUFFIX = {".jpg", ".mp4"};
    /**
     * Every field is zero-padded and ordered from year down to millisecond, so comparing two
     * formatted strings as text gives the same order as comparing their times.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.CHINA);

    /**
     * Pairs a MediaStore row id with its content Uri. The id is what deleteFile matches, and the
     * Uri is what readers open.
     */
    public static class MediaStoreFile {
        private final Uri uri;
        private final long id;

        public long getId() {
            return id;
        }

        public Uri getUri() {
            return uri;
        }

        public MediaStoreFile(long id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }
    }

    /**
     * Creates the legacy picture and video folders. A failed mkdirs is only logged, so later
     * writes by path into that folder can still fail.
     */
    public static void init() {
        // if the sdk >= API30, do nothing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }
        File picture = new File(PICTURE_DIR);
        if (!picture.exists()) {
            if (!picture.mkdirs()) {
                Log.e(TAG, "Create picture folder failed! " + PICTURE_DIR);
            }
        }
        File video = new File(VIDEO_DIR);
        if (!video.exists()) {
            if (!video.mkdirs()) {
                Log.e(TAG, "Create video folder failed! " + VIDEO_DIR);
            }
        }
    }

    /**
     * Inserts a new row with the given display name into the picture or video collection and
     * returns its content Uri, which the caller opens to write the bytes. An unknown type gives
     * null, and the resolver's insert can also return null.
     */
    public static Uri createFile(Context context, String fileName, int type) {
        if (type != PICTURE && type != VIDEO) {
            return null;
        }
        ContentValues contentValues = new ContentValues();
        Uri media;
        if (type == PICTURE) {
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            // RELATIVE_PATH places the file under DCIM, so getMediaStoreFiles and getAlbumCover,
            // which filter on this same path, find it again.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, PICTURE_DIR_R);
        } else {
            media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, VIDEO_DIR_R);
        }
        return context.getContentResolver().insert(media, contentValues);
    }

    /**
     * Deletes the row whose _id equals the file's id from the collection named by type. An unknown
     * type does nothing.
     */
    public static void deleteFile(Context context, MediaStoreFile file, int type) {
        if (type != PICTURE && type != VIDEO) {
            return;
        }
        String where = "_id=?";
        String[] selectionArgs = new String[] {String.valueOf(file.getId())};
        if (type == PICTURE) {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
        } else {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
        }
    }

    /**
     * Builds an absolute legacy path from the type's folder, prefix, current time and extension:
     * the picture folder, then "/PIC_", a yyyy-MM-dd_HH-mm-ss_SSS stamp and ".jpg". An unknown
     * type gives null.
     */
    public static String generateFileFullPath(int type) {
        if (type == PICTURE || type == VIDEO) {
            return ((type == PICTURE) ? PICTURE_DIR : VIDEO_DIR)
                    + File.separator
                    + FILE_PREFIX[type]
                    + DATE_FORMAT.format(new Date())
                    + FILE_SUFFIX[type];
        } else {
            return null;
        }
    }

    /**
     * Gives the same name as generateFileFullPath but without the folder, so it fits a MediaStore
     * display name.
     */
    public static String generateFilename(int type) {
        if (type == PICTURE || type == VIDEO) {
            return FILE_PREFIX[type]
                    + DATE_FORMAT.format(new Date())
                    + FILE_SUFFIX[type];
        } else {
            return null;
        }
    }

    public static List<String> getFilePaths(int type) {
        if (type != PICTURE && type != VIDEO) {
            return new ArrayList<>();
        }
        String path = (type == PICTURE) ? PICTURE_DIR : VIDEO_DIR;
        File dir = new File(path);
        if (!dir.exists()) {
            return new ArrayList<>();
        }
        // Only names with this type's prefix and suffix pass, so other files in the folder are
        // ignored.
        String[] fileArray = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                if (filename.startsWith(FILE_PREFIX[type]) && filename.endsWith(FILE_SUFFIX[type])) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // File.list returns null when the folder can't be read, and that case gives an empty list
        // here.
        if (fileArray == null) {
            return new ArrayList<>();
        }
        // add path name to filenames
        for (int i = 0; i != fileArray.length; i++) {
            fileArray[i] = path + File.separator + fileArray[i];
        }
        // Arrays.asList wraps the array, so the returned list has a fixed size: set works, but add
        // and remove throw.
        List<String> list = Arrays.asList(fileArray);
        // decrescent order
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Reversed comparison sorts the names descending, which puts the newest stamp
                // first, because every name shares the same folder, prefix and suffix.
                return o2.compareTo(o1);
            }
        });
        return list;
    }

    /**
     * Lists rows of the picture or video collection whose RELATIVE_PATH exactly equals the DCIM
     * folder used by createFile, newest DATE_ADDED first. An unknown type gives null rather than
     * an empty list, and a null cursor gives an empty list.
     */
    public static List<MediaStoreFile> getMediaStoreFiles(Context context, int type) {
        if (type != PICTURE && type != VIDEO) {
            return null;
        }
        List<MediaStoreFile> list = new ArrayList<>();
        // Only _id is read. The images constant names the same _id column as the video one, so
        // this projection serves both queries.
        String[] projection = {
                MediaStore.Images.Media._ID
        };
        Cursor cursor;
        if (type == PICTURE) {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Media.RELATIVE_PATH + "=?",
                    new String[] {PICTURE_DIR_R},
                    MediaStore.MediaColumns.DATE_ADDED + " DESC"
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // The Uri is the collection Uri with the row id appended, so pictures
                        // point into the images collection and videos into the video collection.
                        list.add(new MediaStoreFile(cursor.getLong(0), ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } else {
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Video.Media.RELATIVE_PATH + "=?",
                    new String[] {VIDEO_DIR_R},
                    MediaStore.MediaColumns.DATE_ADDED + " DESC"
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(new MediaStoreFile(cursor.getLong(0), ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns a bitmap of the newest capture, picture or video, or null when neither store has
     * one. Below API 30 it reads the legacy folders by name; otherwise it reads the newest
     * MediaStore row of each collection.
     */
    public static Bitmap getAlbumCover(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            String lastPicture = null;
            File picture = new File(PICTURE_DIR);
            if (picture.exists()) {
                // Lists every name in the folder, without the prefix and suffix filter that
                // getFilePaths applies.
                String[] filenameArray = picture.list();
                if (filenameArray != null && filenameArray.length > 0) {
                    List<String> list = Arrays.asList(filenameArray);
                    Collections.sort(list, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o2.compareTo(o1);
                        }
                    });
                    // After the descending sort, the first entry has the greatest name, which is
                    // the newest capture when every name follows the naming pattern.
                    lastPicture = list.get(0);
                }
            }
            String lastVideo = null;
            File video = new File(VIDEO_DIR);
            if (video.exists()) {
                String[] filenameArray = video.list();
                if (filenameArray != null && filenameArray.length > 0) {
                    List<String> list = Arrays.asList(filenameArray);
                    Collections.sort(list, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o2.compareTo(o1);
                        }
                    });
                    lastVideo = list.get(0);
                }
            }
            String lastPictureTimestamp = null;
            String lastVideoTimestamp = null;
            if (lastPicture != null) {
                // remove prefix and suffix
                lastPictureTimestamp = lastPicture.substring(FILE_PREFIX[PICTURE].length(), lastPicture.length() - FILE_SUFFIX[PICTURE].length());
            }
            if (lastVideo != null) {
                lastVideoTimestamp = lastVideo.substring(FILE_PREFIX[VIDEO].length(), lastVideo.length() - FILE_SUFFIX[VIDEO].length());
            }
            // The bare timestamps compare as text in time order. An equal stamp picks the picture
            // because of >=, and when only one side exists, that side is chosen.
            boolean picTimestampLarger = false;
            if (lastPictureTimestamp != null && lastVideoTimestamp != null) {
                if (lastPictureTimestamp.compareTo(lastVideoTimestamp) >= 0) {
                    picTimestampLarger = true;
                }
            } else if (lastPictureTimestamp == null) {
                if (lastVideoTimestamp == null) {
                    return null;
                }
            } else {
                picTimestampLarger = true;
            }
            if (picTimestampLarger) {
                return BitmapFactory.decodeFile(PICTURE_DIR + File.separator + lastPicture);
            } else {
                // An unreadable video gives no cover and is kept, as in the MediaStore branch.
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                try {
                    retriever.setDataSource(VIDEO_DIR + File.separator + lastVideo);
                    // Takes the frame at time 0, scaled to 160 by 120. The finally block releases
                    // the retriever whether or not the read throws.
                    return retriever.getScaledFrameAtTime(0, 160, 120);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    retriever.release();
                }
            }
        } else {
            // Both queries read this projection by position: index 0 is _ID and index 2 is
            // DATE_ADDED, and DISPLAY_NAME at index 1 is not read.
            String[] projection = {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATE_ADDED
            };
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.ImageColumns.RELATIVE_PATH + "=?",
                    new String[] {
                            PICTURE_DIR_R // don't forget '/'
                    },
                    MediaStore.MediaColumns.DATE_ADDED + " DESC"
            );
            long lastPictureTimestamp = 0;
            Uri lastPicture = null;
            if (cursor != null) {
                // Only the first row is read, and the DESC sort makes it the newest in that
                // folder.
                if (cursor.moveToFirst()) {
                    lastPicture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                    lastPictureTimestamp = cursor.getLong(2);
                }
                cursor.close();
            }
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Video.VideoColumns.RELATIVE_PATH + "=?",
                    new String[] {
                            VIDEO_DIR_R // don't forget '/'
                    },
                    MediaStore.MediaColumns.DATE_ADDED + " DESC"
            );
            long lastVideoTimestamp = 0;
            Uri lastVideo = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastVideo = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                    lastVideoTimestamp = cursor.getLong(2);
                }
                cursor.close();
            }
            // Here an equal DATE_ADDED picks the video because the test is strict, unlike the >=
            // used in the legacy branch.
            boolean picTimestampLarger = false;
            if (lastPicture != null && lastVideo != null) {
                if (lastPictureTimestamp > lastVideoTimestamp) {
                    picTimestampLarger = true;
                }
            } else if (lastPicture == null) {
                if (lastVideo == null) {
                    return null;
                }
            } else {
                picTimestampLarger = true;
            }
            Bitmap thumbnail = null;
            // Failures here are only printed and give null. Nothing is deleted.
            if (picTimestampLarger) {
                ParcelFileDescriptor imagePFD;
                try {
                    // Opened read-only and closed right after decoding. A missing file throws
                    // FileNotFoundException, an IOException, and that is caught below.
                    imagePFD = context.getContentResolver().openFileDescriptor(lastPicture, "r");
                    thumbnail = BitmapFactory.decodeFileDescriptor(imagePFD.getFileDescriptor());
                    imagePFD.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The retriever and the descriptor are closed however the reading ends.
                try (ParcelFileDescriptor videoPFD = context.getContentResolver().openFileDescriptor(lastVideo, "r");
                     MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(videoPFD.getFileDescriptor());
                    // OPTION_CLOSEST asks for the frame nearest time 0 rather than the nearest
                    // sync frame, scaled to 160 by 120 like the legacy branch.
                    thumbnail = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST, 160, 120);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return thumbnail;
        }
    }
}
