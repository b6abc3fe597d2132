/*
 * Resolves and creates the app's storage directories. They sit under a package-named folder on
 * external storage when it is mounted and usable, and under the internal files directory
 * otherwise. Each category folder is named by the String hashCode of its MediaModel constant, and
 * the USER and ImMessage folders get one subfolder per FileType, named the same way. init must run
 * first: it sets appFilesDir, lets refreshDirectories fill the cached directory fields, and clears
 * the temp directory. Path helpers then join those static fields with file names, and the creating
 * variants retry under internal storage when creation on external storage fails.
 */
package com.torleto.platform.tools;

import android.os.Environment;
import android.provider.MediaStore;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.Media.FileUtil;
import com.torleto.platform.libs.Media.ImageType;
import com.torleto.platform.libs.StringUtils;

import java.util.UUID;

public class MediaManager extends FileUtil {
    /**
     * Internal files directory with a trailing slash; every fallback path is built by appending to
     * it.
     */
    static protected String appFilesDir;
    static private String assetDir;
    static private String tempDir;
    static private String logsDir;
    static private String userDir;
    static private String imMessageDir;
    static private String bindUserDir;
    static private String avatarDir;
    /**
     * Cached external root, set on the first SdCard lookup while storage is mounted.
     */
    static private String sdCardRoot;

    static public boolean init() {
        // The trailing slash is needed because every derived path is built by plain string
        // concatenation.
        appFilesDir = PlatformContext.getApplication().getFilesDir().toString() + "/";
        assetDir = "";

        refreshDirectories(true);

        // tempDir is only known once refreshDirectories has run, so the clear must come after it.
        clearDir(tempDir);
        return true;
    }

    static String getPackageName2() {
        String s = PlatformContext.getApplication().getPackageName();
        return s;
    }

    static private boolean sdCardMounted = false;
    static public boolean isSdCardMounted() {
        return sdCardMounted;
    }

    /**
     * The argument only decides whether anything happens. When it differs from the cached flag,
     * refreshDirectories re-reads the real state from Environment instead of storing the argument.
     */
    static public void setMounted(boolean mounted) {
        if(sdCardMounted == mounted)
            return;

        refreshDirectories(false);
    }

    static public boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    static private boolean ensureUserDir(boolean recall)
    {
        // The Image subfolder serves as the marker that the user tree exists.
        String path = userDir + FileType.gethashCode(FileType.Image) + "/";
        if(getExistingDir(path) == null) {
            // With recall, the whole init runs again, which also clears the temp directory, and
            // init's true result is returned.
            if(recall) {
                return init();
            }
            return false;
        }
        return true;
    }

    static private boolean refreshDirectories(boolean recall) {
        sdCardMounted = false;
        // "mounted" is the string value of Environment.MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals("mounted")) {
            sdCardMounted = true;
        }

        if(sdCardMounted)
        {
            // getDir for SdCard returns an empty string when the external root cannot be created,
            // and that sends this call to the internal branch below.
            if(!StringUtils.isEmptySafe(getDir(MediaModel.SdCard, FileType.None))) {
                // Folder names are decimal ints that can begin with a minus sign, since hashCode
                // may be negative.
                tempDir = getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.Temp) + "/";
                ensureDir(tempDir);
                avatarDir = getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.Avatar) + "/";
                ensureDir(avatarDir);
                imMessageDir = getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.ImMessage) + "/";
                // Subfolders are created only when ensureDir reports success for the parent.
                if(ensureDir(imMessageDir))
                {
                    createSubDirs(imMessageDir, false);
                }
                userDir = getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.USER) + "/";
                if(ensureDir(userDir))
                {
                    createSubDirs(userDir, false);
                }
                bindUserDir = getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.BindUser) + "/";
                ensureDir(bindUserDir);
                logsDir = getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.Logs) + "/";
                ensureDir(logsDir);
            }
            else
            {
                // Clearing the flag makes the internal branch below run in this same call.
                sdCardMounted = false;
            }
        }

        if(!sdCardMounted)
        {
            getDir(MediaModel.SdCard, FileType.None);

            String cur_path = appFilesDir + MediaModel.getHashCode(MediaModel.Avatar) + "/";
            // A field is reassigned and its folder ensured only when the path changes. On the
            // first call the fields are still null, so every folder is created; later calls on
            // internal storage skip the work.
            if(!cur_path.equals(avatarDir))
            {
                avatarDir = cur_path;
                ensureDir(avatarDir);
            }
            cur_path = appFilesDir + MediaModel.getHashCode(MediaModel.Temp) + "/";
            if(!cur_path.equals(tempDir))
            {
                tempDir = cur_path;
                ensureDir(tempDir);
            }
            cur_path = appFilesDir + MediaModel.getHashCode(MediaModel.ImMessage) + "/";
            if(!cur_path.equals(imMessageDir))
            {
                imMessageDir = cur_path;
                if(ensureDir(imMessageDir))
                {
                    createSubDirs(imMessageDir, false);
                }
            }
            cur_path = appFilesDir + MediaModel.getHashCode(MediaModel.USER) + "/";
            if(!cur_path.equals(userDir))
            {
                userDir = cur_path;
                if(ensureDir(userDir))
                {
                    createSubDirs(userDir, false);
                }
            }
            cur_path = appFilesDir + MediaModel.getHashCode(MediaModel.BindUser) + "/";
            if(!cur_path.equals(bindUserDir))
            {
                bindUserDir = cur_path;
                ensureDir(bindUserDir);
            }
            cur_path = appFilesDir + MediaModel.getHashCode(MediaModel.Logs) + "/";
            if(!cur_path.equals(logsDir))
            {
                logsDir = cur_path;
                ensureDir(logsDir);
            }
        }

        return sdCardMounted;
    }

    static void createSubDirs(String dirPath, boolean recall)
    {
        // The loop includes FileType.None, so None also gets its own hashed subfolder.
        for (FileType fileType : FileType.values())
        {
            ensureDir(dirPath + FileType.gethashCode(fileType) + "/");
        }
    }

    static public String getPath2(MediaModel mediaModel, String filename, boolean createNew) {
        return getPathWithType(mediaModel, FileType.None, filename, createNew);
    }

    static public String getPathWithType(MediaModel mediaModel, FileType fileType, String filename, boolean createNew)
    {
        String path = null;

        // A null or empty name yields null before any directory is resolved.
        if (filename == null || "".equals(filename))
            return null;

        // Logs, SdCard and BindUser have no case here, so path stays null for them.
        switch (mediaModel) {
            case AppAssetFile:
            case AppPathFile:
            {
                // These two models return here, so the fallback below never applies to them.
                path = getDir(mediaModel, fileType) + filename;
                if(createNew)
                    if(createFile(path))
                        return path;
                    else
                        return null;
                else
                    return path;
            }
            case Temp: {
                path = getDir(mediaModel, fileType) + filename;
                break;
            }
            case Avatar:{
                path = getDir(mediaModel, fileType) + filename;
                break;
            }
            case ImMessage:{
                path = getDir(mediaModel, fileType) + filename;
                break;
            }
            case USER:{
                path = getDir(mediaModel, fileType) + filename;
                break;
            }
        }

        if(createNew)
        {
            if(createFile(path))
                return path;
            else
            {
                // On external storage, a failed USER file first checks the user tree, which may
                // rerun init to rebuild it.
                if(sdCardMounted && mediaModel == MediaModel.USER)
                    ensureUserDir(true);
                // forceAppPath changes the result only for Avatar. For the other models this retry
                // resolves the same directory, possibly rebuilt by ensureUserDir.
                path = getDirCached(mediaModel, fileType, true) + filename;
                if(createFile(path))
                    return path;
                return null;
            }
        }
        else
            return path;
    }

    static public String getDir(MediaModel mediaModel, FileType fileType) {
        return getDirCached(mediaModel, fileType, false);
    }

    static String getDirCached(MediaModel mediaModel, FileType fileType, boolean forceAppPath) {
        switch (mediaModel) {
            case AppAssetFile:
                return assetDir;
            case AppPathFile:
                // FileType.None adds nothing; any other type appends its hashed subfolder, so
                // Image appends the hashCode of "Image" and a slash.
                return appFilesDir + (fileType.equals(FileType.None) ? "" : (FileType.gethashCode(fileType) + "/"));
            case Temp:
                return tempDir + (fileType.equals(FileType.None) ? "" : (FileType.gethashCode(fileType) + "/"));
            case Avatar:{
                // Avatar ignores fileType. With forceAppPath and external storage mounted, it
                // returns the internal Avatar folder instead of the cached one.
                if(forceAppPath)
                {
                    if(sdCardMounted)
                        return appFilesDir + MediaModel.getHashCode(MediaModel.Avatar) + "/";
                    else
                        return getDir(MediaModel.SdCard, FileType.None) + MediaModel.getHashCode(MediaModel.Avatar) + "/";
                }
                else
                {
                    return avatarDir;
                }
            }
            case ImMessage:{
                return imMessageDir + (fileType.equals(FileType.None) ? "" : (FileType.gethashCode(fileType) + "/"));
            }
            case USER:{
                return userDir + (fileType.equals(FileType.None) ? "" : (FileType.gethashCode(fileType) + "/"));
            }
            case SdCard:{
                if(sdCardMounted)
                {
                    // sdCardRoot is assigned before ensureDir, so once it is set, later calls
                    // return it without checking the folder again.
                    if(sdCardRoot == null || "".equals(sdCardRoot))
                    {
                        sdCardRoot = Environment.getExternalStorageDirectory().toString() + "/" + getPackageName2() + "/";
                        if(!ensureDir(sdCardRoot)) return "";
                    }
                    return sdCardRoot;
                }
                else
                {
                    // An empty string, not null, signals that external storage is unavailable;
                    // refreshDirectories tests for it with isEmptySafe.
                    return "";
                }
            }
            case Logs:{
                return logsDir + (fileType.equals(FileType.None) ? "" : (FileType.gethashCode(fileType) + "/"));
            }
            // BindUser ends here with null.
            default:
                return null;
        }
    }

    static public String generateName(MediaModel mediaModel)
    {
        // For Temp this gives Temp_ followed by a random UUID, so each call yields a new name.
        return mediaModel.toString() + "_" + UUID.randomUUID().toString();
    }

    static public String getImagePath(MediaModel mediaModel, ImageType imageType) {
        return getPathForFile(mediaModel, FileType.Image, generateName(mediaModel) + "." + imageType.toString());
    }

    static public String getPathForFile(MediaModel mediaModel, FileType fileType, String filename)
    {
        // Only joins strings: nothing is created and the file name is not checked.
        return getDir(mediaModel, fileType) + filename;
    }

    static public String getTempFilePath() {
        // The extension comes from the name of FileType.Media, giving Temp_, a UUID and .Media.
        return getTempPath(generateName(MediaModel.Temp) + "." + FileType.Media.toString());
    }

    static public String getTempPath(String fileName) {
        String p = getPathForFile(MediaModel.Temp, FileType.None, fileName);
        return p;
    }

    static public String getTempJpgPath() {
        return getTempPath(generateName(MediaModel.Temp) + ".jpg");
    }

    /** Copies an image file into the device's photo album. */
    static public void saveImageToAlbum(String filePath) {
        try {
            // The title passed to MediaStore is the file name from getFileName. Any failure is
            // only logged, and only while a user is logged in.
            MediaStore.Images.Media.insertImage(PlatformContext.getApplication().getContentResolver(), filePath, getFileName(filePath), null);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    static public String getImMessagePath(FileType fileType, String filename)
    {
        return getImMessagePathWithCheck(fileType, filename, false);
    }

    static public String getImMessagePathWithCheck(FileType fileType, String filename, boolean doNotHash)
    {
        String newPath = null;
        if (filename == null || "".equals(filename))
            return null;
        else
        {
            // Hashing turns any name into 40 hex characters; doNotHash keeps the name as given.
            String hashed_path = doNotHash ? filename : HashUtils.sha1Hex(filename);

            newPath = getPathWithType(MediaModel.ImMessage, fileType, hashed_path, false);
            // The first attempt uses the current ImMessage directory, which is external when
            // storage is mounted.
            boolean created = createFile(newPath);
            if(created) return newPath;

            if(sdCardMounted)
            {
                // Built by hand with the same layout refreshDirectories uses for internal storage,
                // so this fallback targets internal storage even while imMessageDir points at
                // external storage.
                newPath = appFilesDir + MediaModel.getHashCode(MediaModel.ImMessage) + "/"
                        + FileType.gethashCode(fileType)
                        + "/" + hashed_path;
                created = createFile(newPath);
                if(created) return newPath;
            }
        }

        // Null when the name is empty or both attempts fail.
        return null;
    }

    /**
     * Resolves the path without creating the file, since createNew is false.
     */
    static public String getUserPath(FileType fileType, String filename)
    {
        // Not HASHED
        return getPathWithType(MediaModel.USER, fileType, filename, false);
    }

    static public String getEncodedUserPath(FileType fileType, String filename)
    {
        // Same as getUserPath, but uses the SHA-1 hex of the name; the file is not created.
        return getPathWithType(MediaModel.USER, fileType, HashUtils.sha1Hex(filename), false);
    }

    static public String getUserPathHashed(FileType fileType, String filename)
    {
        String newPath = null;
        if (filename == null || "".equals(filename))
            return null;
        else
        {
            // Same two-step creation as getImMessagePathWithCheck, applied to the USER tree, with
            // the name always hashed.
            String hashed_path = HashUtils.sha1Hex(filename);
            newPath = getPathWithType(MediaModel.USER, fileType, hashed_path, false);
            boolean created = createFile(newPath);
            if(created) return newPath;

            if(sdCardMounted)
            {
                newPath = appFilesDir + MediaModel.getHashCode(MediaModel.USER) + "/"
                        + FileType.gethashCode(fileType)
                        + "/" + hashed_path;
                created = createFile(newPath);
                if(created) return newPath;
            }
        }

        return null;
    }

    static public String getUserPathRaw(FileType fileType, String filename)
    {
        // no hashed
        String newPath = null;
        if (filename == null || "".equals(filename))
            return null;
        else
        {
            // Same two-step creation as getUserPathHashed, but it keeps the raw name, so that name
            // must already be a valid file name.
            newPath = getPathWithType(MediaModel.USER, fileType, filename, false);
            boolean created = createFile(newPath);
            if(created) return newPath;

            if(sdCardMounted)
            {
                newPath = appFilesDir + MediaModel.getHashCode(MediaModel.USER) + "/"
                        + FileType.gethashCode(fileType)
                        + "/" + filename;
                created = createFile(newPath);
                if(created) return newPath;
            }
        }

        return null;
    }

    static public enum FileType {
        None, AppImg, App, Image, Video, Sound, Media, Text;

        static public int gethashCode(FileType fileType)
        {
            // Folder names come from the constant's name, so renaming a constant moves its folder
            // and existing files are no longer found there.
            return fileType.name().hashCode();
        }
    }

    static public enum MediaModel {
        AppAssetFile,
        AppPathFile,
        Avatar,
        Temp,
        Logs,
        USER,
        SdCard,
        BindUser,
        ImMessage
        ;

        static public int getHashCode(MediaModel model)
        {
            // Same scheme as FileType: renaming a MediaModel constant changes its directory name.
            return model.name().hashCode();
        }
    }
}
