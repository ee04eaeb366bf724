package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's media provider ("media" authority), which Robolectric lacks. It answers
 * the files query: _id and _data of the files on external storage whose path ends as the
 * selection's LIKE '%...' says, in title order. The manifest doesn't declare it: tests and the
 * start register it, as the phone's own provider would be there.
 */
public class MediaProvider extends ContentProvider {
    private static final Pattern SUFFIX = Pattern.compile("LIKE '%([^%']*)'");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Only the first LIKE '%...' in the selection is read, and selectionArgs and sortOrder are
        // ignored, unlike the phone's provider, which runs the query as SQL on its media database.
        Matcher matcher = SUFFIX.matcher(selection == null ? "" : selection);
        String suffix = matcher.find() ? matcher.group(1) : "";
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), suffix, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return title(lhs).compareTo(title(rhs));
            }
        });
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < files.size(); i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = BaseColumns._ID.equals(projection[c]) ? (Object) (i + 1)
                        : MediaStore.Files.FileColumns.DATA.equals(projection[c]) ? files.get(i).getAbsolutePath() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void collect(File dir, String suffix, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, suffix, files);
                } else if (child.getPath().endsWith(suffix)) {
                    files.add(child);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * No row is stored, deleted or updated here, while the phone's provider writes these to its
     * database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
