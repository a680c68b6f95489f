/*
 * Grid screen that lists saved GIFs, opens a preview on tap, and deletes several at once.
 * initViews builds the adapter and a four-column grid, checks read-storage permission and, when it
 * is granted, calls loadPictures, which queries in the background and hands the result to the
 * adapter on the main thread. A denied request is handled in onRequestPermissionsResult under code
 * 101. A long press switches to selection mode; deleting then runs saveSelection to map checked
 * positions to Photo objects, deleteSelectedFiles to remove each one, and initViews to rebuild the
 * grid. The list is also reloaded on every restart.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;
import com.lordavia.gifemoji.ui.adapters.HistoryAdapter;
import com.lordavia.gifemoji.ui.util.TaskRunner;
import com.lordavia.gifemoji.ui.views.ConfirmDialog;
import com.lordavia.gifemoji.utils.GifRepository;
import com.lordavia.gifemoji.utils.PermissionUtils;
import com.lordavia.gifemoji.utils.ScreenUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayout emptyMessageLayout;
    private TextView goToEditText;
    private ImageView deleteButton;
    private ImageView cancelButton;
    private ImageView backButton;
    private ImageView historyButton;
    private Intent launchIntent;
    private GifRepository gifRepository;
    private HistoryAdapter adapter;
    /**
     * Backs preview launches and selection lookups by adapter position. It is replaced by the
     * result of each load.
     */
    private List<Photo> pictures;
    /**
     * True from a long press until cancel, back or a finished delete. Item taps open previews only
     * while it is false.
     */
    private boolean selectionMode = false;
    /**
     * Padding in dp taken twice off each column's width in initViews.
     */
    private int gridPaddingDp = 2;
    /**
     * Keyed by adapter position and filled by saveSelection just before deletion.
     */
    private HashMap<Integer, Photo> selectedPictures = new HashMap<>();
    /**
     * Each pair holds the previous and the latest click time in milliseconds, for the one-second
     * repeat guards on the history button and on grid items.
     */
    private long previousHistoryClickTime = 0;
    private long lastHistoryClickTime = 0;
    private long previousItemClickTime = 0;
    private long lastItemClickTime = 0;

    /**
     * For each checked position, removes the MediaStore rows, the file on disk and the repository
     * record. selectedPictures must already hold a Photo for every key that is true in
     * checkedItems, so saveSelection runs first.
     */
    private void deleteSelectedFiles(HashMap<Integer, Boolean> checkedItems, HashMap<Integer, Photo> selectedPictures) {
        this.gifRepository = new GifRepository();
        for (Map.Entry<Integer, Boolean> entry : checkedItems
                .entrySet()) {
            // Entries mapped to false are unchecked and are skipped, even though saveSelection
            // copied their Photo too.
            if (entry.getValue().booleanValue()) {
                String imageUri = selectedPictures.get(entry.getKey()).getMediaUri();
                long photoId = selectedPictures.get(entry.getKey()).getPhotoId();

                if (!TextUtils.isEmpty(imageUri)) {
                    // The last path segment of the media URI is the image row's _ID; its thumbnail
                    // rows point at it through IMAGE_ID.
                    String imageId = Uri.parse(imageUri).getLastPathSegment();
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{imageId});
                    getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                            new String[]{imageId});
                }

                // The file path comes from the Photo's data string. Uri.parse followed by getPath
                // yields the path for both a plain path and a file: URI. The delete result is not
                // checked, so the repository step still runs.
                File file = new File(Uri.parse(selectedPictures.get(entry.getKey()).getData()).getPath());
                file.delete();

                // The repository record is removed by photo id whether or not the media rows or
                // the file existed.
                this.gifRepository.deleteById(this, photoId);
            }
        }

    }

    /**
     * Runs the query off the main thread and shows the results on it. The field list is replaced
     * by the query's list on the main thread, where the adapter reads it.
     */
    private void loadPictures() {
        AsyncTask<Void, Void, List<Photo>> queryTask = new AsyncTask<Void, Void, List<Photo>>() {

            @Override
            protected List<Photo> doInBackground(Void... params) {
                return queryPictures(params);
            }

            @Override
            protected void onPostExecute(List<Photo> pictures) {
                showPictures(pictures);
            }

            /**
             * 显示PHOTO对象
             */
            protected void showPictures(List<Photo> pictures) {
                // AsyncTask's own onPostExecute does nothing, so this call adds no behaviour.
                super.onPostExecute(pictures);
                PicListActivity.this.pictures = pictures;
                // This tests the field list. It is now the same object the query returned.
                emptyMessageLayout.setVisibility(PicListActivity.this.pictures.isEmpty() ? View.VISIBLE : View.GONE);
                // After this the adapter and the field hold the same list, so positions from click
                // callbacks index both.
                adapter.setData(pictures);
                adapter.notifyDataSetChanged();
            }

            /**
             * 遍历query所有图片资源
             */
            protected List<Photo> queryPictures(Void[] params) {
                // A new list is filled here, so the list the adapter holds is not changed off the
                // main thread.
                return queryGifs();
            }
        };

        TaskRunner.executeTask(queryTask);
    }

    private void initViews() {
        // initViews also runs after each deletion: it makes a fresh list and adapter, registers
        // every listener again and reloads.
        this.pictures = new ArrayList<>();


        this.adapter = new HistoryAdapter(this, this.pictures);
        // Example: on a 1080 px wide screen where 2 dp is 6 px, the width is 1080 / 4 - 6 * 2 =
        // 270 - 12 = 258 px.
        int columnWidth = ScreenUtils.getScreenWidth(this) / 4
                - ScreenUtils.dpToPx(this, this.gridPaddingDp) * 2;
        this.adapter.setColumnWidth(columnWidth);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // items of type 1 take the whole row
        layoutManager
                .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A position of type 1 takes all 4 spans; every other position takes a
                        // single cell.
                        return PicListActivity.this.adapter.getItemType(position) == 1 ? 4 : 1;
                    }
                });

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        boolean hasPermission = true;
        // Below API 16 this permission is not checked, so loading goes ahead as if it were
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hasPermission = PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!hasPermission) {
                // Code 101 is matched in onRequestPermissionsResult, which starts the load once
                // the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            }
        }
        if (hasPermission) {
            loadPictures();
        }

        this.adapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // ignore clicks within one second of the previous one
                previousItemClickTime = lastItemClickTime;
                lastItemClickTime = System.currentTimeMillis();
                if (lastItemClickTime - previousItemClickTime < 1000) {
                    return;
                }
                if (!selectionMode) {
                    String path;
                    // When the first entry is flagged as checked it is removed. Because remove(0)
                    // shifts the rest down by one, position - 1 still points at the tapped photo.
                    if (pictures.get(0).isChecked()) {
                        position = position - 1;
                        pictures.remove(0);
                    }
                    path = pictures.get(position).getData();


                    Intent intent = new Intent(PicListActivity.this, PicPreviewActivity.class);

                    intent.putExtra("flag_position", position);
                    intent.putExtra("intent_img_path", path);
                    // The whole list and the index are sent so the preview knows which photo, in
                    // which list, to start from.
                    intent.putExtra("image_list", (Serializable) pictures);

                    startActivity(intent);


                }
            }
        });

        this.adapter.setOnItemLongClickListener(new HistoryAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int position) {
                // Enters selection mode by swapping back and history for cancel and delete.
                // Returning false reports the long press as not consumed.
                historyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                selectionMode = true;
                backButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                return false;
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The selection is cleared before leaving, so nothing stays checked if this screen
                // is shown again.
                selectedPictures.clear();
                adapter.clearSelection();
                PicListActivity.this.onBackPressed();
            }
        });

        this.historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same one-second repeat guard as for grid items, applied to opening
                // HistoryActivity.
                previousHistoryClickTime = lastHistoryClickTime;
                lastHistoryClickTime = System.currentTimeMillis();
                if (lastHistoryClickTime - previousHistoryClickTime < 1000) {
                    return;
                }
                startActivity(new Intent(PicListActivity.this, HistoryActivity.class));
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectedPictures.clear();
                adapter.clearSelection();
                selectionMode = false;
                historyButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                adapter.setSelectionMode(0);
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only entries set to true count; a map holding only false entries is treated as
                // no selection and shows the warning toast.
                int selectionCount = 0;
                for (Map.Entry<Integer, Boolean> entry : adapter.getCheckedItems()
                        .entrySet()) {
                    if (entry.getValue().booleanValue()) {
                        selectionCount++;
                    }
                }
                if (selectionCount == 0) {
                    showDeleteWarning();
                    return;
                }
                showDeleteDialog();
            }
        });
    }

    private void showDeleteDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(PicListActivity.this);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.delete));
        dialog.setMessage(getString(R.string.dialog_text_delete));
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The order matters: saveSelection must fill selectedPictures from the
                        // current list before deletion looks Photos up by key. The clears come
                        // after, or those lookups would find nothing.
                        saveSelection();
                        deleteSelectedFiles(adapter.getCheckedItems(),
                                selectedPictures);
                        selectedPictures.clear();
                        adapter.clearSelection();
                        selectionMode = false;
                        adapter.setSelectionMode(0);
                        // Rebuilding reloads from storage, so deleted items leave the grid. The
                        // button swaps below restore the normal toolbar.
                        initViews();
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        historyButton.setVisibility(View.VISIBLE);
                    }
                });
        dialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialog.show();
    }

    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        // A relaunch opens SplashActivity with the resume action, as on the home screen.
        openSplash();

    }

    public void showDeleteWarning() {
        Toast.makeText(PicListActivity.this, getString(R.string.warning_photo), Toast.LENGTH_SHORT).show();
    }

    public void saveSelection() {
        // Copies every checked key, including ones mapped to false, taking each Photo by position
        // from the current list.
        for (Integer key : adapter.getCheckedItems().keySet()) {
            this.selectedPictures.put(key, this.pictures.get(key));
        }
    }

    public void openSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        i.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // While selecting, back only leaves selection mode, with the same reset as the cancel
        // button; otherwise it closes the screen.
        if (this.selectionMode) {
            this.selectionMode = false;
            this.deleteButton.setVisibility(View.GONE);
            this.historyButton.setVisibility(View.VISIBLE);
            this.backButton.setVisibility(View.VISIBLE);
            this.cancelButton.setVisibility(View.GONE);
            this.adapter.setSelectionMode(0);
            this.selectedPictures.clear();
            this.adapter.clearSelection();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_list);
        this.launchIntent = getIntent();
        this.recyclerView = findViewById(R.id.list);
        this.emptyMessageLayout = findViewById(R.id.empty_message);
        this.goToEditText = findViewById(R.id.go_to_edit);
        this.deleteButton = findViewById(R.id.delete);
        this.cancelButton = findViewById(R.id.cancel);
        this.backButton = findViewById(R.id.back);
        this.historyButton = findViewById(R.id.history);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Pending image loads are cancelled before teardown, when the adapter and its loader
        // exist.
        if (this.adapter != null && this.adapter.getImageLoader() != null) {
            this.adapter.getImageLoader().cancelAll();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // On a grant the list is loaded. After a denial, a false rationale means the
                // system will not ask again, so a dialog offers this app's details page in
                // Settings. A denial that can still be asked again does nothing more.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        loadPictures();
                        return;
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this).setTitle(R.string.permission_read_storage).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package",PicListActivity.this.getPackageName(), null));
                                        PicListActivity.this.startActivity(intent);
                                    }
                                }).show();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each return from the stopped state queries the list again, so changes made on other
        // screens appear here.
        loadPictures();
    }
}
