/*
 * Shows saved GIFs from GifRepository in a four-column grid, where header rows span the full
 * width, and lets the user open them or delete several at once. Loading needs
 * READ_EXTERNAL_STORAGE: setupList requests it, onRequestPermissionsResult loads once it is
 * granted, and onRestart reloads each time the screen comes back. A long press enters selection
 * mode, which swaps the back button for cancel and delete. The adapter tracks which positions are
 * checked, and deletion maps those positions to Photo ids through selectedItems. Back, cancel and
 * a finished delete all leave selection mode.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.bean.Photo;
import com.lordavia.gifemoji.ui.adapters.HistoryAdapter;
import com.lordavia.gifemoji.ui.views.ConfirmDialog;
import com.lordavia.gifemoji.utils.GifRepository;
import com.lordavia.gifemoji.utils.PermissionUtils;
import com.lordavia.gifemoji.utils.ScreenUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史记录界面
 */

public class HistoryActivity extends BaseActivity {


	private List<Photo> historyItems;
	private HistoryAdapter historyAdapter;
	private RecyclerView historyList;
	private LinearLayout emptyView;
	private TextView goToEditButton;
	private ImageView deleteButton;
	private ImageView cancelButton;
	private ImageView backButton;
	/**
	 * While true, taps on items don't open the preview, and back leaves selection mode instead of
	 * closing the screen.
	 */
	private boolean selectionMode = false;
    /**
     * Gap in dp taken twice from each grid cell's width.
     */
    private int padding = 2;
	/**
	 * Maps adapter positions to their Photo; collectSelected fills it just before deletion.
	 */
	private HashMap<Integer, Photo> selectedItems = new HashMap<>();
	private GifRepository galleryRepo = new GifRepository();

	@Override
	protected void onRelaunch() {
		super.onRelaunch();
		openSplash();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		historyList = findViewById(R.id.list);
		emptyView = findViewById(R.id.empty_message);
		goToEditButton = findViewById(R.id.go_to_edit);
		deleteButton = findViewById(R.id.delete);
		cancelButton = findViewById(R.id.cancel);
		backButton = findViewById(R.id.back);
		setupList();
	}

    /**
     * Deletes, by photo id, each position the map marks true; collectSelected fills selectedItems
     * from the same map's keys right before this runs.
     */
    private void deleteSelected(HashMap<Integer, Boolean> selectedMap, HashMap<Integer, Photo> selectedItems) {
        for (Map.Entry<Integer, Boolean> entry : selectedMap.entrySet()) {
			if (entry.getValue() == true) {
				long id = selectedItems.get(entry.getKey()).getPhotoId();
				galleryRepo.deleteById(this, id);
			}
		}

    }

	/**
	 * Refills the existing list in place, because the adapter was built with it, and shows the
	 * empty message only when the query returned nothing.
	 */
	private void loadHistory() {
		historyItems.clear();
		galleryRepo.queryAll(getApplicationContext(), historyItems);
		emptyView.setVisibility(historyItems.isEmpty()?View.VISIBLE:View.GONE);
		historyAdapter.setData(historyItems);
		historyAdapter.notifyDataSetChanged();
	}

	private void setupList() {
		historyItems = new ArrayList<>();
		historyAdapter = new HistoryAdapter(this, historyItems);
		// Cell size is a quarter of the screen width less twice the padding; on a 1080 px screen
		// that is 270 px minus 2dp on each side.
		int size = ScreenUtils.getScreenWidth(this) / 4 - ScreenUtils.dpToPx(this,padding) * 2;
		historyAdapter.setColumnWidth(size);
		GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// headers span the whole row, other items one cell
				return historyAdapter.getItemType(position) == 1 ? 4 : 1;
			}
		});

		historyList.setLayoutManager(layoutManager);
		historyList.setAdapter(historyAdapter);
		// Below Jelly Bean the check is skipped and data loads at once; otherwise loading waits
		// for onRequestPermissionsResult with request code 101.
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			permissionGranted = PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			if (!permissionGranted) {
				// 请求授权
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						101);
			}
		}
		if (permissionGranted) {
			loadHistory();
		}
		historyAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Taps open a preview only outside selection mode.
				if (!selectionMode) {
					// if first item is header, then minus one to get the original one
					if (historyItems.get(0).isHeader()) {
						position -= 1;
                        historyItems.remove(0);
                        historyAdapter.notifyItemRemoved(0);
					}
					Photo itemData = historyItems.get(position);
					String path = itemData.getData();
					// 查看照片
					Intent intent = new Intent(HistoryActivity.this, PicPreviewActivity.class);
					// The preview gets the tapped index, its path and the whole list; the list can
					// be cast to Serializable because it is the ArrayList created in setupList.
					intent.putExtra("flag_position", position);
					intent.putExtra("intent_img_path", path);
					intent.putExtra("image_list", (Serializable) historyItems);
					startActivity(intent);
				}
			}
		});
		historyAdapter.setOnItemLongClickListener(new HistoryAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(int position) {
				// A long press only switches the toolbar into selection mode and returns false.
				deleteButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				selectionMode = true;
				backButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				return  false;
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both selection stores are cleared before the back handling runs.
				selectedItems.clear();
				historyAdapter.clearSelection();
				onBackPressed();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedItems.clear();
				historyAdapter.clearSelection();
				selectionMode = false;
				deleteButton.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				historyAdapter.setSelectionMode(0);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Counts only positions marked true, since the map can also hold false entries.
				int selectedItemCount = 0;
				for (Map.Entry<Integer, Boolean> entry : historyAdapter.getCheckedItems().entrySet()) {
					if (entry.getValue()) {
						selectedItemCount++;
					}
				}
				if (selectedItemCount==0) {
					// 选择为空时警告
					showWarning();
				} else {
					showDeleteDialog();

				}

			}
		});

	}

	/**
	 * On OK the order matters: positions are mapped to Photos before deleting, selections are
	 * cleared afterwards, and setupList builds a new list and adapter, then reloads or asks for
	 * the permission again.
	 */
	private void showDeleteDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(getString(R.string.delete));
		dialog.setMessage(getString(R.string.dialog_text_delete));
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				collectSelected();
				deleteSelected(historyAdapter.getCheckedItems(), selectedItems);
				selectedItems.clear();
				historyAdapter.clearSelection();
				selectionMode = false;
				historyAdapter.setSelectionMode(0);
                setupList();
				cancelButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

			}
		});
		dialog.show();
	}


	public void showWarning() {
		Toast.makeText(this, getString(R.string.warning_photo), Toast.LENGTH_SHORT).show();
	}







	/**
	 * Copies the Photo for every position in the adapter's map, including positions whose flag is
	 * false; deleteSelected skips those.
	 */
	public void collectSelected() {
		for (int index : historyAdapter.getCheckedItems().keySet()) {
			selectedItems.put(index, historyItems.get(index));
		}
	}


	/**
	 * Starts SplashActivity with the MVT_ACTION_RESUME_SPLASH_SHOW action.
	 */
	public void openSplash() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
		startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		// In selection mode a back press only leaves it, resetting the buttons and both selection
		// stores; otherwise the screen closes normally.
		if (selectionMode) {
			selectionMode = false;
			deleteButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			historyAdapter.setSelectionMode(0);
			selectedItems.clear();
			historyAdapter.clearSelection();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		// Cancels the adapter's pending image loads before the activity is torn down.
		if (historyAdapter != null) {
			if (historyAdapter.getImageLoader() != null) {
				historyAdapter.getImageLoader().cancelAll();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 101, the storage request from setupList, is handled. A denial where
		// shouldShowRequestPermissionRationale is false shows a dialog that opens this app's
		// details page in Settings.
		switch (requestCode) {
			case 101:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//用户允许该权限，一般都是用户首次使用应用时弹出
						// 加载历史图片
						loadHistory();
					} else {//用户拒绝该权限
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {//用户选择不再提示，再次使用才上去提醒用户
							new AlertDialog.Builder(this).setTitle(R.string.permission_read_storage)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 打开应用详情设置页
											Intent intent = new Intent();
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											intent.setData(Uri.fromParts("package", getPackageName(), null));
											startActivity(intent);
										}
									}).show();
						}
					}
				}
				break;
		}
	}

	@Override
	protected void onRestart() {
		// Runs whenever the stopped activity becomes visible again, for example after the preview
		// screen closes.
		super.onRestart();
		// 重新加载历史图片
		loadHistory();
	}
}
