/*
 * Previews a video and lets the user pick a start and end second with a range slider and a frame
 * rate with a seek bar, then hands those choices to GifEditActivity. Video metadata is read once
 * at start to set the slider range and the default selection. The slider, play button and save
 * button all work on startSecond and endSecond in whole seconds. playState holds 77 after
 * playVideo and 88 after pauseVideo, and the play button branches on it.
 */
package com.lordavia.gifemoji.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lordavia.gifemoji.R;
import com.lordavia.gifemoji.ui.views.RangeSeekBar;
import com.lordavia.gifemoji.utils.TimeUtils;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class CutFrameActivity extends BaseActivity implements View.OnClickListener {
    private VideoView videoView;
    private ImageButton playButton;
    private TextView durationLabel;
    private TextView fpsLabel;
    private TextView saveButton;
    private ImageView backButton;
    private SeekBar fpsSeekBar;
    private RangeSeekBar<Integer> rangeSeekBar;
    /**
     * The selected range in seconds; seekTo calls multiply by 1000 to get milliseconds.
     */
    private int startSecond, endSecond;
    private int playState;
    private String videoWidth, videoHeight, rotation; // 视频的宽高，旋转角度
    /**
     * Starts at 3 to match the seek bar progress of 2 set in initViews.
     */
    public int fps = 3;
    private String videoPath;
    private boolean playOnResume = true;

    private void initViews() {
        fpsSeekBar = findViewById(R.id.fps_seekbar);
        backButton = findViewById(R.id.back_inCut);
        videoView = findViewById(R.id.videoView);
        playButton = findViewById(R.id.btn_play);
        durationLabel = findViewById(R.id.frame_duration);
        rangeSeekBar = findViewById(R.id.rangeSeekbar1);
        fpsLabel = findViewById(R.id.frame_fps);
        saveButton = findViewById(R.id.save);
        // Set to the playing value here because onCreate starts the video right after setup.
        playState = 77;

        // 获取视频的路径
        videoPath = getIntent().getStringExtra("intent_img_path");
        fpsLabel.setText(getString(R.string.FPS) + " " + fps);
        videoView.setVideoPath(videoPath);
        // Progress 0 to 9 maps to 1 to 10 frames per second, since the chosen rate is progress
        // plus one.
        fpsSeekBar.setMax(9);
        fpsSeekBar.setProgress(2);
        // Must run after the views are found, because it fills the duration label and the range
        // slider.
        readVideoMetadata();
    }

    private void initListeners() {
        playButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        /*RangeSeekbar的拖动监听,当拖动了两个滑块后，需要调整videoView的播放区域*/
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, Integer minValue, Integer maxValue) {

                // The listener can fire with unchanged values; returning early avoids a needless
                // seek and pause.
                if (startSecond == minValue && endSecond == maxValue) {
                    return;
                }
                // Only the thumb that moved triggers a seek, so the preview shows the frame at
                // that edge. If both moved, the end position wins because it seeks last.
                if (startSecond != minValue) {
                    videoView.seekTo(minValue * 1000);
                    startSecond = minValue;
                }
                if (endSecond != maxValue) {
                    videoView.seekTo(maxValue * 1000);
                    endSecond = maxValue;
                }
                pauseVideo();
            }
        });
        /*格式化rangeSeekbar中显示的文本为时间*/
        rangeSeekBar.setTextFormatterAdapter(new RangeSeekBar.TextFormatterAdapter() {
            @Override
            public String format(String text) {
                // Slider labels arrive as text holding a number of seconds.
                return TimeUtils.formatDuration(Long.parseLong(text));
            }
        });

        fpsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, progress 4 gives 5 fps.
                fps = seekBar.getProgress() + 1;
                fpsLabel.setText(getString(R.string.FPS) + " " + fps);
                fpsLabel.invalidate();
            }
        });
    }

    private void cutGif() {

        // The span of end minus start must be 1 to 10 seconds inclusive. For example, 3 to 13
        // passes, while 3 to 14 or 5 to 5 is rejected with a message.
        if (endSecond - startSecond > 10) {
            Toast.makeText(this, getString(R.string.more_than_10s), Toast.LENGTH_SHORT).show();
        } else if (endSecond - startSecond < 1) {
            Toast.makeText(this, getString(R.string.less_than_1s), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, GifEditActivity.class);

            intent.putExtra("intent_gif_operation", 2);
            intent.putExtra("intent_img_path", videoPath);
            intent.putExtra("start", startSecond);
            intent.putExtra("end", endSecond);
            intent.putExtra("FPS", fps);
            // Rotation is passed on as the raw metadata string.
            intent.putExtra("rotation", rotation);
            pauseVideo();
            startActivity(intent);
            // The cut screen closes so that going back from the editor does not return here.
            finish();
        }
    }

    private void readVideoMetadata() {
        FFmpegMediaMetadataRetriever metadataRetriever = new FFmpegMediaMetadataRetriever();
        metadataRetriever.setDataSource(videoPath);
        videoWidth = metadataRetriever.extractMetadata("video_width");
        videoHeight = metadataRetriever.extractMetadata("video_height");
        rotation = metadataRetriever.extractMetadata("rotate");
        Log.v("lqh", "旋转了" + rotation);
        // Divided down to whole seconds with truncation, so 12500 becomes 12.
        int duration = Integer.parseInt(metadataRetriever.extractMetadata("duration")) / 1000;

        durationLabel.setText(getString(R.string.video_duration) + "(" + TimeUtils.formatDuration(duration) + ")");
        rangeSeekBar.setLeftLabel("00:00");
        rangeSeekBar.setRightLabel(TimeUtils.formatDuration(duration));
        rangeSeekBar.setRangeValues(0, duration);

        // The default selection covers at most the first 10 seconds, so a 25-second video starts
        // as 0 to 10 and a 7-second one as 0 to 7.
        rangeSeekBar.setSelectedMaxValue(duration > 10 ? 10 : duration);
        rangeSeekBar.setSelectedMinValue(0);
        startSecond = 0;
        // The fields mirror the slider's initial selection, so the range listener sees later moves
        // as differences from them.
        endSecond = duration > 10 ? 10 : duration;
        metadataRetriever.release();
    }

  @Override
  protected void onRelaunch() {
    super.onRelaunch();
    returnToSplash();
  }
  public void pauseVideo() {
        videoView.pause();
        playState = 88;
        playButton.setImageResource(R.drawable.ic_playtrack_play);
        playButton.invalidate();
    }

    public void playVideo() {
        videoView.start();
        playState = 77;
        playButton.setImageResource(R.drawable.ic_playtrack_pause);
        playButton.invalidate();
    }

    public void returnToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("MVT_ACTION_RESUME_SPLASH_SHOW");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        videoView.pause();
        playState = 88;
        // The video is paused and MainActivity started; this override does not call the base back
        // handling.
        playOnResume = false;
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
                if (playState == 88) {
                    // Resuming restarts from the selected start rather than from where playback
                    // paused.
                    videoView.seekTo(startSecond * 1000);
                    playVideo();
                } else {
                    pauseVideo();
                }
                break;
            case R.id.save:
                cutGif();
                break;
            case R.id.back_inCut:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_frame);
        // Views must be found before listeners are attached to them.
        initViews();
        initListeners();
        videoView.start();
    }
}
