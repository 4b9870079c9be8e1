/*
 * Shows video and audio lists as two tabs in one content area, lets the user switch the video list
 * between chart and list layouts, and offers a tips bar that reopens the tracked media. The
 * starting tab and pattern come from intent extras. They live in isVideo, videoPattern and the
 * pattern button's tag, and go back as the activity result on exit. A shared LocalFileServer from
 * TrackerManager, under AVActivity.SERVER_KEY, supplies the first media path, type and name for
 * the tips bar. The bar is shown on creation and after AVActivity returns, and hidden by bus
 * events.
 */
package com.renvivex.swstclient.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.client.R;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.framework.listener.EventListener;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.AvController;
import com.renvivex.swstclient.fragment.AudioListFragment;
import com.renvivex.swstclient.fragment.VideoListFragment;
import com.renvivex.swstclient.http.LocalFileServer;
import com.renvivex.swstclient.http.TrackerManager;
import com.renvivex.swstclient.model.AudioItem;
import com.renvivex.swstclient.model.VideoItem;
import com.renvivex.swstclient.transport.ActivityUtil;
import com.renvivex.swstclient.transport.Analytics;
import com.renvivex.swstclient.transport.FragmentUtil;

public class AVListActivity extends BaseFunctionActivity implements View.OnClickListener {
	/**
	 * Read in onCreate to pick the first tab, defaulting to video, and written back on exit with
	 * the tab last shown.
	 */
	public static final String EXTRA_IS_VIDEO = "key_is_video";
	/**
	 * These values are compared with the tracker's first type. They are also passed to
	 * AVActivity.start and checked as request codes in onActivityResult.
	 */
	public static final int TYPE_VIDEO = 0x01;
	public static final int TYPE_AUDIO = 0x02;

	public static final String EXTRA_VIDEO_PATTERN = "key_video_pattern";
	/**
	 * The exit result derives the pattern as abs(tag - 1), which only works while these two values
	 * are 0 and 1.
	 */
	public static final int PATTERN_CHART = 0x00;
	public static final int PATTERN_LIST = 0x01;

	private ImageView backImageView;
	private ImageView patternImageView;
	private TextView videoTitleView;
	private TextView audioTitleView;
	private TextView tipsLayout;

	private VideoListFragment videoFragment;
	private AudioListFragment audioFragment;

	private FragmentManager fragmentManager;

	/**
	 * Tracks the tab on screen so that exit reports it.
	 */
	private boolean isVideo;

	/**
	 * The pattern last given to the video fragment, used when the fragment is first created.
	 */
	private int videoPattern;

	/**
	 * Shared tracker; a non-null first path means there is media to announce in the tips bar.
	 */
	private LocalFileServer mediaSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_av_list);

		mediaSession = TrackerManager.getInstance().getOrCreateTracker(
				AVActivity.SERVER_KEY);

		isVideo = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, true);
		videoPattern = getIntent().getIntExtra(EXTRA_VIDEO_PATTERN,
				PATTERN_LIST);

		initViews();

		// Must be set before restoreTab, because showing either tab adds fragments through it.
		fragmentManager = getFragmentManager();

		restoreTab();

		// onDestroy unregisters these same five actions, so keep both lists in step.
		registerListener(eventListener, AvController.ACTION_GET_VIDEOINFO,
				AvController.ACTION_GET_AUDIOINFO,
				AvController.ACTION_RECEIVE,
				AvController.ACTION_AV_FINISH_EXIT,
				AvController.SERVER_EXIT);
	}

	private void restoreTab() {
		if (isVideo) {
			showVideoTab();
		} else {
			showAudioTab();
		}
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.back_imageView);
		patternImageView = (ImageView) findViewById(R.id.pattern_ImageView);
		videoTitleView = (TextView) findViewById(R.id.title_video_textView);
		audioTitleView = (TextView) findViewById(R.id.title__audio_textView);
		tipsLayout = (TextView) findViewById(R.id.av_tips_layout);

		// The tag always holds the pattern a tap will switch to, which is the opposite of the one
		// shown. It starts from the caller's pattern, which exit returns even if the video tab is
		// never shown.
		patternImageView.setTag(videoPattern == PATTERN_CHART ? PATTERN_LIST : PATTERN_CHART);

		backImageView.setOnClickListener(this);
		videoTitleView.setOnClickListener(this);
		audioTitleView.setOnClickListener(this);
		patternImageView.setOnClickListener(this);
		tipsLayout.setOnClickListener(this);

		// With a tracked path, the tips text and icon follow its first type; with no path, the bar
		// is hidden.
		if (mediaSession.getFirstPath() != null) {
			if (TYPE_VIDEO == mediaSession.getFirstType()) {
				showTips(R.string.media_video_playing, R.drawable.icon_video_tips);
			} else if (TYPE_AUDIO == mediaSession.getFirstType()) {
				showTips(R.string.media_audio_playing, R.drawable.icon_audio_tips);
			}
		} else {
			tipsLayout.setVisibility(View.GONE);
		}
	}

	private void showListPattern() {
		patternImageView.setImageResource(R.drawable.bg_video_list);
		patternImageView.setTag(PATTERN_CHART);
	}

	/**
	 * Reached only from the pattern button, which is clickable only after showVideoTab has created
	 * videoFragment, so the fragment is non-null here.
	 */
	private void switchToListPattern() {
		showListPattern();
		videoFragment.setPattern(PATTERN_LIST);
		videoPattern = PATTERN_LIST;
	}

	private void showChartPattern() {
		patternImageView.setImageResource(R.drawable.icon_video_chart);
		patternImageView.setTag(PATTERN_LIST);
	}

	private void switchToChartPattern() {
		showChartPattern();
		videoFragment.setPattern(PATTERN_CHART);
		videoPattern = PATTERN_CHART;
	}

	private void showVideoTab() {
		videoTitleView.setBackgroundResource(R.drawable.bg_video_press);
		videoTitleView.setTextColor(getResources().getColor(
				R.color.av_list_top_bar_selected_color));

		audioTitleView.setBackgroundResource(R.drawable.bg_audio_normal);
		audioTitleView.setTextColor(getResources().getColor(R.color.white));

		patternImageView.setVisibility(View.VISIBLE);
		patternImageView.setClickable(true);

		// Each fragment is created once and then hidden and shown, so switching tabs keeps its
		// instance. The pattern passed here applies only at first creation.
		if (videoFragment == null) {
			videoFragment = VideoListFragment.newInstance(videoPattern);
		}

		if (audioFragment != null) {
			FragmentUtil.hideFragment(fragmentManager, audioFragment);
		}

		FragmentUtil.showFragment(R.id.activity_content, fragmentManager,
				videoFragment);

		isVideo = true;

		// Syncs the button with the pattern; for example, videoPattern LIST shows the list icon
		// and sets the tag to CHART.
		if (PATTERN_LIST == videoPattern) {
			showListPattern();
		} else if (videoPattern == PATTERN_CHART) {
			showChartPattern();
		}
	}

	private void showAudioTab() {
		videoTitleView.setBackgroundResource(R.drawable.bg_video_normal);
		videoTitleView.setTextColor(getResources().getColor(R.color.white));

		audioTitleView.setBackgroundResource(R.drawable.bg_audio_press);
		audioTitleView.setTextColor(getResources().getColor(
				R.color.av_list_top_bar_selected_color));

		// Hiding and disabling the pattern button on the audio tab keeps togglePattern, and its
		// use of videoFragment, from running here.
		patternImageView.setVisibility(View.GONE);
		patternImageView.setClickable(false);

		if (audioFragment == null) {
			audioFragment = AudioListFragment.newInstance();
		}

		if (videoFragment != null) {
			FragmentUtil.hideFragment(fragmentManager, videoFragment);
		}

		FragmentUtil.showFragment(R.id.activity_content, fragmentManager,
				audioFragment);

		isVideo = false;
	}

	private void showTips(int resId, int drawableId) {
		// Re-fetches the tracker before reading the first name appended to the message.
		mediaSession = TrackerManager.getInstance().getOrCreateTracker(
				AVActivity.SERVER_KEY);

		tipsLayout.setVisibility(View.VISIBLE);
		tipsLayout.setText(getString(resId) + mediaSession.getFirstName());
		Drawable drawable = getResources().getDrawable(drawableId);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size first; otherwise the icon would have no size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tipsLayout.setCompoundDrawables(drawable, null, null, null);
	}

	private void hideTips() {
		tipsLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are the TYPE_ constants. Result codes other than success and cancel leave
		// the tips bar as it is.
		if (resultCode == AVActivity.RESULT_SUCCESS) {
			if (requestCode == TYPE_VIDEO) {
				showTips(R.string.media_video_playing, R.drawable.icon_video_tips);
			} else if (requestCode == TYPE_AUDIO) {
				showTips(R.string.media_audio_playing, R.drawable.icon_audio_tips);
			}
		} else if (resultCode == RESULT_CANCELED) {
			hideTips();
		}
	}

	/**
	 * Builds a runnable that hides the tips bar when run, for callers that want to schedule
	 * hiding.
	 */
	protected Runnable createHideTipsTask() {
		return new Runnable() {

			@Override
			public void run() {
				hideTips();
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageView:
			exitWithResult();
			break;

		case R.id.title_video_textView:
			showVideoTab();
			break;

		case R.id.title__audio_textView:
			showAudioTab();
			break;

		case R.id.pattern_ImageView:
			togglePattern();
			break;

		case R.id.av_tips_layout:
			openCurrentMedia();
			break;
		default:
			break;
		}
	}

	private void togglePattern() {
		// A CHART tag means the list is on screen, so a tap switches to chart, and the reverse.
		if ((int) patternImageView.getTag() == PATTERN_CHART) {
			switchToChartPattern();
		} else {
			switchToListPattern();
		}
	}

	private void openCurrentMedia() {
		// Posts a request for the tracked item's info; the listener below opens AVActivity when
		// the matching event arrives carrying an item.
		if (TYPE_VIDEO == mediaSession.getFirstType()) {
			postEvent(new EventMessage(AvController.ACTION_GET_VIDEOINFO));
		} else if (TYPE_AUDIO == mediaSession.getFirstType()) {
			postEvent(new EventMessage(AvController.ACTION_GET_AUDIOINFO));
		}
	}

	@Override
	protected void onBackPressedAction() {
		exitWithResult();
	}

	private void exitWithResult() {
		Analytics.trackEvent("client_media_back");
		Intent intent = new Intent();
		intent.putExtra(EXTRA_IS_VIDEO, isVideo);
		// the button's tag holds the opposite of the current pattern
		intent.putExtra(EXTRA_VIDEO_PATTERN,
				Math.abs((int) patternImageView.getTag() - 1));
		// Example: with the chart shown the tag is LIST (1), so abs(1 - 1) = 0 = PATTERN_CHART
		// goes back in the result.
		setResult(RESULT_OK, intent);
		finish();

		// After finishing this activity, also calls ActivityUtil.finishAllActivities.
		ActivityUtil.finishAllActivities();
	}

	@Override
	protected void onDestroy() {
		unregisterListener(AvController.ACTION_GET_VIDEOINFO,
				AvController.ACTION_GET_AUDIOINFO,
				AvController.ACTION_RECEIVE,
				AvController.ACTION_AV_FINISH_EXIT,
				AvController.SERVER_EXIT);
		mediaSession = null;
		super.onDestroy();
	}

	private EventListener eventListener = new EventListener() {

		@Override
		public void onEvent(EventMessage event, Object... args) {
			if (event.equals(AvController.ACTION_GET_VIDEOINFO)) {
				// A null first argument is ignored; otherwise it is cast to VideoItem and opened
				// in AVActivity with TYPE_VIDEO.
				if (args[0] != null) {
					VideoItem videoItem = (VideoItem) args[0];
					AVActivity.start(AVListActivity.this, videoItem,
							TYPE_VIDEO);
				}
			} else if (event.equals(AvController.ACTION_GET_AUDIOINFO)) {
				if (args[0] != null) {
					AudioItem audioItem = (AudioItem) args[0];
					AVActivity.start(AVListActivity.this, audioItem,
							TYPE_AUDIO);
				}
			} else if (event.equals(AvController.ACTION_RECEIVE)) {
				Message msg = (Message) args[0];
				// Only messages with this command id hide the tips; all other received messages
				// are ignored.
				if (113 == msg.getCommandId()) {
					hideTips();
				}
			} else if (event.equals(AvController.ACTION_AV_FINISH_EXIT)) {
				// A finish-exit or server-exit event also hides the tips bar.
				hideTips();
			} else if (event.equals(AvController.SERVER_EXIT)) {
				hideTips();
			}
		}
	};

	@Override
	protected boolean usesTopBar() {
		return true;
	}

	@Override
	protected View getTopBarView() {
		return findViewById(R.id.top_bar);
	}

}
