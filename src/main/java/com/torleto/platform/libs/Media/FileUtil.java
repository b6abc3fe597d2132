/*
 * Static helpers for paths, files and directories: creating, checking and deleting them, writing
 * and reading text, saving a Bitmap as PNG or JPEG, splitting file names and building an
 * app-specific output path. Path strings pass through toFile, which maps null or empty to null,
 * and the existence checks build on it. Most failures are caught and returned as false or null,
 * some after logging through AppLogs.
 */
package com.torleto.platform.libs.Media;

import android.graphics.Bitmap;
import android.os.Environment;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作工具
 */
public class FileUtil {

    /**
     * An existing regular file is kept and gives true unless deleteIfExists is set, in which case
     * it is deleted and recreated empty. Otherwise parent directories are made first, since
     * createNewFile throws when the parent is missing. The results of mkdirs and createNewFile are
     * not checked, so only an exception, which is logged, gives false.
     */
    public static Boolean createFile(File file, boolean deleteIfExists) {
        if(file == null)
            return false;
        try {
            if (file.exists() && file.isFile()) {
                if( deleteIfExists)
                    file.delete();
                else
                    return true;
            }
            else {
                File dir = file.getParentFile();
                if( dir != null)
                    dir.mkdirs();
            }
            file.createNewFile();
            return true;
        }
        catch (Exception e){
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * Delegates to fileExists with isFile true, so the result is whether a regular file already
     * exists; nothing is created.
     */
    public static Boolean createFile(String filePath) {
        return fileExists(filePath, true);
    }

    public static Boolean fileExists(String filePath,boolean isFile) {
        File f;
        if(isFile)
            f = getExistingFile(filePath);
        else
            f = getExistingDir(filePath);
        return f != null;
    }

    public static File getExistingFile(String filePath) {
        File f = toFile(filePath);
        if( f != null && f.exists() && f.isFile())
            return f;
        return null;
    }

    public static File getExistingDir(String filePath) {
        File f = toFile(filePath);
        if( f != null && f.exists() && f.isDirectory())
            return f;
        return null;
    }

    /**
     * Null and empty strings become null so callers test one value; any other string becomes a
     * File whether or not it exists.
     */
    public static File toFile(String filePath) {
        if(filePath == null || filePath.equals(""))
            return null;
        File f = new File(filePath);
        return f;
    }

    public static Boolean ensureDir(String dir) {
        File f = toFile(dir);
        if(f.exists() && f.isDirectory()){
            return true;
        }
        return f.mkdirs();
    }

    /**
     * Empties the whole tree under dir but keeps dir and every subdirectory, because deleteDir
     * stays false through the recursion.
     */
    public static void clearDir(String dir){
        deleteRecursive(dir, false);
    }

    /**
     * 删除目录下的文件并清空子目录；deleteDir 为 true 时再删除该目录本身
     */
    public static void deleteRecursive(String filePath, boolean deleteDir) {
        File file = toFile(filePath);
        if(file == null)
            return ;
        // listFiles gives null for a plain file or an unreadable directory, so such a path skips
        // the loop and is removed only by the deleteDir step.
        File[] files = file.listFiles();
        if (files != null) {
            for(int i = 0; i < files.length; i++) {
                try {
                    if (files[i].isFile()) {
                        files[i].delete();
                    }
                }
                catch (SecurityException e) {
                }

                if (files[i].isDirectory()) {
                    // Subdirectories are emptied, and removed as well when deleteDir is true.
                    deleteRecursive(files[i].getPath(), deleteDir);
                }
            }
        }

        // Runs after the children are removed, since File.delete cannot remove a non-empty
        // directory.
        if( deleteDir){
            try {
                file.delete();
            }
            catch (SecurityException e){
                AppLogs.logException(e);
            }
        }
    }


    /**
     * Only a regular file is deleted. Any non-empty path gives true whether or not anything was
     * removed; null or empty input, or an exception, gives false.
     */
    public static boolean deleteFile(String filePath) {
        try {
            File file = toFile(filePath);
            if(file != null) {
                if (file.isFile()) {
                    file.delete();
                }
                return true;
            }
        }
        catch (Exception e){
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * Overwrites the file with the text in the platform default charset. A write failure removes
     * the partial file through deleteFile and returns false.
     */
    public static boolean writeText(String filePath,String text) {
        if(text == null)
            return false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            fos.write(text.getBytes());
            fos.flush();
            fos.close();
            return true;
        }
        catch (Exception e){
            deleteFile(filePath);
        }
        finally {
            if(fos != null){
                try {
                    fos.close();
                }
                catch (IOException e){

                }
            }
        }
        return false;
    }

    /**
     * Splits on the last '/' only: 'a/b/c.jpg' gives 'c.jpg', a path without a slash is returned
     * whole, and null or empty gives an empty string.
     */
    public static String getFileName(String filePath){
        if(!StringUtils.isEmptySafe(filePath)) {
            int index = filePath.lastIndexOf("/");
            if(index > -1)
                return filePath.substring(index + 1);
            return filePath;
        }
        return "";
    }

    /**
     * Cuts at the last dot: 'c.tar.gz' gives 'c.tar'; a name without a dot is returned unchanged.
     */
    public static String getFileNameNoExt(String filePath){
        String fileName = getFileName(filePath);
        if(!StringUtils.isEmptySafe(fileName)) {
            int index = fileName.lastIndexOf(".");
            if (index > -1)
                return fileName.substring(0, index);
        }
        return fileName;
    }



    /**
     * Returns the text after the last dot with its case kept: 'a/b/c.JPG' gives 'JPG'. A name
     * without a dot is returned whole, so 'a/README' gives 'README'.
     */
    public static String getExtension(String filePath){
        String fileName = getFileName(filePath);
        if(!StringUtils.isEmptySafe(fileName)) {
            int index = fileName.lastIndexOf(".");
            if (index > -1)
                return fileName.substring(index + 1);
            return fileName;
        }
        return "";
    }

    /**
     * A roundRadius of 50 crops to a circle and forces PNG; any other radius with forcePng goes
     * through roundCorners. Without forcePng the bitmap is written unchanged as JPEG at quality
     * 100, so roundRadius has no effect. The rounded copy is recycled whether or not compress
     * succeeds, and an exception deletes the opened file.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, int roundRadius, boolean forcePng) {
        boolean r = false;
        if (bitmap == null)
            return r;
        FileOutputStream out = null;
        File file = null;

        try {
            file = new File(filePath);
            out = new FileOutputStream(file);
            // 保存为压缩的png图片
            if( roundRadius == 50)
                forcePng = true;
            if(forcePng) {
                Bitmap roundBitmap = null;
                if(roundRadius == 50){
                    roundBitmap = BitmapUtils.toCircle(bitmap, false);
                }
                else {
                    roundBitmap = BitmapUtils.roundCorners(bitmap, roundRadius, false);
                }
                if (roundBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    r = true;
                    BitmapUtils.recycleBitmap(roundBitmap);
                } else {
                    BitmapUtils.recycleBitmap(roundBitmap);
                }
            }
            else {
                // 压缩为jpg
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    r = true;
                }
            }
        }
        catch (Exception e){
            try {
                if(file.exists() && file.isFile())
                    file.delete();
            }
            catch (Exception ex){

            }
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    AppLogs.logException(e);
                }
            }
        }
        return r;
    }

    public static String readTextFile(String filePath){
        return readTextFile(filePath, "UTF-8");
    }

    /**
     * Null means the path is not an existing regular file or reading failed, an unsupported
     * charset name included; the file stream is closed in finally.
     */
    public static String readTextFile(String filePath, String charset){
        File file = getExistingFile(filePath);
        FileInputStream fis = null;
        try {
            if(file != null){
                fis = new FileInputStream(file);
                String text = readStream(fis, charset);
                return text;
            }
        }
        catch (Exception e){
        }
        finally {
            if(fis != null){
                try {
                    fis.close();
                }
                catch (IOException e){

                }
            }
        }
        return null;
    }


    public static String readStream(InputStream is){
        return readStream(is, "UTF-8");
    }

    /**
     * Reads to the end in 1024-byte chunks and decodes all bytes at once, so a multi-byte
     * character split between chunks still decodes correctly. The caller's stream stays open, and
     * any exception yields null.
     */
    public static String readStream(InputStream is, String charset){
        if(is == null)
            return null;
        ByteArrayOutputStream bos = null;
        if( charset == null || charset.equals(""))
            charset = "UTF-8";
        try {
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count = 0;
            while ((count = is.read(buf)) != -1) {
                bos.write(buf, 0, count);
            }
            String result = new String(bos.toByteArray(), charset); // 按指定编码转换为文本
            return result;
        } catch (Exception e) {

        }
        finally {
            if(bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {

                }
            }
        }
        return null;

    }

    /**
     * With external storage mounted the path is the external root, then the package name, then
     * fileName, and that directory is created; otherwise it is fileName in the app's internal
     * files directory. Only the path is built, not the file.
     */
    public static String buildAppFilePath(String fileName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String dir = Environment.getExternalStorageDirectory().toString() + "/";
            String pkName = PlatformContext.getApplication().getPackageName();
            dir = dir + pkName + '/';
            ensureDir(dir);
            return dir + fileName;
        }
        else {
            String dir = PlatformContext.getApplication().getFilesDir() + "/" + fileName;
            return dir;
        }
    }

    /**
     * Suffix checks are case-sensitive, so 'photo.JPG' gives false; '.gif' counts only when
     * withGif is true.
     */
    public static boolean isImageFile(String filePath, boolean withGif) {
        if (withGif && filePath.endsWith(".gif")) {
            return true;
        }
        return filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".webp");
    }
}
