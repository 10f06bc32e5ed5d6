/*
 * Shows the images and videos kept in subfolders of an "images" folder reached through a
 * FileHandler, with one grid section per subfolder. initialize wires the views and gets storage
 * access: the runtime write permission below Android Q, the handler's own grant from Q on. Every
 * granted path ends in reloadGallery, which clears the grid and posts TASK_LOAD_IMAGE to a worker.
 * The worker fills thumb slots and posts back whether any were filled. The main-thread step then
 * refreshes the grid and may start a worker pass that drops database thumbnails whose files are
 * gone. Edit mode swaps the toolbar so the checked items can be shared or deleted.
 */
package com.lanvolio.unixbased.scene.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.view.GalleryTableView;
import com.lanvolio.unixbased.view.data.ThumbData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GalleryList extends CommonFragment {
    private static final String TAG = "3R_Gallery";
    /**
     * Message codes dispatched by workerProcess and mainProcess. TASK_LOAD_IMAGE is handled on
     * both sides, first the worker scan and then the main-thread display step, while
     * TASK_CLEAR_THUMBNAIL has only a worker step.
     */
    private static final int TASK_LOAD_IMAGE = 0xa700;
    private static final int TASK_CLEAR_THUMBNAIL = 0xa70c;

    /**
     * Request code for GalleryDetail; only a RESULT_OK answer to it triggers a reload.
     */
    private static final int REQUEST_VIEW_DETAIL = 3;

    private TextView messageText;
    private ImageButton editButton, shareButton, deleteButton, cancelButton;
    private GalleryTableView galleryView;

    /**
     * Set in initialize once a context exists and then used by the sharing, deleting and loading
     * paths without a null check, so those must not run before initialize.
     */
    private FileHandler saf;

    @Override
    protected
    int inflateLayout() {
        return R.layout.fragment_gallery;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two results matter here: returning from the detail screen, and the storage-access grant
        // requested through the file handler.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode
            == REQUEST_VIEW_DETAIL && resultCode == Activity.RESULT_OK) {
            reloadGallery();
        }
        // result of the storage access permission request made through the file handler
        else if (requestCode
                 == FileHandler.REQUEST_SAF_PRIMARY) {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            // parseResult decides whether the grant succeeded. On failure the grid stays empty,
            // and the empty-gallery text replaces the loading text.
            if (saf.parseResult(ctx, requestCode, resultCode, data)) {
                reloadGallery();
            }
            else {
                centerToast(Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
                messageText.setText(Localization.string("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public
    void permissionResult(String key, boolean granted) {
        // Only the write-storage key requested in initialize, before Android Q, is handled;
        // answers for other keys are ignored.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(key)) {
            if (granted) {
                reloadGallery();
            }
            else {
                centerToast(Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
                messageText.setText(Localization.string("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected
    void mainProcess(Message msg) {
        // TASK_CLEAR_THUMBNAIL never reaches this method because its work finishes on the worker.
        if (msg.what
            == TASK_LOAD_IMAGE) {
            loadImageTaskMain(msg);
        }
    }

    @Override
    protected
    void workerProcess(Message msg) {
        if (msg.what
            == TASK_LOAD_IMAGE) {
            loadImageTaskWorker();
        }
        else if (msg.what
                 == TASK_CLEAR_THUMBNAIL) {
            clearThumbTaskWorker(msg);
        }
    }

    @Override
    protected
    void initialize(ViewGroup fragmentView) {
        titleText.setText(Localization.string("l10n_contents_title_gallery"));
        messageText = fragmentView.findViewById(R.id.message_text);

        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        saf = GlobalVariables.fileHandler(ctx);
        // Comes before every path below that can reach reloadGallery, which posts a worker task.
        createHandler(true);
        prepareGallery();

        // Before Q the answer arrives in permissionResult. From Q on, an existing grant loads at
        // once; otherwise the rationale dialog asks, and the answer arrives in onActivityResult
        // under REQUEST_SAF_PRIMARY.
        if (Build.VERSION.SDK_INT
            < Build.VERSION_CODES.Q) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Localization.string("l10n_permission_desc_gallery"),
                            "permissionStorage");
        }
        else {
            if (saf.isPermitted()) {
                reloadGallery();
            }
            else {
                showSafRationale();
            }
        }
    }

    private
    void prepareGallery() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // If the fragment view is not yet available, galleryView and the toolbar buttons stay
        // unset.
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }

        // Defaults to 3 columns; onColumnCountChanged saves later changes under the same key.
        int columnCount = Preference.getPreference(ctx).getInt("galleryColumnCount", 3);

        galleryView = fragmentView.findViewById(R.id.gallery_view);
        galleryView.setOnGalleryListener(new GalleryListener());
        galleryView.setColumnCount(columnCount);

        editButton = fragmentView.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(v -> setEditMode(true));
        shareButton = fragmentView.findViewById(R.id.share_btn);
        shareButton.setOnClickListener(v -> {
            // Share and delete act only on checked items; with none checked, a toast explains and
            // no dialog opens.
            if (galleryView.hasSelection()) {
                showSharePopup();
            }
            else {
                centerToast(Localization.string("l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
            }
        });
        deleteButton = fragmentView.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(v -> {
            if (galleryView.hasSelection()) {
                showDeletePopup();
            }
            else {
                centerToast(Localization.string("l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
            }
        });
        cancelButton = fragmentView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(v -> setEditMode(false));
    }

    private
    void showSafRationale() {
        // Not cancelable, so the dialog closes only through the button, and that button always
        // starts the permission request.
        new AlertDialog.Builder(getActivity())
            .setTitle(Localization.string("l10n_permission_title"))
            .setMessage(Localization.string("l10n_permission_saf"))
            .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                Context ctx = getContext();
                if (ctx == null) {
                    return;
                }
                FileHandler fileHandler = GlobalVariables.fileHandler(ctx);
                fileHandler.requestPermission(GalleryList.this);
                dialog.dismiss();
            })
            .setCancelable(false)
            .show();
    }

    private
    void showSharePopup() {
        // One checked file is sent with ACTION_SEND and its own MIME type. Several are sent with
        // ACTION_SEND_MULTIPLE and a generic binary type, since the selection may mix images and
        // videos.
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        List<String> fileList = galleryView.getSelectedList();
        if (fileList.isEmpty()) {
            Log.v(TAG, "No selected");
            return;
        }

        DocumentFile file;
        Uri fileUri;

        if (fileList.size()
            > 1) {
            ArrayList<Uri> uriList = new ArrayList<>();
            for (String path : fileList) {
                file = saf.getDocumentFile(path);
                // A single path that cannot be resolved aborts the whole share without any
                // message.
                if (file == null) {
                    return;
                }
                fileUri = file.getUri();
                // A file-scheme URI is turned into a content URI through the app's FileProvider,
                // with authority package name plus ".provider", because a raw file URI cannot be
                // handed to other apps on recent Android versions.
                if (fileUri.toString()
                                     .startsWith("file")) {
                    File mediaFile = FileHandler.openLegacyFileFromUri(fileUri.toString());
                    if (mediaFile == null) {
                        CommonUtils.centerToast(ctx, Localization.string("l10n_error"), Toast.LENGTH_SHORT);
                        Log.e(TAG, "Failed to get export media file");
                        return;
                    }
                    fileUri = FileProvider.getUriForFile(ctx,
                                                         ctx.getPackageName()
                                                         + ".provider",
                                                         mediaFile);
                }
                uriList.add(fileUri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            startActivity(Intent.createChooser(intent, Localization.string("l10n_share_title")));
        }
        else {
            // The list is known to be non-empty here, so index 0 is the only item.
            file = saf.getDocumentFile(fileList.get(0));
            if (file == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(file.getType());
            fileUri = file.getUri();
            if (fileUri.toString()
                                 .startsWith("file")) {
                File mediaFile = FileHandler.openLegacyFileFromUri(fileUri.toString());
                if (mediaFile == null) {
                    CommonUtils.centerToast(ctx, Localization.string("l10n_error"), Toast.LENGTH_SHORT);
                    Log.e(TAG, "Failed to get export media file");
                    return;
                }
                fileUri = FileProvider.getUriForFile(ctx,
                                                     ctx.getPackageName()
                                                     + ".provider",
                                                     mediaFile);
            }
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(intent, Localization.string("l10n_share_title")));
        }
    }

    private
    void showDeletePopup() {
        new AlertDialog.Builder(getActivity())
            .setTitle(Localization.string("l10n_info"))
            .setMessage(Localization.string("l10n_delete_selection"))
            .setPositiveButton(Localization.string("l10n_delete"), (dialog, which) -> {
                // The dialog leaves edit mode after deleting, and deleteSelection itself reloads
                // the grid.
                deleteSelection();
                setEditMode(false);
                dialog.dismiss();
            })
            .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                dialog.dismiss();
            })
            .setCancelable(true)
            .show();
    }

    private
    void deleteSelection() {
        // For each checked path this deletes the file through the handler and drops its database
        // thumbnail. It then passes any DocumentFile that still resolves to
        // CompatibleUtils.removeMediaFile.
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        for (String path : galleryView.getSelectedList()) {
            saf.delete(path);
            Database.removeThumbnail(path);
            DocumentFile file = saf.getDocumentFile(path);
            if (file != null) {
                CompatibleUtils.removeMediaFile(getContext(), file);
            }
        }
        // The reload runs once, after the loop, so the grid is rebuilt from storage rather than
        // edited item by item.
        reloadGallery();
    }

    private
    void setEditMode(boolean enabled) {
        // Edit mode hides the title's left button and the edit button, and shows share, delete and
        // cancel; turning it off reverses each of these.
        titleLeftButton.setVisibility(enabled? View.INVISIBLE : View.VISIBLE);
        editButton.setVisibility(enabled? View.INVISIBLE : View.VISIBLE);
        shareButton.setVisibility(enabled? View.VISIBLE : View.INVISIBLE);
        deleteButton.setVisibility(enabled? View.VISIBLE : View.INVISIBLE);
        cancelButton.setVisibility(enabled? View.VISIBLE : View.INVISIBLE);
        galleryView.setEditMode(enabled);
    }

    private
    void reloadGallery() {
        // The grid is cleared before the worker starts filling it again. The loading text stays
        // visible until loadImageTaskMain replaces it.
        galleryView.clear();
        messageText.setText(Localization.string("l10n_gallery_loading"));
        messageText.setVisibility(View.VISIBLE);
        startWorkerTask(TASK_LOAD_IMAGE);
    }

    private
    List<DocumentFile> getDirectoryList() {
        // Returns null when the "images" folder is missing or does not exist, which the worker
        // treats as an empty gallery. An existing folder with no subfolders gives an empty list
        // instead.
        DocumentFile workingDirectory = saf.getDocumentFile("images");
        if (workingDirectory == null || !workingDirectory.exists()) {
            return null;
        }

        List<DocumentFile> dropbox = new ArrayList<>();
        for (DocumentFile file : workingDirectory.listFiles()) {
            if (file.isDirectory()) {
                dropbox.add(file);
            }
        }

        // The name comparison is reversed, so subfolders "alpha" and "beta" come out as beta, then
        // alpha. If either name is null the pair counts as equal.
        Collections.sort(dropbox, Collections.reverseOrder((f1, f2) -> {
            String k1 = f1.getName();
            String k2 = f2.getName();
            if (k1 != null && k2 != null) {
                return k1.compareTo(k2);
            }
            return 0;
        }));

        return dropbox;
    }

    private
    List<ReadableItem> loadFilesInDirectory(DocumentFile directory) {
        List<ReadableItem> dropbox = new ArrayList<>();
        String prefix = "images/" + directory.getName() + '/';
        ReadableItem item;

        String extension;
        String fileName;
        for (DocumentFile file : directory.listFiles()) {
            item = null;
            if (file.isDirectory()) {
                continue;
            }
            fileName = file.getName();
            if (fileName == null || fileName.isEmpty()) {
                continue;
            }
            extension = MediaUtils.getFileExtension(fileName);
            if (AppUtils.isSupportTypeOfImage(extension)) {
                item = new ReadableItem();
                item.datetime = file.lastModified();
                item.path = prefix + fileName;
            }
            else if (AppUtils.isSupportTypeOfVideo(extension)) {
                item = new ReadableItem();
                item.datetime = file.lastModified();
                item.playtime = getVideoDuration(file);
                item.path = prefix + fileName;
            }
            if (item != null) {
                dropbox.add(item);
            }
        }

        // Ordering uses ReadableItem.compareTo, which puts the most recently modified files first.
        if (dropbox.size()
            > 1) {
            Collections.sort(dropbox);
        }

        return dropbox;
    }

    private
    long getVideoDuration(DocumentFile fileHandler) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), fileHandler.getUri());
            return ConvertUtils.toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private
    void loadImageTaskWorker() {
        List<DocumentFile> directories = getDirectoryList();
        if (directories == null) {
            // Posted without a result object, so loadImageTaskMain reads null and shows the
            // empty-gallery text.
            startMainTask(TASK_LOAD_IMAGE);
            return;
        }
        ReadableItem item;
        ThumbData data;
        boolean haveData = false;
        List<ReadableItem> active;
        for (DocumentFile directory : directories) {
            if (directory.getName() == null) {
                continue;
            }
            active = loadFilesInDirectory(directory);
            if (active.isEmpty()) {
                continue;
            }
            // A section is created only for a subfolder holding at least one supported file.
            galleryView.createSection(directory.getName());
            for (Iterator<ReadableItem> it = active.iterator(); it.hasNext(); ) {
                item = it.next();
                // When obtain returns null the item gets no slot, and it does not count toward
                // haveData.
                data = galleryView.obtain();
                if (data == null) {
                    continue;
                }
                // Only items with a positive duration get a playtime label, formatted as HH:MM:SS,
                // so images and unreadable videos get none.
                if (item.playtime
                    > 0) {
                    data.playtime = ConvertUtils.millisToDateString(true, item.playtime, ConvertUtils.TIME_HH_MM_SS);
                }
                data.path = item.path;
                haveData = true;
            }
        }
        // haveData is true if at least one thumb slot received a path.
        startMainTask(TASK_LOAD_IMAGE, haveData);
    }

    private
    void loadImageTaskMain(Message msg) {
        // The worker can finish after the fragment has been destroyed; in that case the views are
        // not touched.
        if (isDestroyed) {
            return;
        }

        Boolean haveData = null;
        try {
            // The object can be absent, for example on the no-directory path. The cast is guarded,
            // and anything that is not true counts as empty.
            haveData = (Boolean) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (haveData
            != null && haveData) {
            messageText.setVisibility(View.GONE);
        }
        else {
            messageText.setText(Localization.string("l10n_empty_gallery"));
            messageText.setVisibility(View.VISIBLE);
        }
        galleryView.updateImages();
        // A mismatch between grid and database counts starts the cleanup pass. The file handler
        // travels with the message, because the worker step reads it from msg.obj rather than the
        // field.
        if (galleryView.getThumbnailCount()
            != Database.getThumbnailCount()) {
            startWorkerTask(TASK_CLEAR_THUMBNAIL, saf);
        }
    }

    private
    void clearThumbTaskWorker(Message msg) {

        FileHandler fileHandler = null;
        try {
            fileHandler = (FileHandler) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileHandler == null) {
            return;
        }

        int count = 0;
        List<String> thumbnailList = Database.getThumbnailList();
        if (thumbnailList != null && !thumbnailList.isEmpty()) {
            if (DebugUtils.isDebugMode) {
                Log.i(TAG, "Clean thumbnail from DB: " + thumbnailList.size());
            }

            DocumentFile file;
            for (String file_name : thumbnailList) {
                file = fileHandler.getDocumentFile(file_name);
                if (file == null || !file.exists()) {
                    Database.removeThumbnail(file_name);
                    if (DebugUtils.isDebugMode) {
                        Log.v(TAG, "Thumbnail removed: " + file_name);
                    }
                    count++;
                }
            }

            if (DebugUtils.isDebugMode) {
                Log.i(TAG, count + " thumbnail data was removed");
            }
        }
    }

    @Override
    public int getFragmentId() {
        return 4;
    }

    @Override
    public int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    private static
    class ReadableItem implements Comparable<ReadableItem> {
        String path;
        long datetime = 0;
        long playtime = 0;

        @Override
        public
        int compareTo(ReadableItem o) {
            // Orders by descending datetime using only the sign of the difference. For example,
            // o.datetime 200 and datetime 100 give a result of 100, which returns 1, so this item
            // sorts after the newer o.
            long result = o.datetime - datetime;
            if (result < 0) {
                return -1;
            }
            else if (result > 0) {
                return 1;
            }
            return 0;
        }
    }

    private
    class GalleryListener implements GalleryTableView.OnGalleryListener {

        @Override
        public
        void onClick(int index) {
            // The tapped index is passed to GalleryDetail as "selectedIndex". A RESULT_OK answer
            // from it reloads the grid in onActivityResult.
            Intent intent = new Intent(getContext(), GalleryDetail.class);
            intent.putExtra("selectedIndex", index);
            startActivityForResult(intent, REQUEST_VIEW_DETAIL);
        }

        @Override
        public
        void onColumnCountChanged(int count) {

            Context ctx = getContext();
            if (ctx == null) {
                return;
            }

            // Saved so that prepareGallery restores this column count the next time the view is
            // built.
            SharedPreferences pref = Preference.getPreference(ctx);
            pref.edit()
                .putInt("galleryColumnCount", count)
                .apply();
        }

        @Override
        public
        void onEditMode(ThumbData data) {
            // Edit mode is turned on first. The item it came with, when not null, starts out
            // checked.
            setEditMode(true);
            if (data != null) {
                data.isChecked = true;
            }
        }
    }
}
