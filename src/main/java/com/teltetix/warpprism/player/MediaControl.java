/*
 * Drives an activity's on-screen player controls. The constructor binds the buttons, seek bar,
 * title, cover and more-menu views, and forwards user clicks to a PlaybackController. It reports
 * loading, progress, pause and stop to a ControlListener. Playback starts in startPlayback, which
 * registers this object with the MediaPlayHandler; the player's onDurationReady then enables the
 * controls and starts a 333 ms timer whose ticks reach ProgressHandler to refresh the seek bar and
 * time labels. Playlist callbacks pass a resolved item's source to startPlayback only while that
 * item is still current. Sharing asks the JS bridge to shorten a link and falls back to the long
 * link on any failure.
 */
package com.teltetix.warpprism.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.analytics.AnalyticsTracker;
import com.teltetix.warpprism.bridge.JsBridgeDispatcher;
import com.teltetix.warpprism.bridge.JsBridgeManager;
import com.teltetix.warpprism.util.DurationFormatter;
import com.teltetix.warpprism.util.ImageLoader;
import com.teltetix.warpprism.util.NoOpImageCallback;
import com.teltetix.warpprism.util.StringUtils;
import com.teltetix.warpprism.playlist.NoOpPlaylistListener;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistManager;
import com.teltetix.warpprism.player.callback.PlaybackController;
import com.teltetix.warpprism.player.callback.PlayerListener;
import com.teltetix.warpprism.player.media.LocalMediaPlayHandler;
import com.teltetix.warpprism.player.media.MediaPlayHandler;
import com.teltetix.warpprism.prefs.PlayerPreferences;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the seek bar listener and the player listener. The player listener is added in
 * startPlayback and removed in stop and setPlayer.
 */
public class MediaControl implements SeekBar.OnSeekBarChangeListener, PlayerListener {
	private final static String TAG = "EzMediaControl";
	
	/**
	 * Receives the user's playback intents. Click handlers check it for null, so without a
	 * controller most buttons do nothing.
	 */
	private PlaybackController playerActionListener;
	private ControlListener controlListener;
	/**
	 * Most methods call getPlayer() without a null check, so a player must be set before any
	 * playback call or state query.
	 */
	private MediaPlayHandler player;
	private PlaylistManager playlist = null;
	private Activity activity;
	
	// media player control
	private ToggleButton playToggle = null;
	private ImageButton nextButton = null;
	private ImageButton previousButton = null;
	private ImageButton stopButton = null;
	private ImageButton volumeUpButton = null;
	private ImageButton volumeDownButton = null;
	private ImageButton addToChannelButton = null;
	private TextView elapsedView = null;
	private TextView remainingView = null;
	
	/**
	 * Created by each onDurationReady and cancelled whenever an item stops or a new item begins
	 * loading.
	 */
	private Timer progressTimer = null;
	private Timer fadeTimer = null;
	private Timer statusTimer = null;
	/**
	 * Stays null until the first onDurationReady. While it is null, updateProgress does nothing
	 * and updateTimeViews shows "--:--". It is rebuilt from each new duration.
	 */
	private DurationFormatter timeFormatter;

	/**
	 * Built in the constructor with no Looper argument, so it runs on the constructing thread's
	 * looper. Timer ticks from the background timer thread are therefore handled there.
	 */
	private Handler progressHandler;
	/**
	 * Runs the fade-in and fade-out runnables for controlView.
	 */
	private final Handler viewFadeHandler;

	/**
	 * Holds the single pending fade-out, so cancelPendingFade can remove it before a newer one is
	 * posted.
	 */
	private Runnable fadeOutTask;
	/**
	 * Set by showControls. When true, each control click restarts the fade-out delay.
	 */
	private boolean autoHideEnabled;

	private SeekBar seekBar;
	/**
	 * True between touch start and touch stop on the seek bar. While it is true, timer ticks leave
	 * the thumb and labels alone, so they are not pulled away from the user's finger.
	 */
	private boolean seeking = false;
	
	// top view
	private ImageButton exitFullscreenButton = null;
	private TextView titleView = null; 
	private ImageButton switchDeviceButton = null;
	
	private ToggleButton qualityToggle = null;
	private ImageButton shareButton = null;
	private ToggleButton repeatToggle = null;
	private ToggleButton shuffleToggle = null;
	private ImageButton moreButton = null;
	
	private View controlView;

	/**
	 * Set true when an item starts loading and false at onDurationReady or stop. isBuffering
	 * combines it with the player's preparing state.
	 */
	private boolean buffering = false;
	private ProgressBar loadingBar;

	private LinearLayout moreMenu = null;
	private ImageView coverView = null; 
	/**
	 * Registered on the current playlist by setPlaylist, and moved when the playlist is replaced.
	 */
	private PlaylistManager.PlaylistListener playlistListener = new NoOpPlaylistListener(){
		@Override
		public void onMediaResolved(final PlaylistItem item) {
			// Items without a source are ignored. A resolution can arrive for an item that is no
			// longer current after next or previous, so the identity check drops stale results.
			if (item != null && item.getSrc() != null) {
				if (item == playlist.getCurrentItem()) {
					// The title is set on the UI thread because this callback may come from
					// another thread. startPlayback itself is called on the callback thread.
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							setTitle(item.getTitle());
						}
						
					});
					startPlayback(item.getSrc(), item.getTitle(), item.getImage(), item.getIndex());
				}
				else {
					Log.d(TAG, "Playable NOT EQUAL current. skip it");
				}
			}
		}

		@Override
		public void onPlaylistExpanded(PlaylistItem item) {
			// Reloads the current item's cover and refreshes the playlist on the UI thread. This
			// requires the playlist to have a current item.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadCover(playlist.getCurrentItem().getImage());
					playlist.refresh();
				}
				
			});
		}

		@Override
		public void onMediaError(PlaylistItem item, String errorType,
				String errorMessage) {
			// The error type string becomes the dialog's message argument.
			showErrorDialog(errorType);
		}
		
	};
	
	public void setSwitchDeviceSelected(boolean selected) {
		switchDeviceButton.setSelected(selected);
	}
	
	
	/**
	 * Builds the long share link by formatting the ezshare_url resource with three values in
	 * order: the slugified title ("Unknown" when slugify returns null), the URL-encoded page, and
	 * the URL-encoded thumbnail or "". It then tries to shorten that link.
	 */
	private void shareShortenedUrl(final String title, final String url, final String thumbnail){
		final String template = activity.getResources().getString(R.string.ezshare_url);
		final String encodedTitle = StringUtils.slugify(title) != null ? StringUtils.slugify(title) : "Unknown";
		final String encodedUrl = StringUtils.urlEncode(url);
		final String encodedThumbnail = thumbnail != null ? StringUtils.urlEncode(thumbnail) : "";
		final String longUrl = String.format(template, encodedTitle, encodedUrl, encodedThumbnail);

		// AndroidDeferredManager runs done and fail callbacks on the UI thread by default. That
		// lets shareText start the chooser activity from them.
		AndroidDeferredManager dm = new AndroidDeferredManager();
		dm.when(shortenUrl(longUrl)).done(new DoneCallback<String>() {
			public void onDone(String result) {
				handleShortUrl(result);
			}

			public void handleShortUrl(String shortUrl) {
			    // A null or empty short URL falls back to the long link, so sharing happens on
			    // every settled outcome. Analytics receive the encoded page URL, not the raw one.
			    if(shortUrl != null && shortUrl.length() > 0){
			    	Log.d(TAG, "get shortUrl!!: "+shortUrl);
		            shareText(shortUrl, title, encodedUrl);		
		        }else{
		        	Log.e(TAG, "Get null shorten url!");
		        	shareText(longUrl, title, encodedUrl);
		        }
			}
		}).fail(new FailCallback<Exception>() {
			public void onFail(Exception result) {
				handleFailure(result);
			}

			// Reached for every rejection from shortenUrl: no bridge, a bridge error, or an
			// unparseable reply. It shares the long link instead.
			public void handleFailure(Exception e) {
				e.printStackTrace();
				Log.e(TAG, "shortenUrl failed:" + e.getMessage());
				shareText(longUrl, title, encodedUrl);	
			}
		});
	}
	
	/**
	 * The first argument is the text actually shared. The chooser is titled with share_title, and
	 * the share is then tracked with title and url.
	 */
	public void shareText(String shortUrl, String title, String url){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
        shareIntent.setType("text/plain");

        // Marks the chosen app's activity to be cleared when this task is reset from the launcher.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_title)));
        AnalyticsTracker.getInstance().trackShare(title, url);
	}
	
	/**
	 * Returns a promise that resolves with the reply's "shortUrl" field. It is rejected when the
	 * bridge is null, the request cannot be built, or the reply has "error", lacks "shortUrl" or
	 * is not JSON. If the bridge never calls the handler, the promise stays pending and nothing is
	 * shared.
	 */
	private Promise shortenUrl(String longUrl){
	    final Deferred<String, Exception, Void> deferred = new DeferredObject<String, Exception, Void>();	    
	    if(JsBridgeManager.getInstance()!=null){
	        JSONObject msg = new JSONObject();
	        try {
                msg.put("url", longUrl);
                
                JsBridgeManager.getInstance().sendMessage("shortenUrl", longUrl, new JsBridgeDispatcher.MessageHandler() {
                    
                    @Override
                    public void handle(String data, JsBridgeDispatcher.Callback jsCallback) {
                        // For example, {"shortUrl":"x"} resolves with "x". {"error":"e"} rejects
                        // with a message ending in "e". A non-JSON reply makes the constructor
                        // throw, and the catch rejects.
                        try {
                            JSONObject resultObj = new JSONObject(data);
                            if(!resultObj.has("error")){
                                deferred.resolve(resultObj.getString("shortUrl"));
                            }else{
                                deferred.reject(new IllegalArgumentException("Failed to get shorten url with error: "+resultObj.getString("error")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            deferred.reject(new IllegalStateException(e));
                        }
                    }
                });
            } catch (JSONException e) {
                // Reached only if building msg throws. Rejecting sends the fail path to share the
                // long link.
                e.printStackTrace();
                Log.e(TAG, "Failed to create shortenUrl jsonObject with error: "+e.getMessage());
                deferred.reject(new IllegalStateException(e.getMessage()));                
            }
	    }else{
	        deferred.reject(new IllegalStateException("Bridge is not initialized"));
	    }
	    
	    return deferred.promise();
	}

	/**
	 * Must run on the UI thread after the activity's layout is inflated, because it looks up every
	 * view by id. setPlayer only stores the player; listening begins in startPlayback. Toggle
	 * states start from PlayerPreferences.
	 */
	MediaControl(Activity context, MediaPlayHandler player) {
		activity = context;
		setPlayer(player);
		
		controlView = context.findViewById(R.id.player_control);
		
		volumeUpButton = (ImageButton) context.findViewById(R.id.media_control_volume_increase);
		// Volume buttons stay invisible until showVolumeButtons.
		volumeUpButton.setVisibility(View.INVISIBLE);
		volumeDownButton = (ImageButton) context.findViewById(R.id.media_control_volume_decrease);
		volumeDownButton.setVisibility(View.INVISIBLE);
		addToChannelButton = (ImageButton) context.findViewById(R.id.media_control_add_to_channel);
		playToggle = (ToggleButton) context.findViewById(R.id.media_player_play_toggle);
		nextButton = (ImageButton) context.findViewById(R.id.media_player_play_next);
		previousButton = (ImageButton) context.findViewById(R.id.media_player_play_previous);
		stopButton = (ImageButton) context.findViewById(R.id.media_player_play_stop);
		seekBar = (SeekBar) context.findViewById(R.id.control_seek);
		loadingBar = (ProgressBar) context.findViewById(R.id.media_player_progressbar);
		loadingBar.setVisibility(View.INVISIBLE);
		
		elapsedView = (TextView) context.findViewById(R.id.time_elapsed_view);
		remainingView = (TextView)context.findViewById(R.id.time_remaining_view);
		
		// Both handlers keep only weak references, so queued work does not keep the view or this
		// object alive.
		viewFadeHandler = new ViewFadeHandler(controlView);
		progressHandler = new ProgressHandler(this);

		// top bar
		exitFullscreenButton = (ImageButton) context.findViewById(R.id.control_top_exit_fullscreen);
		titleView = (TextView) context.findViewById(R.id.control_top_media_title);
		switchDeviceButton = (ImageButton) context.findViewById(R.id.control_top_switch_device);
		switchDeviceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playerActionListener != null) {
					playerActionListener.onCastClicked();
				}
			}
		});
		
		qualityToggle = (ToggleButton) context.findViewById(R.id.media_player_quality);
		// Checked means high quality. The preference stores low quality, so the value is inverted
		// here.
		qualityToggle.setChecked(!PlayerPreferences.isLowQuality(context));
		qualityToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (playerActionListener != null) {					
					// A ToggleButton flips its checked state before onClick runs, so isChecked()
					// is already the new state. Analytics fire only when a controller is set.
					playerActionListener.onQualityChanged(qualityToggle.isChecked());
					
					if(!qualityToggle.isChecked()){
						AnalyticsTracker.getInstance().trackLq();//user switch to low quality
					}else{
						AnalyticsTracker.getInstance().trackHq();//user switch to high quality
					}
				}
			}
		});
		
		shareButton = (ImageButton) context.findViewById(R.id.media_player_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "share button clicked");
				// An item with no page URL is not shared, but the menu is still hidden.
				PlaylistItem item = playlist.getCurrentItem();
				if(item!=null && item.getPage()!=null){
					Log.d(TAG, "share url of "+item.getPage());
					shareShortenedUrl(item.getTitle(), item.getPage(), item.getImage());
				}
				// Shrinks and fades the menu, setting GONE only when the animation ends.
				// isMoreMenuHidden stays false until then.
				moreMenu.animate().alpha(0).scaleX(0).scaleY(0)
                .setDuration(activity.getResources().getInteger(R.integer.fade_time_quick))
                .withEndAction(new Runnable() {
                    public void run() {
                    	moreMenu.setVisibility(View.GONE);
                    }
                }).start();
			}
		});
		repeatToggle = (ToggleButton) context.findViewById(R.id.media_player_repeat);
		repeatToggle.setChecked(PlayerPreferences.isRepeat(context));
		repeatToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "repeat button clicked. isChecked: "+repeatToggle.isChecked());
				// Persists the new repeat state, then pushes both toggles to the playlist. This
				// needs a playlist to have been set.
				PlayerPreferences.setRepeat(activity, repeatToggle.isChecked());
				playlist.setPlaybackMode(shuffleToggle.isChecked(), repeatToggle.isChecked());
				if(repeatToggle.isChecked()){
					AnalyticsTracker.getInstance().trackRepeat();
				}else{
					AnalyticsTracker.getInstance().trackNoRepeat();
				}
				
			}
		});
		shuffleToggle = (ToggleButton) context.findViewById(R.id.media_player_shuffle);
		shuffleToggle.setChecked(PlayerPreferences.isShuffle(context));
		shuffleToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "shuffle button clicked. isChecked: "+shuffleToggle.isChecked());
				// Mirrors the repeat handler: persist, update playlist mode from both toggles,
				// track.
				PlayerPreferences.setShuffle(activity, shuffleToggle.isChecked());
				playlist.setPlaybackMode(shuffleToggle.isChecked(), repeatToggle.isChecked());
				if(shuffleToggle.isChecked()){
					AnalyticsTracker.getInstance().trackShuffle();
				}else{
					AnalyticsTracker.getInstance().trackSequential();
				}
			}
		});
		
		moreButton = (ImageButton) context.findViewById(R.id.control_top_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restarts the control fade-out delay whatever autoHideEnabled is. It then toggles
				// the menu: VISIBLE is set before growing in so the animation is seen, and GONE
				// only after shrinking out.
				scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
				if(View.GONE==moreMenu.getVisibility()){
					moreMenu.setVisibility(View.VISIBLE);
					moreMenu.animate().alpha(1).scaleX(1).scaleY(1)
                    .setDuration(activity.getResources().getInteger(R.integer.fade_time_quick))
                    .start();
				}else{
					moreMenu.animate().alpha(0).scaleX(0).scaleY(0)
                    .setDuration(activity.getResources().getInteger(R.integer.fade_time_quick))
                    .withEndAction(new Runnable() {
                        public void run() {
                        	moreMenu.setVisibility(View.GONE);
                        }
                    }).start();
				}
			}
		});
		
		moreMenu = (LinearLayout)context.findViewById(R.id.media_player_menu_more);
		// Uses the same toggle as the more button. Since the menu can only be clicked while
		// visible, a click normally hides it.
		moreMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "mMoreSettings clicked");
				if(View.GONE==moreMenu.getVisibility()){
					moreMenu.setVisibility(View.VISIBLE);
					moreMenu.animate().alpha(1).scaleX(1).scaleY(1)
                    .setDuration(activity.getResources().getInteger(R.integer.fade_time_quick))
                    .start();
				}else{
					moreMenu.animate().alpha(0).scaleX(0).scaleY(0)
                    .setDuration(activity.getResources().getInteger(R.integer.fade_time_quick))
                    .withEndAction(new Runnable() {
                        public void run() {
                        	moreMenu.setVisibility(View.GONE);
                        }
                    }).start();
				}
				
			}
		});

		coverView = (ImageView)context.findViewById(R.id.media_cover);
		bindControlListeners();
	}
	
	/**
	 * Reports false during the hide animation, because GONE is set only at its end.
	 */
	public boolean isMoreMenuHidden(){
		return View.GONE == moreMenu.getVisibility();
	}
	
	public void hideMoreMenu(){
		moreMenu.animate().alpha(0).scaleX(0).scaleY(0)
	    .setDuration(activity.getResources().getInteger(R.integer.fade_time_quick))
	    .withEndAction(new Runnable() {
	        public void run() {
	        	moreMenu.setVisibility(View.GONE);
	        }
	    }).start();
	}
	
	public void setExitFullscreenListener(View.OnClickListener l) {
		exitFullscreenButton.setOnClickListener(l);
	}

	public void showAddToChannel(){
		addToChannelButton.setVisibility(View.VISIBLE);
	}

	public void hideAddToChannel(){
		addToChannelButton.setVisibility(View.GONE);
	}

	/**
	 * Cancels any pending fade first, so an older timer cannot hide the freshly shown controls.
	 * The fade-in is posted rather than run directly. An automatic fade-out after
	 * control_fadeout_time is scheduled only when autoFade is true.
	 */
	public void showControls(int duration, boolean autoFade) {
		
		cancelPendingFade();
		viewFadeHandler.post(new FadeInRunnable(controlView, duration));
		autoHideEnabled = autoFade;
		if(autoHideEnabled)
			scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
	}

	/**
	 * Fades to transparent over duration and sets GONE only at the end, so isControlsHidden stays
	 * false meanwhile. Unlike scheduleFadeOut, it leaves any pending fade task in place.
	 */
	public void fadeOutControls(int duration){
        controlView.animate().alpha(0).setDuration(duration).withEndAction(new Runnable() {
            public void run() {
            	controlView.setVisibility(View.GONE);
            }
        });				
	}
	
	/**
	 * Clears the old bitmap first, so a previous item's cover does not linger. Only URLs starting
	 * with "http" (which includes https) are loaded; others leave the view empty. A successful
	 * load makes the view VISIBLE even after hideCover.
	 */
	public void loadCover(String coverUrl) {
		coverView.setImageBitmap(null);
		if (coverUrl!=null && coverUrl.startsWith("http")) {
			new ImageLoader(coverUrl).load(new NoOpImageCallback() {
				@Override
				public void onLoaded(Bitmap result) {
					if (result!=null && coverView!=null) {
						coverView.setVisibility(View.VISIBLE);
						coverView.setImageBitmap(result);
					}
				}
			});
		}
	}	
	
	public void showCover() {
		coverView.setVisibility(View.VISIBLE);
	}
	
	public void showVolumeButtons() {
		volumeDownButton.setVisibility(View.VISIBLE);
		volumeUpButton.setVisibility(View.VISIBLE);
	}
	public void hideVolumeButtons() {
		volumeDownButton.setVisibility(View.GONE);
		volumeUpButton.setVisibility(View.GONE);
	}
	
	public void hideCover() {
		coverView.setVisibility(View.GONE);
	}
	public void setPlayerActionListener(PlaybackController playerActionListener) {
		this.playerActionListener = playerActionListener;
	}
	
	public void setControlListener(ControlListener l) {
		controlListener = l;
	}
	
	/**
	 * Detaches this object from the previous player so its late callbacks stop arriving. The new
	 * player is not listened to until startPlayback.
	 */
	public void setPlayer(MediaPlayHandler player) {
	    if (this.player != null) {
	        this.player.removeListener(this);
	    }
        this.player = player;
	}
	
	private MediaPlayHandler getPlayer() {
	    return player;
	}
	
	
	/**
	 * A negative time renders "--:--". For example, (-1, -1) from playNextItem blanks both labels,
	 * and any time does too while no formatter exists.
	 */
	private void updateTimeViews(long elapsedTime, long remainingTime) {
		if(timeFormatter!=null && elapsedTime>=0)
			elapsedView.setText(timeFormatter.formatFixedWidth(elapsedTime));
		else
			elapsedView.setText("--:--");
		
		if(timeFormatter!=null && remainingTime>=0)
			remainingView.setText(timeFormatter.formatFixedWidth(remainingTime));
		else
			remainingView.setText("--:--");
	}
	/**
	 * Does nothing until a formatter exists, so the listener gets no progress before the first
	 * duration is known.
	 */
	public void updateProgress(long elapsedTime, long remainingTime) {
		
		if(timeFormatter!=null) {
			updateTimeViews(elapsedTime, remainingTime);
			if (controlListener != null) {
				controlListener.onProgress(elapsedTime, remainingTime);
			}
		}
	}
	
	/**
	 * Remaining time is duration minus position. For example, duration 90000 and position 30000
	 * show 60000 remaining. It is skipped while seeking or not playing, so a paused display stays
	 * frozen.
	 */
	public void refreshTimeDisplay() {
		if(!seeking && getPlayer().isPlaying()) {
			updateProgress(getPlayer().getCurrentPosition(), getPlayer().getDuration() - getPlayer().getCurrentPosition());
		}
	}
	
	public void refreshSeekBar() {
		if(!seeking && getPlayer().isPlaying()) {
			seekBar.setProgress(getPlayer().getCurrentPosition());
		}
	}
	
	/**
	 * @return true if the player is playing
	 */
	public boolean isPlaying() {
		return getPlayer().isPlaying();
	}
	
	/**
	 * True from startPlayback until onDurationReady, or while the player reports it is preparing.
	 */
	public boolean isBuffering() {
		return buffering || getPlayer().isPreparing();
	}
	
	public boolean isPaused() {
		return getPlayer().isPaused();
	}
	
	/**
	 * The screen-on flag is cleared before the pause call, so it is cleared even if pause throws.
	 * A checked play toggle means paused. Exceptions are logged and swallowed.
	 */
	public void pause() {
		try {
			allowScreenOff();
			getPlayer().pause();
			if (controlListener != null) {
				controlListener.onPaused();
			}
			playToggle.setChecked(true);
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to pause with error: " + e.getMessage());
		}
	}
	
	/**
	 * The player is stopped only when something is active. The listener is always removed, so this
	 * player's later callbacks are ignored until startPlayback adds it again.
	 */
	public void stop() {
		allowScreenOff();
		if (isBuffering() || isPlaying() || isPaused()) {
			getPlayer().stop();
		}
		getPlayer().removeListener(this);
		buffering = false;
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (controlListener != null) {
			controlListener.onStopped();
		}
	}
	
	/**
	 * Acts only when the player is paused. It reports loading started and then loaded right after
	 * start. An unchecked toggle means playing.
	 */
	public void resume() {
		try {
			if (getPlayer().isPaused()) {
				keepScreenOn();
				notifyLoadingStarted();
				playToggle.setChecked(false);
				getPlayer().start();
				if (controlListener != null) {
					controlListener.onLoaded();
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to pause with error: " + e.getMessage());
		}
	}
	/**
	 * Without a playlist there is never a next item.
	 */
	public boolean hasNextItem() {
		if(playlist != null)
			return playlist.hasNext();
		else
			return false;
	}

	public boolean hasPreviousItem() {
		if(playlist != null)
			return playlist.hasPrevious();
		else
			return false;
	}
	
	/**
	 * Stops the current item, shows loading, and disables seeking and the play toggle so the old
	 * item cannot be controlled. It blanks the times and sets max 0, then advances and loads.
	 * Playback itself begins later, when the playlist reports onMediaResolved for the new current
	 * item.
	 */
	public void playNextItem() {
		if(playlist != null && playlist.hasNext()) {
			if (isBuffering() || isPlaying()) {
				stop();
			}
			notifyLoadingStarted();
			loadingBar.setVisibility(View.VISIBLE);
	        seekBar.setEnabled(false);
	        playToggle.setEnabled(false);
			
			if(progressTimer != null)
				progressTimer.cancel();
			updateTimeViews(-1, -1);
	        seekBar.setMax(0);
	        playlist.next().loadCurrentMedia(false);
	        setTitle(playlist.getCurrentItem()!=null ? playlist.getCurrentItem().getTitle() : null);
	        loadCover(playlist.getCurrentItem().getImage());//cover
		}
	}

	/**
	 * Same sequence as playNextItem, stepping backwards and loading with true.
	 */
	public void playPreviousItem() {
		if(playlist != null && playlist.hasPrevious()) {
			if (isBuffering() || isPlaying()) {
				stop();
			}
			notifyLoadingStarted();
			loadingBar.setVisibility(View.VISIBLE);
	        seekBar.setEnabled(false);
	        playToggle.setEnabled(false);
			
			if(progressTimer != null)
				progressTimer.cancel();
			updateTimeViews(-1, -1);
	        seekBar.setMax(0);
	        playlist.previous().loadCurrentMedia(true);
	        setTitle(playlist.getCurrentItem()!=null ? playlist.getCurrentItem().getTitle() : null);
	        loadCover(playlist.getCurrentItem().getImage());//cover
		}
	}

	/**
	 * A null title shows the title_untitled_video string instead.
	 */
	private void setTitle(String title) {
		if (title != null) {
			titleView.setText(title);
		}
		else {
			titleView.setText(R.string.title_untitled_video);
		}
	}
	
	/**
	 * Moves playlistListener from the old playlist to the new one. Passing null just detaches it.
	 */
	public void setPlaylist(PlaylistManager list) {
		if(playlist!=null){
			playlist.removeListener(playlistListener);
		}
		playlist = list;
		if (playlist != null) {
			playlist.addListener(playlistListener);
		}
	}
	
	/**
	 * Posted to the UI thread so players and playlist callbacks on any thread can call it. Proceed
	 * is offered only when there is a playlist with a next item; Exit always is.
	 */
	public void showErrorDialog(final String errorMsg) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                TypedValue outValue = new TypedValue();
                // Resolves the theme's alert dialog icon attribute, and its resource id is used as
                // the dialog icon.
                activity.getTheme().resolveAttribute(
                        android.R.attr.alertDialogIcon, outValue, true);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setIcon(outValue.resourceId)
                        .setTitle(activity.getResources().getString(R.string.error_dialog_title))
                        .setMessage(String.format(activity.getResources().getString(R.string.error_dialog_message), errorMsg));
                        if (playlist != null && playlist.hasNext()) {
    						builder.setPositiveButton(R.string.error_dialog_proceed, new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								if (playerActionListener != null) {
    									playerActionListener.onNextRequested();
    								}
    							}
    						});
                            
                        }
                        builder.setNegativeButton(R.string.error_dialog_exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (playerActionListener != null) {
									playerActionListener.onStopRequested();
								}
							}
						}).show();
         
			}
		});
	}
	
	/**
	 * Keeps the screen on only for local playback. It marks buffering before refreshing the
	 * playlist, so isBuffering is true until the playlist resolves media and onDurationReady
	 * follows.
	 */
	public void startNextPlaylistItem() {
		if (getPlayer()!=null && getPlayer() instanceof LocalMediaPlayHandler) {
			keepScreenOn();
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		buffering = true;
		notifyLoadingStarted();
		loadingBar.setVisibility(View.VISIBLE);
        seekBar.setEnabled(false);
        playToggle.setEnabled(false);
		if (playlist!=null) {
			PlaylistManager current = playlist.getSelf();
			if(current!=null)
				current.refresh();
		}
	}
	
	/**
	 * Dereferences playlist without a check, so a playlist must be set. playIndex returns a
	 * PlaylistManager that is then refreshed; playback follows through onMediaResolved.
	 */
	public void playPlaylistItem(int index) {
		if (getPlayer()!=null && getPlayer() instanceof LocalMediaPlayHandler) {
			keepScreenOn();
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		buffering = true;
		notifyLoadingStarted();
		loadingBar.setVisibility(View.VISIBLE);
        seekBar.setEnabled(false);
        playToggle.setEnabled(false);
		playlist.playIndex(index).refresh();
		assert playlist.getCurrentItem() != null;
		if(playlist.getCurrentItem()!=null) {
			loadCover(playlist.getCurrentItem().getImage());//cover
		}
	}

	/**
	 * Plays a source with no title or cover, starting at startPosition.
	 */
	public void playSource(String src, int startPosition) {
		startPlayback(src, null, null, startPosition);
	}
	
	 /**
	  * Synchronized, so calls from playlist callback threads and the UI thread run one at a time.
	  * The listener is added before play so callbacks fired during play reach this object.
	  * Failures are logged and swallowed, and buffering then stays true.
	  */
	 public synchronized void startPlayback(String src, String title, String cover, int startPosition ) {
         try {
            if (getPlayer()!=null && getPlayer() instanceof LocalMediaPlayHandler) {
    		    keepScreenOn();
            }
            buffering = true;
    		getPlayer().addListener(this);
            getPlayer().play(src, title, cover, startPosition);
 
         } catch (Exception e) {
             e.printStackTrace();
             Log.e(TAG, "Failed to play with error: " + e.getMessage() + " for src: " + src);
         }
	 }

	/**
	 * Becomes true only after a fade-out animation ends and sets GONE.
	 */
	public boolean isControlsHidden(){
		return controlView.getVisibility() == View.GONE;
	}

	/**
	 * A zero delay is still posted, so the fade runs on a later pass of the handler's looper.
	 */
	public void fadeOutControlsNow(){
		// fade out now
		scheduleFadeOut(0);
	}
	
	/**
	 * Each control click restarts the fade-out when auto-hide is on. Most buttons then delegate to
	 * the controller, but the volume buttons call the player directly and need no controller.
	 */
	private void bindControlListeners() {

		playToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playerActionListener != null) {
					if(autoHideEnabled)
						scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
					playerActionListener.onPlayPauseClicked();
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "click play next");
				if (playerActionListener != null) {
					if(autoHideEnabled)
						scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
					playerActionListener.onNextClicked();
				}
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "click play previous");
				if (playerActionListener != null) {
					if(autoHideEnabled)
						scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
					playerActionListener.onPreviousClicked();
				}
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "click play stop");
				if (playerActionListener != null) {
					if(autoHideEnabled)
						scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
					playerActionListener.onCloseClicked();
				}
			}
		});
		
		seekBar.setOnSeekBarChangeListener(this);
		
		volumeUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "click volume increase");
				if(autoHideEnabled)
					scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
				getPlayer().increaseVolume();
			}
		});
		
		volumeDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "click volume decrease");
				if(autoHideEnabled)
					scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
				getPlayer().decreaseVolume();
			}
		});

		addToChannelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "click play stop");
				if (playerActionListener != null) {
					if(autoHideEnabled)
						scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
					playerActionListener.onAddToChannelClicked();
				}
			}
		});
	}
	
	private void notifyLoadingStarted() {
		if (controlListener != null) {
			controlListener.onLoadingStarted();
		}
	}
	
	/**
	 * Removes only the task posted by scheduleFadeOut. Fade-in runnables are unaffected.
	 */
	private void cancelPendingFade() {
		if(fadeOutTask != null) {
			viewFadeHandler.removeCallbacks(fadeOutTask);
			fadeOutTask = null;
		}
	}
	
	/**
	 * Each call replaces the earlier pending fade, so repeated clicks push hiding back. With a
	 * 3000 fade time, clicks at 0 and 2000 hide the controls at 5000.
	 */
	private void scheduleFadeOut(int delay) {
		cancelPendingFade();
		fadeOutTask = new FadeOutRunnable(controlView);
		viewFadeHandler.postDelayed(fadeOutTask, delay);
	}
	
	/**
	 * Window flags must change on the UI thread. Posting through runOnUiThread lets player
	 * callbacks on other threads call this.
	 */
	private void keepScreenOn() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});		
	}
	
	private void allowScreenOff() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});		
	}
	
	/**
	 * While the user drags, only the labels follow the thumb. The actual seek waits for
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			updateProgress(progress, getPlayer().getDuration() - progress);			
		}
	}



	/**
	 * Cancels the pending fade so the controls stay visible while the finger is down.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStartTrackingTouch");
		seeking = true;
		cancelPendingFade();
	}



	/**
	 * Seeks to the thumb position and updates the labels immediately. It restarts the fade-out
	 * even when auto-hide is off, and only then re-enables timer updates.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStopTrackingTouch");
		getPlayer().seekTo(seekBar.getProgress());
		updateProgress(seekBar.getProgress(), getPlayer().getDuration() - seekBar.getProgress());
		Log.d(TAG, "onStopTrackingTouch - start timer");
		scheduleFadeOut(activity.getResources().getInteger(R.integer.control_fadeout_time));
		seeking = false;
	}



	/**
	 * Forwards completion to the controller on the UI thread.
	 */
	@Override
	public void onCompletion(MediaPlayHandler mp) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (playerActionListener != null) {
					playerActionListener.onPlaybackFinished();
				}
			}
		});
	}



	/**
	 * stop detaches this object and notifies the listener, and the dialog shows the extra code.
	 */
	@Override
	public boolean onError(MediaPlayHandler mp, int what, int extra) {
		stop();
		showErrorDialog("MediaPlayer: " + extra);
		return false;
	}



	/**
	 * Forwarded on whichever thread the player calls from.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayHandler mp, int width, int height) {
		if (controlListener != null) {
			controlListener.onVideoSizeChanged(width, height);
		}
	}

	/**
	 * buffering is cleared on the callback thread, and the UI work is posted. Any old timer is
	 * cancelled so only one feeds progressHandler. The timer fires immediately and then every 333
	 * ms, about three times a second. The formatter is built from this duration, and the toggle's
	 * unchecked state means playing.
	 */
	@Override
	public void onDurationReady(MediaPlayHandler mp) {
		buffering = false;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "onDurationReady - dur: " + getPlayer().getDuration());
				seekBar.setMax(getPlayer().getDuration());
				if (progressTimer != null) {
					progressTimer.cancel();
				}
				progressTimer = new Timer();
				progressTimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						progressHandler.obtainMessage(1).sendToTarget();
					}
				}, 0, 333);
				playToggle.setChecked(false);
				timeFormatter = new DurationFormatter(getPlayer().getDuration());
				updateTimeViews(0, getPlayer().getDuration());
				loadingBar.setVisibility(View.INVISIBLE);
		        seekBar.setEnabled(true);
		        playToggle.setEnabled(true);
		        if (controlListener != null) {
		        	controlListener.onLoaded();
		        }

			}
		});                				
	}
	
	/**
	 * Receives the control's state changes. onProgress comes from the thread that handles the
	 * timer ticks and seek bar events; onLoadingStarted comes from whichever thread starts
	 * loading.
	 */
	public interface ControlListener {
		public void onLoadingStarted();
		public void onVideoSizeChanged(int width, int height);
		public void onLoaded();
		public void onProgress(long elapsedTime, long remainingTime);
		public void onPaused();
		public void onStopped();
	}



	/**
	 * Sets the view VISIBLE before animating, so the fade-in can be seen. A weak reference keeps a
	 * queued runnable from holding the view.
	 */
	private static class FadeInRunnable implements Runnable {

		private final WeakReference<View> viewRef;
		private final long durationMs;

		public FadeInRunnable(View view, long durationMs) {
			viewRef = new WeakReference<View>(view);
			this.durationMs = durationMs;
		}

		@Override
		public void run() {
			viewRef.get().setVisibility(View.VISIBLE);
			viewRef.get().animate().alpha(80).setDuration(durationMs).start();
		}
	}


	/**
	 * Fades over a fixed 500 ms and sets GONE only at the end.
	 */
	private static class FadeOutRunnable implements Runnable {

		private final WeakReference<View> viewRef;

		public FadeOutRunnable(View view) {
			viewRef = new WeakReference<View>(view);
		}

		@Override
		public void run() {
			viewRef.get().animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
				@Override
				public void run() {
					viewRef.get().setVisibility(View.GONE);
				}
			}).start();
		}
	}
	/**
	 * Holds MediaControl weakly so queued timer messages do not keep it alive. Every message,
	 * whatever its code, refreshes both the seek bar and the time labels.
	 */
	private static class ProgressHandler extends Handler {
		private final WeakReference<MediaControl> controlRef;

		public ProgressHandler(MediaControl control) {
			controlRef = new WeakReference<MediaControl>(control);
		}

		@Override
		public void handleMessage(Message msg) {
			controlRef.get().refreshSeekBar();
			controlRef.get().refreshTimeDisplay();
		}
	}
	
	/**
	 * handleMessage runs only for plain messages. Runnables posted to this handler run directly
	 * and bypass it, and the runnables are all this class posts here.
	 */
	private static class ViewFadeHandler extends Handler {

		private final WeakReference<View> viewRef;

		public ViewFadeHandler(View view) {
			viewRef = new WeakReference<View>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			viewRef.get().animate().alpha(0).setDuration(500).withEndAction(new Runnable() {
                public void run() {
                	viewRef.get().setVisibility(View.GONE);
                }
            }).start();
		}
	}
}
