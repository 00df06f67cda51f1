package com.qualeto.android.model.helper;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Constants;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.type.TypeReference;

/**
 * The app's cache files. A path is relative: a private file lives in the app's files directory,
 * any other in the storage directory (the external cache when mounted, else the internal cache),
 * which the cache size and clearing in settings cover. Objects are kept as JSON, strings as they
 * are.
 */
@Singleton
public class FileHelper {
    private static final String OUTPUT_MEDIA_FOLDER = "Qualeto";

    private final Application application;
    private final JacksonMapper jacksonMapper;

    @Inject
    public FileHelper(Application application, JacksonMapper jacksonMapper) {
        this.application = application;
        this.jacksonMapper = jacksonMapper;
    }

    public static String filePath(String folder, String name) {
        return folder + File.separator + name;
    }

    /**
     * Deletes the files under dir whose paths relative to dir are not kept, and the folders left
     * empty.
     */
    public static void deleteFiles(File dir, List<String> keptFiles) {
        deleteFiles(dir, "", keptFiles);
    }

    private static void deleteFiles(File dir, String relativeDir, List<String> keptFiles) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String relativePath = relativeDir + file.getName();
            if (file.isDirectory()) {
                deleteFiles(file, relativePath + File.separator, keptFiles);
                file.delete();
            } else if (!keptFiles.contains(relativePath)) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Downloads into the file through a temporary file beside it, so that the file exists only
     * once it is whole.
     */
    public static void download(String url, File file, int timeoutMs) throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            FileUtils.copyURLToFile(new URL(url), part, timeoutMs, timeoutMs);
            if (!part.renameTo(file)) {
                throw new IOException("Cannot move " + part + " to " + file);
            }
        } finally {
            part.delete();
        }
    }

    public static File getStorageDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Where pictures taken for the app (an avatar) are put, in the shared pictures folder.
     */
    public static File getOutputMediaDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                OUTPUT_MEDIA_FOLDER);
        dir.mkdirs();
        return dir;
    }

    /**
     * The file in which the image loader caches the image at url; it exists once the image has
     * loaded.
     */
    public static File getImageCacheFile(Context context, String url) {
        return AQUtility.getCacheFile(AQUtility.getCacheDir(context), url);
    }

    /**
     * The object kept in the file at path, private or not. Without such a file it is an empty one,
     * as the callers take it: an empty list or map, or the object its no-argument constructor makes.
     */
    public <T> T read(String path, TypeReference<T> typeRef) throws JacksonMapper.JacksonException {
        File file = existing(path);
        if (file == null) {
            try {
                return jacksonMapper.fromJson("[]", typeRef);
            } catch (JacksonMapper.JacksonException notAList) {
                return jacksonMapper.fromJson("{}", typeRef);
            }
        }
        String json;
        try {
            json = FileUtils.readFileToString(file, Constants.UTF8);
        } catch (IOException e) {
            throw new JacksonMapper.JacksonException("Fail to read " + file, e);
        }
        return jacksonMapper.fromJson(json, typeRef);
    }

    public <T> T read(String path, Class<T> clazz) throws JacksonMapper.JacksonException {
        return read(path, JacksonMapper.toTypeRef(clazz));
    }

    /**
     * @throws FileNotFoundException when there is no such file
     */
    public String readAsString(String path, boolean privateData) throws IOException {
        File file = file(path, privateData);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return FileUtils.readFileToString(file, Constants.UTF8);
    }

    public void write(Object value, String path) throws IOException {
        write(value, path, false);
    }

    public void write(Object value, String path, boolean privateData) throws IOException {
        String text = value instanceof String ? (String) value : jacksonMapper.toJson(value);
        FileUtils.writeStringToFile(file(path, privateData), text, Constants.UTF8);
    }

    /**
     * When the file was last written, or null when there is no such file.
     */
    public Date getFileLastModifiedTime(String path, boolean privateData) {
        File file = file(path, privateData);
        return file.isFile() ? new Date(file.lastModified()) : null;
    }

    public void delete(String path, boolean privateData) {
        FileUtils.deleteQuietly(file(path, privateData));
    }

    public boolean isExtStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private File file(String path, boolean privateData) {
        return new File(privateData ? application.getFilesDir() : getStorageDirectory(application), path);
    }

    /**
     * The private file at path if there is one, else the other one, else null.
     */
    private File existing(String path) {
        File file = file(path, true);
        if (!file.isFile()) {
            file = file(path, false);
        }
        return file.isFile() ? file : null;
    }
}
