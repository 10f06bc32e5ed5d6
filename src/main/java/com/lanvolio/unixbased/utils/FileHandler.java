/*
 * Gives the app one folder to read and write in, under two storage models. Below Android Q it uses
 * a folder under external storage, reached through plain File paths wrapped as DocumentFile. From
 * Q on it uses a Storage Access Framework tree that the user grants, and keeps that grant in
 * SharedPreferences under "workingDirectory". The constructor and parseResult both set
 * permittedUri, then resolve workingDirectory from it, then look for the Downloads, KAKAO_DOWNLOAD
 * and folder_mrpatrol folders at the top of primary storage. Path-based methods walk
 * slash-separated paths from workingDirectory one child listing at a time, so they return null
 * until a working directory is resolved. The stream, copy, text and bitmap helpers build on these
 * lookups; most of them turn failures into null or false.
 */
package com.lanvolio.unixbased.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.MediaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class FileHandler {
    private final static String TAG = "DS_SAF";

    /**
     * Authority of the platform's external storage documents provider. With PRIMARY_UUID it builds
     * the tree URI of the whole primary volume, which parseResult uses to spot a grant of the
     * volume root and findThirdPartyFolder uses to list top-level folders. getDocumentFile also
     * tests URIs for this authority as a substring.
     */
    private static final String EXTERNAL_STORAGE_AUTH = "com.android.externalstorage.documents";
    private static final String PRIMARY_UUID = "primary";

    /**
     * Request code passed to the folder picker; parseResult ignores any result whose code differs,
     * so callers must forward their activity result with this value.
     */
    public static final int REQUEST_SAF_PRIMARY = 54959;

    public static final String KAKAO_DOWNLOAD = "KakaoTalkDownload";

    /**
     * These three fields stay null until findThirdPartyFolder finds a top-level folder with the
     * matching name, and the list getters return null while they are unset.
     */
    private DocumentFile downloadDirectory = null;
    private DocumentFile kakaoDirectory = null;
    private DocumentFile mrPatrolDirectory = null;
    /**
     * Root of every relative-path method. It stays null when permittedUri is missing or can't be
     * resolved, which makes isPermitted false and most instance helpers return null or false.
     */
    private DocumentFile workingDirectory = null;

    private Uri permittedUri = null;

    public FileHandler(Context context) {
        SharedPreferences preferences = Preference.getPreference(context);
        String existing = preferences.getString("workingDirectory", null);

        // Below Q no grant is needed: the folder named by folder_name is made under the external
        // storage root if absent, and its file URI becomes permittedUri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File workingDir = Environment.getExternalStorageDirectory();
            if (workingDir == null || !workingDir.exists()) {
                Log.e(TAG, "Failed to get external storage");
                // Returning here leaves permittedUri and workingDirectory null, so isNotPermitted
                // reports true.
                return;
            }

            String outputPath = workingDir.getAbsolutePath() + File.separator + context.getString(R.string.folder_name);
            File outputDirectory = new File(outputPath);

            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }

            permittedUri = Uri.fromFile(outputDirectory);
        } else {
            // With no stored grant, permittedUri stays null and both calls below return at once;
            // requestPermission followed by parseResult supplies the URI later.
            if (existing != null) {
                this.permittedUri = Uri.parse(existing);
            }
        }

        // Order matters: findThirdPartyFolder returns early while workingDirectory is still null.
        getWorkingDirectory(context);
        findThirdPartyFolder(context);
    }

    /**
     * Opens the system folder picker at the primary volume. The chosen tree comes back through the
     * activity result with REQUEST_SAF_PRIMARY, which must be handed to parseResult to take
     * effect.
     */
    public void requestPermission(Activity activity) {
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) return;

        Intent intent = null;
        intent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();

        activity.startActivityForResult(intent, REQUEST_SAF_PRIMARY);
    }

    /**
     * Same as the activity overload, but the result goes to the fragment; nothing happens when the
     * fragment has no context or no storage service is available.
     */
    public void requestPermission(CommonFragment fragment) {
        Context ctx = fragment.getContext();
        if (ctx == null) return;

        StorageManager storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) return;

        Intent intent = null;
        intent = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();

        fragment.startActivityForResult(intent, REQUEST_SAF_PRIMARY);
    }

    public boolean parseResult(Context context, int requestCode, int resultCode, Intent data) {
        // Below Q the legacy folder is already in place, so any result counts as success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        if (requestCode != REQUEST_SAF_PRIMARY) return false;
        // A cancelled pick gives no data or no URI and is reported as false.
        if (data == null) return false;

        Uri uri = data.getData();
        if (uri == null) return false;

        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            // Read and write access are persisted; without this the grant is lost when the process ends
            // and the stored URI would fail after a restart.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // The picked URI is compared with the volume-root tree URI after every encoded colon is
        // removed. A pick that differs from it only by that encoding (tree/primary versus
        // tree/primary%3A) counts as the volume root.
        Uri external = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTH, PRIMARY_UUID);
        if (external.toString().replace("%3A", "").equals(uri.toString().replace("%3A", ""))) {
            // When the whole volume was granted, the app narrows itself to a child named
            // folder_name, creating it if absent, so it never works directly in the volume root.
            String outputFolderName = context.getString(R.string.folder_name);

            DocumentFile targetTree = DocumentFile.fromTreeUri(context, uri);
            if (targetTree == null || !targetTree.exists()) return false;

            DocumentFile[] nodes = targetTree.listFiles();
            DocumentFile targetDirectory = null;
            // The loop has no break, so if several children carry the name, the last one listed
            // wins.
            for(DocumentFile file : nodes) {
                if (!outputFolderName.equals(file.getName())) continue;
                targetDirectory = file;
            }

            if (targetDirectory == null) {
                targetDirectory = targetTree.createDirectory(outputFolderName);
                if (targetDirectory == null || !targetDirectory.exists()) return false;
            }

            uri = targetDirectory.getUri();
        }

        // The final URI (the app folder or the user's own pick) is kept in memory and persisted,
        // so the constructor can restore it after a restart.
        this.permittedUri = uri;

        SharedPreferences preferences = Preference.getPreference(context);
        preferences.edit().putString("workingDirectory", uri.toString()).apply();

        // Same order as in the constructor: resolve the working directory first, then the
        // top-level folders.
        getWorkingDirectory(context);
        findThirdPartyFolder(context);

        return true;
    }

    public boolean isPermitted() {
        // Access needs a directory that both exists and is writable; a grant that was revoked or a
        // folder that was deleted makes this false.
        return (workingDirectory != null && workingDirectory.exists() && workingDirectory.canWrite());
    }

    /**
     * Exact negation of isPermitted, with the same three conditions.
     */
    public boolean isNotPermitted() {
        return (workingDirectory == null || !workingDirectory.exists() || !workingDirectory.canWrite());
    }

    /**
     * Takes the last segment of the URI string, splitting on '/', an encoded '/' (%2F) or an
     * encoded ':' (%3A), and URL-decodes it. For example tree/primary%3ADocs%2FMy%20App gives "My
     * App". Trailing empty segments are dropped by split, and if decoding fails the raw segment is
     * returned.
     */
    private String getName(Uri uri) {
        if (uri == null) return "";

        String path = uri.toString();
        String[] splits = path.split("/|%2F|%3A");
        String filename = splits[splits.length - 1];

        try {
            return URLDecoder.decode(filename, "UTF-8");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return filename;
    }

    /**
     * Resolves permittedUri in three ways: a file URI is wrapped directly; a tree URI whose root
     * display name equals the URI's last segment is used as is; otherwise the path after the last
     * encoded colon is walked down from the root.
     */
    private void getWorkingDirectory(Context context) {
        if (permittedUri == null) {
            Log.w(TAG, "Failed to get working directory, no permitted URI");
            return;
        }

        if ("file".equals(permittedUri.getScheme())) {
            String workingPath = permittedUri.getPath();
            if (workingPath == null) return;
            workingDirectory = DocumentFile.fromFile(new File(workingPath));
            return;
        }

        DocumentFile root = DocumentFile.fromTreeUri(context, permittedUri);
        if (root == null || !root.exists()) {
            Log.e(TAG, "Failed to get tree from permitted URI");
            return;
        }

        String workingFolderName = getName(permittedUri);
        // The match compares names only: the root is accepted when its display name equals the
        // decoded last segment of the URI.
        if (workingFolderName.equals(root.getName())) {
            workingDirectory = root;
            return;
        }

        if (DebugUtils.isDebugMode) Log.i(TAG, "Permitted URI is not tree URI, find from storage root");

        String uriPath = permittedUri.toString();
        // Skipping past the last "%3A" leaves the encoded relative path, so
        // .../tree/primary%3AMyApp yields "MyApp". With no "%3A" the index is -1+3=2, which fails
        // the < 4 test; a "%3A" at the very end makes the start equal the length, so there is
        // nothing to walk and that is rejected too.
        int uriPathRoot = uriPath.lastIndexOf("%3A") + 3;
        if (uriPathRoot < 4 || uriPathRoot >= uriPath.length()) {
            Log.e(TAG, "Invalid URI: " + uriPath);
            return;
        }

        uriPath = uriPath.substring(uriPathRoot);
        // Segments are split while still encoded, so an encoded '/' separates levels and each
        // segment is decoded on its own.
        String[] pathNodes = uriPath.split("%2F");
        DocumentFile[] nodes = root.listFiles();
        DocumentFile node = null;
        for(String path : pathNodes) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            // Each segment must match a child of the level reached so far; on the first miss the
            // walk stops and node keeps the last folder that did match.
            boolean matchingFailed = true;
            for(DocumentFile file : nodes) {
                if (!path.equals(file.getName())) continue;
                node = file;
                nodes = file.listFiles();
                matchingFailed = false;
                break;
            }

            if (!matchingFailed) continue;

            Log.e(TAG, "Path not found");
            break;
        }

        // The node is accepted only if its name equals the URI's last segment, so a walk that
        // stopped part way fails here unless an earlier folder has the same name.
        if (node != null && getName(node.getUri()).equals(workingFolderName)) {
            workingDirectory = node;
        }

        if (workingDirectory == null)
            Log.w(TAG, "Failed to found working directory");
    }

    /**
     * Needs both a working directory and a permitted URI. Below Q it checks the three folders
     * directly under the external storage root and sets a field only for a folder that exists.
     * From Q on it lists the volume root through SAF.
     */
    private void findThirdPartyFolder(Context context) {
        if (workingDirectory == null || permittedUri == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File external = Environment.getExternalStorageDirectory();

            File downloadFile = new File(external.getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS);
            if (downloadFile.exists())
                downloadDirectory = DocumentFile.fromFile(downloadFile);

            File kakaoFile = new File(external.getAbsolutePath() + File.separator + KAKAO_DOWNLOAD);
            if (kakaoFile.exists())
                kakaoDirectory = DocumentFile.fromFile(kakaoFile);

            File mrPatrolFile = new File(external.getAbsolutePath() + File.separator + context.getString(R.string.folder_mrpatrol));
            if (mrPatrolFile.exists())
                mrPatrolDirectory = DocumentFile.fromFile(mrPatrolFile);

            return;
        }

        Uri external = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTH, PRIMARY_UUID);
        // Appending "%3A" gives the encoded form of "primary:", the document id of the volume
        // root, so the tree resolves to the top level of primary storage.
        external = Uri.parse(external.toString() + "%3A");

        DocumentFile primary = DocumentFile.fromTreeUri(context, external);
        // Listing the volume root only works when the app can read it; otherwise the method
        // returns and the three fields keep their earlier values.
        if (primary == null || !primary.exists() || !primary.canRead()) return;

        DocumentFile[] nodes = primary.listFiles();
        // The three name checks are independent, and if names repeat, the last matching child
        // wins.
        for(DocumentFile node : nodes) {
            if (Environment.DIRECTORY_DOWNLOADS.equals(node.getName()))
                this.downloadDirectory = node;

            if (KAKAO_DOWNLOAD.equals(node.getName()))
                this.kakaoDirectory = node;

            if (context.getString(R.string.folder_mrpatrol).equals(node.getName()))
                this.mrPatrolDirectory = node;
        }
    }

    //  파일 리스트 가져오기
    public DocumentFile[] getFileList() {
        // Lists only the direct children of the working directory, and gives null rather than an
        // empty array when none is resolved.
        if (workingDirectory == null) return null;
        return workingDirectory.listFiles();
    }

    /**
     * Like getFileList, but for a folder found by findThirdPartyFolder; null until that folder is
     * found.
     */
    public DocumentFile[] getDownloadFileList() {
        if (downloadDirectory == null) return null;
        return downloadDirectory.listFiles();
    }

    public DocumentFile[] getMrPatrolFileList() {
        if (mrPatrolDirectory == null) return null;
        return mrPatrolDirectory.listFiles();
    }

    public DocumentFile[] getKakaoDownloadList() {
        if (kakaoDirectory == null) return null;
        return kakaoDirectory.listFiles();
    }

    public static String getFilename(Context context, String uriString) {
        // The String overloads parse the text and delegate, so an unresolvable URI gives null.
        return getFilename(context, Uri.parse(uriString));
    }
    public static String getFilename(Context context, Uri uri) {
        DocumentFile documentFile = getDocumentFile(context, uri);
        if (documentFile == null) return null;
        return documentFile.getName();
    }

    public static String getExtension(Context context, String uriString) {
        return getExtension(context, Uri.parse(uriString));
    }
    /**
     * Resolves the URI through getDocumentFile, then passes its display name to
     * MediaUtils.getFileExtension; null when either the file or its name is missing.
     */
    public static String getExtension(Context context, Uri uri) {
        DocumentFile documentFile = getDocumentFile(context, uri);
        if (documentFile == null) return null;

        String filename = documentFile.getName();
        if (filename == null) return null;

        return MediaUtils.getFileExtension(filename);
    }

    /**
     * Creates each missing directory of a path relative to the working directory, reusing an
     * existing directory child with the same name. One leading and one trailing separator are
     * stripped first. With omitLast the final segment is skipped, so "/logs/day/x.txt" creates
     * only logs and day. The method stops silently if a creation fails.
     */
    public void createDirectory(String path, boolean omitLast) {
        if (workingDirectory == null) return;
        if (path.startsWith(File.separator)) path = path.substring(1);
        if (path.endsWith(File.separator)) path = path.substring(0, path.length() - 1);
        String[] nodes = path.split(File.separator);

        DocumentFile[] list = workingDirectory.listFiles();
        DocumentFile parent = workingDirectory;
        for(int i = 0, j = nodes.length - (omitLast ? 1 : 0); i < j; ++i) {
            String pathNode = nodes[i];
            boolean found = false;

            for(DocumentFile file : list) {
                // A child with the right name that is a file is not reused, so a directory of that
                // name is requested next to it.
                if (!pathNode.equals(file.getName()) || !file.isDirectory()) continue;
                list = file.listFiles();
                parent = file;
                found = true;
                break;
            }

            if (!found) {
                parent = parent.createDirectory(pathNode);
                if (parent == null) return;
                // A folder just created is empty, so each deeper segment is created in turn.
                list = parent.listFiles();
            }
        }
    }

    /**
     * Picks a resolution by URI kind. A document URI becomes a single document. A URI containing
     * the external storage authority is tried as a tree, then as a single document if the tree
     * doesn't exist. A file URI is wrapped as a File. Any other URI is queried for its DATA column
     * and the path found there is wrapped. Any exception yields null.
     */
    public static DocumentFile getDocumentFile(Context context, Uri fileUri) {
        DocumentFile documentFile = null;

        try {
            if (DocumentFile.isDocumentUri(context, fileUri)) {
                documentFile = DocumentFile.fromSingleUri(context, fileUri);
            } else {
                if (fileUri.toString().contains(EXTERNAL_STORAGE_AUTH)) {
                    documentFile = DocumentFile.fromTreeUri(context, fileUri);
                    if (documentFile == null || !documentFile.exists())
                        documentFile = DocumentFile.fromSingleUri(context, fileUri);
                } else if ("file".equals(fileUri.getScheme())) {
                    String path = fileUri.getPath();
                    if (path != null) {
                        File file = new File(path);
                        documentFile = DocumentFile.fromFile(file);
                    }
                } else {
                    String filename = null;
                    String[] filePathColumn = { MediaStore.MediaColumns.DATA };

                    Cursor cursor = context.getContentResolver().query(fileUri, filePathColumn, null, null, null);
                    // The File is built only when the query returns at least one row with a
                    // non-null path; otherwise the result stays null.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        filename = cursor.getString(0);

                        if (filename != null) {
                            File file = new File(filename);
                            documentFile = DocumentFile.fromFile(file);
                        }

                        cursor.close();
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return documentFile;
    }

    /**
     * Resolves a path relative to the working directory, including its last segment.
     */
    public DocumentFile getDocumentFile(String path) {
        return getDocumentFile(path, false);
    }
    public DocumentFile getDocumentFile(String path, boolean omitLast) {
        if (workingDirectory == null) return null;

        if (path.startsWith("file://")) {
            String pathValue = path.substring(7);
            return DocumentFile.fromFile(new File(pathValue));
        }

        if (path.startsWith(File.separator)) path = path.substring(1);
        if (path.endsWith(File.separator)) path = path.substring(0, path.length() - 1);
        String[] nodes = path.split(File.separator);

        DocumentFile file = null;
        DocumentFile[] list = workingDirectory.listFiles();

        // With omitLast the parent folder is returned instead: a single-segment path gives the
        // working directory itself, and "docs/a.txt" walks only "docs".
        int requestNum = nodes.length;
        if (omitLast) {
            if (requestNum == 1) return workingDirectory;
            --requestNum;
        }

        for(int i = 0, j = requestNum; i < j; ++i) {
            String pathNode = nodes[i];
            file = null;
            boolean found = false;

            for(DocumentFile item : list) {
                if (!pathNode.equals(item.getName())) continue;
                file = item;
                // The last requested segment may be a file or a directory. An intermediate match
                // that is not a directory is skipped, and the search goes on among other children
                // with the same name.
                if (i == j - 1) {
                    found = true;
                    break;
                }

                if (!item.isDirectory()) continue;
                list = item.listFiles();
                found = true;
                break;
            }

            //  no more file in path
            if (!found) return null;
        }

        return file;
    }

    /**
     * Returns the display name of a URI. Paths starting with file: go through
     * MediaUtils.getFileName. Otherwise, when withExtension is false, everything from the last dot
     * on is removed: "photo.tar.gz" becomes "photo.tar" and ".hidden" becomes "".
     */
    public static String fileName(Context context, Uri fileUri, boolean withExtension) {
        if (fileUri == null) return null;

        if (fileUri.toString().startsWith("file:")) {
            return MediaUtils.getFileName(fileUri.toString(), withExtension);
        }

        DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);
        if (file == null) return null;

        String filename = file.getName();
        if (filename == null) return null;

        if (!withExtension) {
            int dot = filename.lastIndexOf(".");
            if (dot >= 0) filename = filename.substring(0, dot);
        }

        return filename;
    }

    public static File openLegacyFileFromUri(String path) {
        if (path.startsWith("file:")) {
            path = path.replace("file://", "").replace("file:", "");
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        File file = new File(path);
        if (file.exists()) return file;

        return null;
    }

    /**
     * Gives null for a null or missing document; otherwise it opens the stream through the content
     * resolver, which can throw FileNotFoundException.
     */
    public static InputStream inputStream(Context context, DocumentFile docFile) throws FileNotFoundException {
        if (docFile == null || !docFile.exists()) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;

        return resolver.openInputStream(docFile.getUri());
    }

    /**
     * Resolves the path relative to the working directory first, so an unknown path gives null.
     */
    public InputStream inputStream(Context context, String path) throws FileNotFoundException {
        DocumentFile docFile = getDocumentFile(path);
        return inputStream(context, docFile);
    }

    /**
     * Opens the document's URI in mode "w" without checking that it exists. The path-based
     * overload opens existing files with "wt" to ask for truncation explicitly.
     */
    public static OutputStream outputStream(Context context, DocumentFile docFile) throws FileNotFoundException {
        if (docFile == null) return null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;

        return resolver.openOutputStream(docFile.getUri(), "w");
    }

    /**
     * Ensures parent directories exist, then reuses an existing file at the path, truncating it,
     * or creates a new file in the parent; the provider may give the new one a different name.
     */
    public OutputStream outputStream(Context context, String path) throws FileNotFoundException {
        if (workingDirectory == null) return null;
        String filename = MediaUtils.getFileName(path);

        // Parent folders are created before the lookup so that getDocumentFile(path, true) can
        // find the directory that will hold the file.
        createDirectory(path, true);
        DocumentFile directory = getDocumentFile(path, true);
        if (directory == null) return null;

        DocumentFile existingFile = getDocumentFile(path);
        if (existingFile != null && existingFile.isFile()) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) return null;
            return resolver.openOutputStream(existingFile.getUri(), "wt");
        }

        // When createFile fails it returns null, and the static outputStream then returns null
        // too.
        DocumentFile docFile = directory.createFile("application/octet-stream", filename);
        return outputStream(context, docFile);
    }

    /**
     * Copies between two paths relative to the working directory, one byte per read. The source is
     * opened first, so a missing source returns false before any target is created. Any exception
     * gives false.
     */
    public boolean copy(Context context, String source, String target) {
        try {
            InputStream input = inputStream(context, source);
            if (input == null) return false;

            OutputStream output = outputStream(context, target);
            if (output == null) return false;

            int read;
            while((read = input.read()) != -1) {
                output.write(read);
            }

            output.flush();
            output.close();

            input.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The target must already exist as a document: the static outputStream only opens its URI and
     * creates nothing.
     */
    public boolean copy(Context context, DocumentFile source, DocumentFile target) {
        try {
            InputStream input = inputStream(context, source);
            if (input == null) return false;

            OutputStream output = outputStream(context, target);
            if (output == null) return false;

            int read;
            while((read = input.read()) != -1) {
                output.write(read);
            }

            output.flush();
            output.close();

            input.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Copies a plain File into a path relative to the working directory, creating parent folders
     * and the file as needed, in chunks of up to 4096 bytes.
     */
    public boolean copyLegacyToSAF(Context context, File source, String destination) {
        try {
            InputStream input = new FileInputStream(source);
            OutputStream output = outputStream(context, destination);

            if (output == null) return false;

            byte[] buffer = new byte[4096];

            int available = 0;
            while((available = input.read(buffer)) > 0) {
                output.write(buffer, 0, available);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Copies a SAF document to a filesystem path. FileOutputStream creates the file or truncates
     * it, but the parent directory must already exist or the open fails and false is returned.
     */
    public boolean copySAFToLegacy(Context context, DocumentFile source, String destination) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return false;

        try {
            InputStream input = resolver.openInputStream(source.getUri());
            if (input == null) return false;

            OutputStream output = new FileOutputStream(destination);
            byte[] buffer = new byte[4096];

            int available = 0;
            while((available = input.read(buffer)) > 0) {
                output.write(buffer, 0, available);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The source is a path relative to the working directory; a missing document gives false
     * before any output is opened.
     */
    public boolean copySAFToLegacy(Context context, String source, String destination) {
        DocumentFile file = getDocumentFile(source);
        if (file == null || !file.exists()) return false;

        return copySAFToLegacy(context, file, destination);
    }

    /**
     * Returns false for null; otherwise it returns the result of DocumentFile.delete.
     */
    public static boolean delete(DocumentFile docFile) {
        if (docFile == null) return false;
        return docFile.delete();
    }

    public boolean delete(String path) {
        return delete(getDocumentFile(path));
    }

    /**
     * Writes the string's bytes to an existing document in "w" mode; the path overload below also
     * creates missing folders and the file.
     */
    public boolean saveStringToFile(Context context, String string, DocumentFile docFile) {
        try {
            OutputStream output = outputStream(context, docFile);
            if (output == null) return false;
            output.write(string.getBytes());
            output.flush();
            output.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }
    public boolean saveStringToFile(Context context, String string, String path) {
        try {
            OutputStream output = outputStream(context, path);
            if (output == null) return false;
            output.write(string.getBytes());
            output.flush();
            output.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads the text as UTF-8 and joins its lines with "\n". Line terminators are normalised, the
     * final newline is dropped and an empty file gives "". Because the separator is added only
     * once the builder has text, leading blank lines vanish: "\n\nabc" reads back as "abc".
     */
    public String loadStringFromFile(Context context, DocumentFile docFile) {
        try {
            InputStream input = inputStream(context, docFile);
            if (input == null) return null;

            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line;
            StringBuilder sb = new StringBuilder();
            while((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }

            reader.close();
            input.close();

            return sb.toString();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Same reading rules as the DocumentFile overload, with the path resolved relative to the
     * working directory.
     */
    public String loadStringFromFile(Context context, String path) {
        try {
            InputStream input = inputStream(context, path);
            if (input == null) return null;

            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line;
            StringBuilder sb = new StringBuilder();
            while((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }

            reader.close();
            input.close();

            return sb.toString();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Returns each line without its terminator as one element; an empty file gives an empty list,
     * and a missing file or a read failure gives null.
     */
    public List<String> loadStringArrayFromFile(Context context, DocumentFile docFile) {
        try {
            InputStream input = inputStream(context, docFile);
            if (input == null) return null;

            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line;
            List<String> list = new ArrayList<>();
            while((line = reader.readLine()) != null) {
                list.add(line);
            }

            reader.close();
            input.close();

            return list;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Same as the DocumentFile overload, with the path resolved relative to the working directory.
     */
    public List<String> loadStringArrayFromFile(Context context, String path) {
        try {
            InputStream input = inputStream(context, path);
            if (input == null) return null;

            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);

            String line;
            List<String> list = new ArrayList<>();
            while((line = reader.readLine()) != null) {
                list.add(line);
            }

            reader.close();
            input.close();

            return list;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Always encodes as PNG; PNG is lossless, so the quality value of 100 has no effect.
     */
    public boolean saveBitmapToFile(Context context, Bitmap bitmap, DocumentFile docFile) {
        try {
            OutputStream output = outputStream(context, docFile);
            if (output == null) return false;
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Only an extension equal to "jpg", in any case, selects JPEG at quality 80. Every other
     * extension, including "jpeg", is written as PNG.
     */
    public boolean saveBitmapToFile(Context context, Bitmap bitmap, String path) {
        String extension = MediaUtils.getFileExtension(path);

        try {
            OutputStream output = outputStream(context, path);
            if (output == null) return false;

            if ("jpg".equalsIgnoreCase(extension)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }

            output.flush();
            output.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Opens the document once, passes the stream to MediaUtils.getImageOption, then closes it;
     * null on any failure.
     */
    public BitmapFactory.Options getImageOption(Context context, DocumentFile docFile) {
        if (docFile == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;

        try {
            InputStream input = resolver.openInputStream(docFile.getUri());
            if (input == null) return null;

            BitmapFactory.Options options = MediaUtils.getImageOption(input);

            input.close();

            return options;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    public BitmapFactory.Options getImageOption(Context context, String path) {
        return getImageOption(context, getDocumentFile(path));
    }

    /**
     * Reads the document twice: once through getImageOption to get the options, then through a new
     * stream for decoding, because getImageOption closes its own stream. Width, height and
     * samplingRate go unchanged to MediaUtils.loadBitmapFromStream.
     */
    public Bitmap loadBitmapFromFile(
            Context context,
            DocumentFile docFile,
            int width,
            int height,
            int samplingRate) {
        if (docFile == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;

        BitmapFactory.Options options = getImageOption(context, docFile);
        if (options == null) return null;

        try {
            InputStream input = resolver.openInputStream(docFile.getUri());
            if (input == null) return null;

            Bitmap bitmap = MediaUtils.loadBitmapFromStream(input, options, width, height, samplingRate);

            input.close();

            return bitmap;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    public Bitmap loadBitmapFromFile(
            Context context,
            String path,
            int width,
            int height,
            int samplingRate) {
        // Resolves the path relative to the working directory; an unknown path gives null.
        return loadBitmapFromFile(context, getDocumentFile(path), width, height, samplingRate);
    }
}
