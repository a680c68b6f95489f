/*
 * Runs a frame-by-frame drawing screen whose pages become the frames of an animated GIF. Each page
 * is a square bitmap kept in mBitmaps and shown as a thumbnail by PageAdapter, while
 * lastTrackLists holds that page's strokes at the same index. DrawBoard reports each finished edit
 * through onOperationChanged, which copies the board's bitmap and tracks into those lists, and
 * onTrackChanged, which keeps the undo and redo buttons in step. Choosing the thumbnail one past
 * the last page appends a new page that gets the previous page's tracks through restoreBaseTracks.
 * Preview encodes all pages on a background thread, writes the file and opens the picture list.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.DrawPath;
import com.lordavia.gifemoji.ui.adapters.PageAdapter;
import com.lordavia.gifemoji.ui.views.DrawBoard;
import com.lordavia.gifemoji.utils.FileUtils;
import com.lordavia.gifemoji.utils.GifEncoder;
import com.lordavia.gifemoji.utils.ScreenUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawGifActivity extends BaseActivity implements View.OnClickListener,
		PageAdapter.OnPageSelectedListener, DrawBoard.Callback, DrawBoard.Operation {
	private ImageView iv_pen, iv_eraser, iv_undo, iv_redo, iv_clear, iv_brush_color;
	private TextView tv_preview, copy, text_width;
	private ImageView back_inDraw;
	private SeekBar sb_brush_width;
	private DrawBoard drawBoard;
	private RecyclerView mList;
	private LinearLayoutManager linearLayoutManager;
	private PageAdapter mAdapter;
	private int mColor;
	private SaveGifTask saveGifTask;
	/**
	 * One bitmap per GIF frame, in frame order; it is also the adapter's backing list, so every
	 * change here is followed by an adapter notify call.
	 */
	private ArrayList<Bitmap> mBitmaps;
	/**
	 * Index of the page being edited, used in both mBitmaps and lastTrackLists; initData starts it
	 * at 0.
	 */
	private int currentPage;
	/**
	 * Side of the square board and of every page in pixels: screen width minus 10dp on each side.
	 */
	private int size;
	private Bitmap lastBitmap;
	/**
	 * Stroke lists per page, kept parallel to mBitmaps by index; an entry is read both to restore
	 * its own page and as the base strokes of the page after it.
	 */
	private ArrayList<ArrayList<DrawPath>> lastTrackLists;

	@Override
	protected void onRelaunch() {
		super.onRelaunch();
		openSplash();
	}

	/**
	 * Order matters: views must be bound before initData uses them, and setListeners needs the
	 * adapter that initData creates.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_gif);
		bindViews();
		initData();
		setListeners();
	}

	private void bindViews() {
		copy = findViewById(R.id.copy);
		text_width = findViewById(R.id.text_width);
		sb_brush_width = findViewById(R.id.sb_brush_width);
		iv_brush_color = findViewById(R.id.iv_brush_color);
		back_inDraw = findViewById(R.id.back_inDraw);
		drawBoard = findViewById(R.id.draw_board);
		iv_eraser = findViewById(R.id.iv_eraser);
		iv_pen = findViewById(R.id.iv_pen);
		mList = findViewById(R.id.draw_list);
		iv_undo = findViewById(R.id.iv_undo);
		iv_redo = findViewById(R.id.iv_redo);
		iv_clear = findViewById(R.id.iv_clear);
		tv_preview = findViewById(R.id.preview);

	}

	private void setListeners() {
		copy.setOnClickListener(this);
		iv_brush_color.setOnClickListener(this);
		tv_preview.setOnClickListener(this);
		drawBoard.setCallback(this);
		drawBoard.setOperation(this);
		mAdapter.setOnPageSelectedListener(this);
		back_inDraw.setOnClickListener(this);
		iv_eraser.setOnClickListener(this);
		iv_pen.setOnClickListener(this);
		iv_undo.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		iv_redo.setOnClickListener(this);
		sb_brush_width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress runs 0..25 (max set in initData) and maps to a brush width of 10..35,
				// applied only when the thumb is released; for example, the initial progress 5
				// corresponds to 15.
				drawBoard.setBrushWidth(seekBar.getProgress() + 10);
			}
		});
	}



	/**
	 * Sets up the first page: red brush, pen selected, undo and redo disabled, a horizontal
	 * thumbnail strip, and a board resized to size by size with the scaled background.
	 */
	public void initData() {

		mColor = Color.RED;
		((GradientDrawable) iv_brush_color.getDrawable()).setColor(mColor);
		iv_pen.setSelected(true);
		iv_redo.setEnabled(false);
		iv_undo.setEnabled(false);
		sb_brush_width.setMax(25);
		sb_brush_width.setProgress(5);
		saveGifTask = new SaveGifTask();
		lastTrackLists = new ArrayList<>();

		mBitmaps = new ArrayList<Bitmap>();
		mAdapter = new PageAdapter(mBitmaps, this);
		linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mList.setLayoutManager(linearLayoutManager);
		mList.setAdapter(mAdapter);
		size = ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(this, 10.0F) * 2;
		ViewGroup.LayoutParams params = drawBoard.getLayoutParams();
		params.width = size;
		params.height = size;

		Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.draw_bg);

		lastBitmap = Bitmap.createScaledBitmap(baseBitmap, size, size, false);
		// Thumbnail width is one sixth of what is left of the screen width after removing 60dp.
		mAdapter.setItemWidth((ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(this, 60.0F)) / 6);

		// The board's second bitmap is a copy of the background with every pixel's alpha forced to
		// 1.
		Bitmap overlayBitmap = withAlpha(lastBitmap, 1);
		drawBoard.setBitmaps(lastBitmap, overlayBitmap);
		drawBoard.init();
		mBitmaps.add(lastBitmap);
		currentPage = 0;
		mAdapter.setCurrentPosition(currentPage);
		mAdapter.notifyItemChanged(currentPage);

		// An empty stroke list for page 0 keeps lastTrackLists the same length as mBitmaps.
		lastTrackLists.add(0, new ArrayList<DrawPath>());
	}

	// 搭透明色
	private Bitmap withAlpha(Bitmap originalImage, int alpha) {
		// Builds a new ARGB_8888 bitmap that keeps the source RGB but gives every written pixel
		// the fixed alpha.
		Bitmap transparent = Bitmap.createBitmap(originalImage.getWidth(),
				originalImage.getHeight(), Bitmap.Config.ARGB_8888);

		// Both arrays hold the whole image row by row (the stride equals the width), so a 1080 by
		// 1080 page needs 1,166,400 ints each.
		int[] allpixels = new int[originalImage.getWidth() * originalImage.getHeight()];
		int[] newpixels = new int[originalImage.getWidth() * originalImage.getHeight()];
		originalImage.getPixels(allpixels, 0, originalImage.getWidth(), 0, 0, originalImage.getWidth(), originalImage.getHeight());
		for (int i = 0; i < allpixels.length; i++) {
			int c = allpixels[i];
			int r = Color.red(c);
			int g = Color.green(c);
			int b = Color.blue(c);
			// Color.red/green/blue ignore the source alpha, so any original transparency is
			// replaced by the given value.
			newpixels[i] = Color.argb(alpha, r, g, b);
		}

		transparent.setPixels(newpixels, 0, transparent.getWidth(), 0, 0, transparent.getWidth(), transparent.getHeight());

		return transparent;
	}

	/**
	 * Reselecting the current page does nothing. If pos equals mBitmaps.size(), one past the last
	 * page, a page is appended: with pages 0..2, picking 3 adds page 3 whose base is
	 * lastTrackLists.get(2). Page 0 opens with no base strokes. Any other page gets the previous
	 * page's tracks as base and its own as overlay.
	 */
	@Override
	public void onPageSelected(View itemView, int pos) {
		if (currentPage != pos) {
			currentPage = pos;
			if (pos == mBitmaps.size()) {
				// The track list is inserted before the bitmap so that both lists grow to the same
				// length.
				lastTrackLists.add(pos, new ArrayList<DrawPath>());
				lastBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.draw_bg);
				lastBitmap = Bitmap.createScaledBitmap(lastBitmap, size, size, false);
				Bitmap overlayBitmap = withAlpha(lastBitmap,1);
				drawBoard.setBitmaps(lastBitmap, overlayBitmap);
				drawBoard.restoreBaseTracks(lastTrackLists.get(pos - 1));

				Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.draw_bg);
				Bitmap pageBitmap = Bitmap.createScaledBitmap(baseBitmap, size, size, false);
				mBitmaps.add(pos, pageBitmap);
			} else {
				if (pos == 0) {
					lastBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.draw_bg);
					lastBitmap = Bitmap.createScaledBitmap(lastBitmap, size, size, false);
					Bitmap overlayBitmap = withAlpha(lastBitmap,1);
					drawBoard.setBitmaps(lastBitmap, overlayBitmap);
				} else {
					lastBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.draw_bg);
					lastBitmap = Bitmap.createScaledBitmap(lastBitmap, size, size, false);
					Bitmap overlayBitmap = withAlpha(lastBitmap,1);

					drawBoard.setBitmaps(lastBitmap, overlayBitmap);
					drawBoard.restoreBaseTracks(lastTrackLists.get(pos - 1));
				}
				// Overlay tracks and setLastTrackList give the board this page's stored strokes,
				// so further edits continue from them.
				drawBoard.restoreOverlayTracks(lastTrackLists.get(pos));
				drawBoard.setLastTrackList(lastTrackLists.get(pos));
			}
			drawBoard.notifyTrackChanged();
			// The adapter's selection is rebuilt so that only the current page is marked, then the
			// strip scrolls to it.
			mAdapter.selectedPositions.clear();
			mAdapter.selectedPositions.put(currentPage, true);
			mList.scrollToPosition(currentPage);
			mAdapter.notifyDataSetChanged();
			drawBoard.invalidate();
		}
	}

	/**
	 * Opens the colorpicker library dialog starting from the current color; only the OK handler
	 * changes anything, through applyPaintColor, and cancel just dismisses.
	 */
	private void showColorPicker() {
		ColorPickerDialogBuilder.with(this)
				.initialColor(mColor)
				.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
				.density(12)
				.setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
						applyPaintColor(selectedColor);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				})
				.build()
				.show();

	}

	/**
	 * Keeps three things in step: the mColor field, the swatch drawable on the color button and
	 * the board's paint.
	 */
	private void applyPaintColor(int color) {
		mColor = color;
		((GradientDrawable) iv_brush_color.getDrawable()).setColor(mColor);
		drawBoard.setPaintColor(mColor);
	}

	/**
	 * Builds the dialog without showing it; SaveGifTask shows it and dismisses it.
	 */
	@Override
	public ProgressDialog createProgressDialog(Context context, String message, boolean cancelable) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.circle_progressbar));
		progressDialog.setCancelable(cancelable);
		progressDialog.setMessage(message);
		return progressDialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_eraser:
				text_width.setText(R.string.eraser_width);
				// This activity passes mode 2 for the eraser and mode 1 for the pen.
				drawBoard.setCurMode(2);
				iv_eraser.setSelected(true);
				iv_pen.setSelected(false);
				break;
			case R.id.preview:
				// Each save runs a new task, and a tap while one runs is ignored; it runs on the
				// shared thread pool instead of AsyncTask's serial default executor.
				if (saveGifTask.getStatus() != AsyncTask.Status.RUNNING) {
					saveGifTask = new SaveGifTask();
					saveGifTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				// falls through: also switches back to the pen
			case R.id.iv_pen:
				text_width.setText(R.string.paint_width);
				drawBoard.setCurMode(1);
				iv_pen.setSelected(true);
				iv_eraser.setSelected(false);
				break;
			case R.id.iv_undo:
				drawBoard.undo();
				break;
			case R.id.iv_redo:
				drawBoard.redo();
				break;
			case R.id.iv_clear:
				drawBoard.clear();
				break;
			case R.id.iv_brush_color:
				// 弹出调色板
				showColorPicker();
				break;
			case R.id.copy:
				duplicatePage();
				break;
			case R.id.back_inDraw:
			case R.id.iv_back:
				onBackPressed();
				break;
		}
	}


	/**
	 * Called by DrawBoard after an edit and stores the board's bitmap and track list as this
	 * page's thumbnail and strokes. The size check uses set when the page already has an entry (3
	 * entries and page 2: 3 >= 3) and add otherwise.
	 */
	@Override
	public void onOperationChanged() {
		Bitmap bitmap = drawBoard.getBitmap();
		ArrayList<DrawPath> lastTrackList = drawBoard.getTrackList();
		if (lastTrackLists.size() >= currentPage + 1) {
			lastTrackLists.set(currentPage, lastTrackList);
		} else {
			lastTrackLists.add(currentPage, lastTrackList);
		}
		mBitmaps.set(currentPage, bitmap);
		mAdapter.notifyItemChanged(currentPage);
	}

	/**
	 * Enables undo and redo from the board's history after every track change.
	 */
	@Override
	public void onTrackChanged() {
		iv_undo.setEnabled(drawBoard.canUndo());
		iv_redo.setEnabled(drawBoard.canRedo());
	}


	/**
	 * Puts the same track list object and the same bitmap object at currentPage+1 in both lists
	 * and tells only the adapter; currentPage stays on the original page.
	 */
	public void duplicatePage() {
		lastTrackLists.add(currentPage + 1, lastTrackLists.get(currentPage));
		mBitmaps.add(currentPage + 1, mBitmaps.get(currentPage));
		mAdapter.notifyItemInserted(currentPage + 1);
	}

	/**
	 * Writes the encoded bytes under a generated .gif name in the save directory; on an
	 * IOException it is printed and null is returned.
	 */
	private File saveToFile(byte[] data) {
		String fileName = FileUtils.createFileName(false);
		File file = new File(FileUtils.getSaveDir(), fileName);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(data);
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	/**
	 * Starts SplashActivity with the MVT_ACTION_RESUME_SPLASH_SHOW action.
	 */
	public void openSplash() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
		startActivity(intent);
	}

	/**
	 * Encodes every page in mBitmaps into one GIF off the main thread. onPreExecute configures the
	 * encoder and shows a non-cancelable dialog. doInBackground encodes and saves, progress
	 * updates show the frame count, and onPostExecute adds the file to the gallery, opens
	 * PicListActivity and finishes this screen.
	 */
	class SaveGifTask extends AsyncTask<Object, Integer, byte[]> {
		ProgressDialog progressDialog;
		File outputFile;
		GifEncoder gifEncoder = new GifEncoder();

		@Override
		protected void onPreExecute() {
			// Repeat and delay are set here, before encodeFrames calls start, and apply to all
			// frames.
			gifEncoder.setRepeat(0);
			gifEncoder.setDelay(200);
			progressDialog = createProgressDialog(DrawGifActivity.this, getString(R.string.Loading), false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(byte[] bytes) {
			handleResult(bytes);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected byte[] doInBackground(Object[] objects) {
			return encodeFrames(objects);
		}

		protected void handleResult(byte[] bytes) {
			progressDialog.dismiss();
			super.onPostExecute(bytes);
			// A null result skips the gallery step and the navigation.
			if (bytes == null) {
				return;
			}
			FileUtils.scanFile(DrawGifActivity.this, outputFile);
			Intent intent = new Intent(DrawGifActivity.this, PicListActivity.class);
			startActivity(intent);
			finish();
		}

		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the 1-based frame number and values[1] the total; the second of five
			// pages appends "  (2/5)".
			progressDialog.setMessage(getString(R.string.Loading) + "  (" + values[0] + "/" + values[1] + ")");
		}

		/**
		 * Frames are added in list order, and finish() completes the stream before the bytes are
		 * copied out and saved.
		 */
		protected byte[] encodeFrames(Object[] objects) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			gifEncoder.start(baos);
			for (int i = 0; i < mBitmaps.size(); i++) {
				publishProgress(i + 1, mBitmaps.size());
				Bitmap bitmap = mBitmaps.get(i);
				gifEncoder.addFrame(bitmap);
			}
			gifEncoder.finish();
			byte[] b = baos.toByteArray();
			// outputFile is set here on the worker thread and read by handleResult on the main
			// thread once the task completes.
			outputFile = saveToFile(b);
			return outputFile == null ? null : b;
		}
	}

}
