/*
 * Lets the user pick a typeface from the system default plus every font file under the assets
 * fonts folder, and returns the chosen index to the caller under "ChoosedTypeface". The incoming
 * "currentposition" extra preselects a row and scrolls to it. Selecting a row already sets an OK
 * result, so leaving by Back returns it; Cancel replaces it with a cancelled result.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.adapters.FontListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChooseTextFontActivity extends BaseActivity{

    private RecyclerView fontList;
    private FontListAdapter fontAdapter;
    private Button okButton;
    private Button cancelButton;
    /**
     * Index 0 is always Typeface.DEFAULT, and index i+1 is the i-th name from the assets listing.
     * The returned position maps into this order.
     */
    private List<Typeface> fonts;
    private int selectedPosition;

    /**
     * 加载Asset中的字体
     */
    private void loadFonts() {
        // The default entry goes first so that index 0 is valid even if the asset listing fails.
        fonts.add(Typeface.DEFAULT);
        try {
            String[] list = getApplicationContext().getAssets().list("fonts");
            for (String name : list) {
                Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/" + name);
                fonts.add(typeface);
                fontAdapter.notifyDataSetChanged();
            }
        } catch (IOException e) {
            Log.e("lqh", "读取字体失败");
        }
    }
    @Override
    protected void onRelaunch() {
        super.onRelaunch();
        returnToSplash();
    }

    public void returnToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textfontlist);
        // The list is created before the adapter, which is handed the same list and so sees the
        // fonts added by loadFonts.
        fonts = new ArrayList<>();
        fontList = findViewById(R.id.font_list1);
        okButton = findViewById(R.id.b_ok);
        cancelButton = findViewById(R.id.b_cancel);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        fontList.setLayoutManager(layoutManager);
        fontAdapter = new FontListAdapter(getApplicationContext(), fonts);
        Intent intent = getIntent();
        // With no extra, the default font at index 0 is preselected.
        selectedPosition = intent.getIntExtra("currentposition",0);
        // loadFonts needs fontAdapter to be built already, since it notifies the adapter for each
        // added font.
        loadFonts();
        fontAdapter.setSelectedPosition(selectedPosition);
        fontList.scrollToPosition(selectedPosition);
        fontList.setAdapter(fontAdapter);

        fontAdapter.setFontSelectListener(new FontListAdapter.FontSelectListener() {
            @Override
            public void onFontSelected(int position) {
                selectedPosition = position;
                fontAdapter.setSelectedPosition(position);
                Intent intent = new Intent();
                intent.putExtra("ChoosedTypeface", position);
                // The result is set at selection time, not only when OK is pressed.
                setResult(RESULT_OK, intent);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("ChoosedTypeface", selectedPosition);
                setResult(RESULT_OK, intent);
                Log.d("lqh", "确定" + selectedPosition);
                onBackPressed();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // This overrides any OK result set by an earlier selection.
                setResult(RESULT_CANCELED, intent);
                Log.d("lqh", "取消");
                onBackPressed();
            }
        });
    }

}
