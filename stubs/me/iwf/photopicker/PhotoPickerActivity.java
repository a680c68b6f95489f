package me.iwf.photopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lordavia.gifemoji.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.utils.ImageCaptureManager;

/**
 * Stand-in for the PhotoPicker library's picker screen (me.iwf.photopicker, not served): a grid of
 * the images that the media store lists (GIFs only when asked), led by a camera cell and, for the
 * app's GIF edit, by the template GIFs bundled under assets/templates. A tap selects up to the
 * count asked; "Done" (or the only pick when one is asked) returns the paths in SELECTED_PHOTOS, a
 * template returns {@link PhotoPicker#RESULT_TEMPLATE} with its asset path in "path".
 */
public class PhotoPickerActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final String TEMPLATE_DIR = "templates";
    private final List<String> items = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;
    private boolean showCamera;
    private int cellSize;
    private Button doneButton;
    private BaseAdapter adapter;
    private ImageCaptureManager captureManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        maxCount = intent.getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 9);
        showCamera = intent.getBooleanExtra(PhotoPicker.EXTRA_SHOW_CAMERA, false);
        int columns = intent.getIntExtra(PhotoPicker.EXTRA_GRID_COLUMN, 3);
        cellSize = getResources().getDisplayMetrics().widthPixels / Math.max(1, columns);
        captureManager = new ImageCaptureManager(this);
        if (intent.getBooleanExtra(PhotoPicker.EXTRA_TEMPLATES, false)) {
            try {
                for (String name : getAssets().list(TEMPLATE_DIR)) {
                    items.add(TEMPLATE_DIR + "/" + name);
                }
            } catch (IOException ignored) {
            }
        }
        loadImages(intent.getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        doneButton = new Button(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selected.isEmpty()) {
                    returnSelection();
                }
            }
        });
        root.addView(doneButton);
        GridView grid = new GridView(this);
        grid.setNumColumns(columns);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCellClick(position);
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateDoneButton();
    }

    /**
     * Images come as one flat list in the media store's default order. The library sorts them by
     * date added, newest first, and groups them into folders the user can switch between; this
     * screen has no folders.
     */
    private void loadImages(boolean showGif) {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            if (path != null && new File(path).exists() && (showGif || !path.toLowerCase().endsWith(".gif"))) {
                items.add(path);
            }
        }
        cursor.close();
    }

    private void onCellClick(int position) {
        if (showCamera && position-- == 0) {
            try {
                startActivityForResult(captureManager.dispatchTakePictureIntent(), REQUEST_CAMERA);
            } catch (IOException | ActivityNotFoundException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String item = items.get(position);
        if (item.startsWith(TEMPLATE_DIR + "/")) {
            setResult(PhotoPicker.RESULT_TEMPLATE, new Intent().putExtra("path", item));
            finish();
        } else if (selected.remove(item)) {
            updateDoneButton();
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.picker_over_max, maxCount), Toast.LENGTH_SHORT).show();
        } else {
            selected.add(item);
            if (maxCount == 1) {
                returnSelection();
            }
            updateDoneButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            captureManager.galleryAddPic();
            selected.add(captureManager.getCurrentPhotoPath());
            returnSelection();
        }
    }

    private void returnSelection() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, selected));
        finish();
    }

    private void updateDoneButton() {
        doneButton.setText(getString(R.string.picker_done, selected.size(), maxCount));
        adapter.notifyDataSetChanged();
    }

    private Bitmap thumbnail(String item) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (item.startsWith(TEMPLATE_DIR + "/")) {
            try (InputStream in = getAssets().open(item)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item, options);
        while (options.outWidth / (options.inSampleSize * 2) >= cellSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(item, options);
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new cell without reusing convertView and decodes its thumbnail
            // right here, whereas the library loads its thumbnails through Glide.
            ImageView cell = new ImageView(PhotoPickerActivity.this);
            cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (showCamera && position-- == 0) {
                cell.setImageResource(R.drawable.__picker_ic_photo_black_48dp);
                return cell;
            }
            String item = items.get(position);
            Bitmap bitmap = thumbnail(item);
            if (bitmap == null) {
                cell.setImageResource(R.drawable.__picker_ic_broken_image_black_48dp);
            } else {
                cell.setImageBitmap(bitmap);
            }
            // A picked cell shows as a padded blue frame, where the library marks it with a
            // checkbox on the cell.
            if (selected.contains(item)) {
                cell.setPadding(12, 12, 12, 12);
                cell.setBackgroundColor(0xFF2196F3);
            }
            return cell;
        }
    }
}
