package com.EvmeVan.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a video by url in a web view.
 * <br /> 
 * Features:
 * <br /> 1. Simple to load, just set url.
 * <br /> 2. Show a progress bar during loading.
 * <br /> 3. Follows resume/pause of the activity.
 * <br /> 4. You can programmatically start playing a video which is loading (or not loaded yet).
 */
public class LtgVideoView extends FrameLayout {

	/**
	 * Stays at alpha 0 until the page has loaded. After that, onPageFinished or play() fades it
	 * in.
	 */
	private WebView videoWebView;
	/**
	 * Set once, when the first page finishes loading. play() only simulates its tap after this.
	 */
	private boolean videoReady = false;
	/**
	 * Records a play() call made before loading finished. onPageFinished acts on it once and then
	 * clears it.
	 */
	private boolean needToPlay = false;

	public LtgVideoView(Context context) {
		super(context);
		initView(context);
	}

	public LtgVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LtgVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void initView(Context context) {
		setBackgroundColor(Color.BLACK);

		videoWebView = new WebView(context);
		videoWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoWebView.setBackgroundColor(0);
		// Kept transparent while loading so the black background and the centered progress bar
		// show instead of a half-loaded page.
		videoWebView.setAlpha(0f);
		addView(videoWebView);

		final ProgressBar progressBar = new ProgressBar(context);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		progressBar.setLayoutParams(params);

		addView(progressBar);

		videoWebView.getSettings().setJavaScriptEnabled(true);
		videoWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for the first finished page only. The client is removed below, so later
				// navigation inside the page does not replay the video or change alpha.
				videoReady = true;
				if (needToPlay) {
					needToPlay = false;
					// play() fades the view in itself after its simulated tap, so alpha is left at
					// 0 on this path.
					play();
				} else {
					videoWebView.setAlpha(1f);
				}
				videoWebView.setWebViewClient(null);
				progressBar.setVisibility(View.GONE);
			}
		});

		try {
			// A headless fragment ties the web view to the activity's resume, pause and destroy.
			// This only works when the context is an Activity. Otherwise the video still loads but
			// is not tied to the lifecycle.
			VideoFragment fragment = new VideoFragment(videoWebView);
			FragmentManager fm = ((Activity)context).getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(fragment, "video");
			ft.commit();

		} catch (ClassCastException e) {
			Log.e("Ready4", "Context must be an activity");
		}
	}

	/**
	 * Keeps a 16:9 aspect ratio when the height is wrap_content.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			ViewGroup.LayoutParams params = getLayoutParams();
			if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				// Example: a width of 1600 px gives 1600 * 9 / 16 = 900 px, rounded down. After
				// this the height is no longer WRAP_CONTENT, so later width changes keep the same
				// height.
				params.height = w * 9 / 16;
				setLayoutParams(params);
			}
		}
	}

	/** The url can be both youtube url or some other url to the server where the video is */
	public void setUrl(String url) {
		if (url.contains("www.youtube.com")) {
			String videoId = getYoutubeVideoId(url);
			url = "https://www.youtube.com/embed/" + videoId;
		}
        videoWebView.loadUrl(url);
	}

	/**
	 * Starts the video by simulating a tap in the middle of the web view, then fades it in after 2 seconds.
	 * If the page isn't loaded yet, plays once it finishes loading.
	 */
    public void play() {
		if (videoReady) {
			long touchDuration = 100;
			long time = SystemClock.uptimeMillis();

			// Left and top are 0 while the web view fills this layout, so this is the web view's
			// own center.
			final float x = videoWebView.getLeft() + videoWebView.getWidth() / 2;
			final float y = videoWebView.getTop() + videoWebView.getHeight() / 2;

			// A DOWN and an UP 100 ms apart form one tap. The UP's times start after the DOWN's
			// end.
			final MotionEvent motionEvent = MotionEvent.obtain(time, time + touchDuration,
					MotionEvent.ACTION_DOWN, x, y, 0);
			final MotionEvent motionEvent2 = MotionEvent.obtain(time + touchDuration + 1, time + touchDuration * 2,
					MotionEvent.ACTION_UP, x, y, 0);

			videoWebView.post(new Runnable() {
				@Override
				public void run() {
					videoWebView.dispatchTouchEvent(motionEvent);
				}
			});

			// The UP is dispatched touchDuration after the DOWN, so the page sees a press of that
			// length.
			videoWebView.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoWebView.dispatchTouchEvent(motionEvent2);
					// wait 2 seconds before making the video visible
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							videoWebView.setAlpha(1f);
						}
					}, 2000);
				}
			}, touchDuration);
		} else {
			needToPlay = true;
		}
    }

    public void resume() {
        if (videoWebView != null) {
            videoWebView.onResume();
        }
    }

    public void pause() {
        if (videoWebView != null) {
            videoWebView.onPause();
        }
    }

    /** Reload video to the beginning. */
	public void stop() {
		if (videoWebView != null) {
			videoWebView.reload();
		}
	}

	public static class VideoFragment extends Fragment {

		private WebView videoWebView;

		/**
		 * The framework needs this constructor to recreate the fragment. A recreated instance has
		 * no web view, so its callbacks do nothing.
		 */
		public VideoFragment() {
			super();
		}

		public VideoFragment(WebView webView) {
			super();
			this.videoWebView = webView;
		}

		@Override
		public void onResume() {
			super.onResume();
			if (videoWebView != null) {
				videoWebView.onResume();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (videoWebView != null) {
				videoWebView.onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (videoWebView != null) {
				// The page is cleared and loading stopped before destroy(), so nothing from the
				// video page keeps running.
				videoWebView.loadUrl("about:blank");
				videoWebView.stopLoading();
				videoWebView.destroy();
			}
		}
	}

	private String getYoutubeVideoId(String youtubeUrl) {
		String video_id= null;
		String expression = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
		CharSequence input = youtubeUrl;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(input);
		if (matcher.matches()){
			String groupIndex1 = matcher.group(1);
			video_id = groupIndex1;
		}
		return video_id;
	}
}
