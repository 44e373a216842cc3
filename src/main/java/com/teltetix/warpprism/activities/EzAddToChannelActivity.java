/*
 * Lists the account's channels and adds the media from the playable extra to the channel the user
 * taps. onCreate registers with the shared EzChannelApiManager, asks it for the channel collection
 * and shows a touch-blocking progress overlay; onChannelsLoaded installs a ChannelAdapter,
 * subscribes to its taps and hides the overlay. A tap reaches onChannelItem, which shows the
 * overlay again and starts the add request; onMediaAdded or onMediaAddFailed then records the
 * result with AnalyticsTracker, shows a toast and finishes. The manager callbacks post their UI
 * work through runOnUiThread, and onDestroy unregisters from both the adapter and the manager.
 */
package com.teltetix.warpprism.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.analytics.AnalyticsTracker;
import com.teltetix.warpprism.activities.callbacks.ChannelItemListener;
import com.teltetix.warpprism.ezchannel.EzChannelApiManager;
import com.teltetix.warpprism.listener.ChannelListener;
import com.teltetix.warpprism.model.Channel;
import com.teltetix.warpprism.model.Media;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.util.DisplayUtils;
import com.teltetix.warpprism.util.NoOpImageCallback;
import com.teltetix.warpprism.util.ImageLoader;
import com.teltetix.warpprism.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of channels accessible to the user and enables adding
 * the current media to a channel.
 */
public class EzAddToChannelActivity extends AppCompatActivity implements
    ChannelItemListener, ChannelListener {
  private RelativeLayout progressLayout;
  private RecyclerView channelRecycler;
  /**
   * Stays null when the launch intent has no playable extra, and taps then never start an add
   * request.
   */
  private PlaylistItem playable = null;

  //when this activity is created
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_to_channel);
    progressLayout = (RelativeLayout) findViewById(R.id.add_to_channel_progress);

    // set callback
    EzChannelApiManager.getInstance().addListener(this);

    // fetch ezChannels on this account
    EzChannelApiManager.getInstance().fetchCollection(1, 25);

    channelRecycler = (RecyclerView) findViewById(R.id.add_to_channel_recyclerview);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    channelRecycler.setLayoutManager(linearLayoutManager);

    // The overlay shows from the start until onChannelsLoaded or onError hides it.
    showProgress();

    // retrieve the current Playable
    Intent intent = getIntent();
    playable = (PlaylistItem) intent.getSerializableExtra("playable");

    // if playable is null then there will be no way to add media
    if (playable == null) {
      Log.e("EzAddToChannelActivity",
          "Failed to get current media id. Add to channel won't work!");
    }

  }

  //when this activity is destroyed
  @Override
  public void onDestroy() {

    // The adapter exists only after channels have loaded, hence the null check. Unregistering here
    // and from the manager stops callbacks into a destroyed activity.
    if (channelRecycler.getAdapter() != null) {
      ((ChannelAdapter) channelRecycler.getAdapter()).removeListener(this);
    }
    EzChannelApiManager.getInstance().removeListener(this);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    // the progress is shown again only while the channels have not come in
    if (channelRecycler.getAdapter() == null) {
      // Duration 0 makes the overlay reappear at once, with no fade-in.
      progressLayout.animate()
          .alpha(1.0f)
          .setDuration(0)
          .start();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  public void dismiss(View view) {
    Log.d("EzAddToChannelActivity", "Dismissed is called");
    this.finish();
  }


  private void hideProgress() {
    // The consuming touch listener is dropped first, so the faded overlay no longer takes taps
    // meant for the list.
    progressLayout.setOnTouchListener(null);
    progressLayout.animate()
        .alpha(0.0f)
        .setDuration(getResources().getInteger(R.integer.progress_fadeout_time))
        .start();
  }

  private void showProgress() {
    // Returning true consumes every touch on the overlay, which blocks taps on the list while a
    // fetch or an add is running.
    progressLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
      }
    });
    progressLayout.animate()
        .alpha(1.0f)
        .setDuration(getResources().getInteger(R.integer.progress_fadein_time))
        .start();
  }

  @Override
  public void onChannelsLoaded(final List<Channel> channels) {
    // Each time channels arrive, a new adapter replaces any previous one, and this activity
    // subscribes to its taps.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ChannelAdapter adaptor = new ChannelAdapter(
            EzAddToChannelActivity.this, channels);
        adaptor.addListener(EzAddToChannelActivity.this);
        channelRecycler.setAdapter(adaptor);
        hideProgress();
      }
    });
  }

  @Override
  public void onError(final String error) {
    Log.e("EzAddToChannelActivity", "channelsDidGetFailed for reason: "
        + error);
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideProgress();
        Toast.makeText(EzAddToChannelActivity.this, error, Toast.LENGTH_SHORT).show();
        // A failed fetch closes the screen, because there is no channel to choose.
        finish();
      }
    });
  }

  @Override
  public void onMediaAdded(final Media media, final Channel channel) {
    // A result without media or without a media id is ignored: no toast, no finish, and the
    // overlay stays up.
    if (media == null || media.getId() == null) return;

    Log.d("EzAddToChannelActivity", "mediaDidAdd");
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AnalyticsTracker.getInstance().trackAddVideoSuccess();
        hideProgress();
        String content = getResources().getString(
            R.string.add_to_channel_string_format_success);
        // The success format takes the media name first and the channel title second.
        Toast.makeText(EzAddToChannelActivity.this,
            String.format(content, media.getName(), channel.getTitle()),
            Toast.LENGTH_SHORT).show();
        finish();
      }
    });
  }

  @Override
  public void onMediaAddFailed(final int resultCode) {
    Log.d("EzAddToChannelActivity", "mediaDidAddFailed for reason: "
        + resultCode);
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AnalyticsTracker.getInstance().trackAddVideoFailed(resultCode);
        hideProgress();
        String content = getResources().getString(
            R.string.add_to_channel_string_format_failure);
        // The failure format receives only the numeric result code.
        Toast.makeText(EzAddToChannelActivity.this,
            String.format(content, resultCode), Toast.LENGTH_SHORT).show();
        finish();
      }
    });
  }

  @Override
  public void onChannelItem(Channel channel) {

    // run progress dialogs on ui thread
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showProgress();
      }
    });
    // The add is tracked only when a request is actually sent.
    if (playable != null && channel != null) {
      EzChannelApiManager.getInstance().addMediaToChannel(playable, channel);
      AnalyticsTracker.getInstance().trackAddVideo();
    }
  }

  public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    /**
     * Keyed by the channel's raw photo URL, not by the normalized URL that is actually loaded; the
     * cache lives as long as this adapter.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    private List<ChannelItemListener> listeners = new ArrayList<>();
    private Context context = null;
    private List<Channel> channels;

    public ChannelAdapter(Context context, List<Channel> channels) {
      this.context = context;
      this.channels = channels;
    }

    public void addListener(ChannelItemListener listener) {
      // Null and duplicates are ignored, so each listener is notified once per tap.
      if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ChannelItemListener listener) {
      if (listener != null && listeners.contains(listener)) listeners.remove(listener);
    }

    @Override
    public int getItemCount() {
      return channels.size();
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int i) {
      holder.nameText.setText(channels.get(i).getTitle());
      holder.countText.setText(context.getResources().getString(R.string.channel_size_activity_add_to_channel) + ": " + channels.get(i).getCount());
      Drawable drawable;
      // Context.getDrawable(int) exists only from API 21, so older devices use the Resources
      // method. The default image is set on every bind so that a recycled row does not keep the
      // previous channel's photo while the new one loads.
      drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getDrawable(R.drawable.channel_default) :
              getResources().getDrawable(R.drawable.channel_default);
      holder.photoImage.setImageDrawable(drawable);

      final String photoUrl;

      Channel channel = channels.get(i);
      if (channel != null && channel.getPhoto() != null) {
        photoUrl = channel.getPhoto();
      } else photoUrl = null;

      // Only an uncached photo starts a load; a cached one is shown at once in the branch below.
      if (photoUrl != null && getCachedBitmap(photoUrl) == null) {
        ImageLoader loader = new ImageLoader(StringUtils.normalizeYouTubeThumbnail(channel.getPhoto()), i);
        final int position = i;
        NoOpImageCallback callback = new NoOpImageCallback() {
          @Override
          public void onLoadedAt(Bitmap bitmap, int index) {
            cacheBitmap(photoUrl, bitmap);
            // By the time the image arrives, the holder may have been rebound to another row. The
            // bitmap is still cached, but it is shown only if the holder still sits at the
            // position it was loaded for.
            if (holder.getAdapterPosition() == position) {
              holder.photoImage.setImageBitmap(bitmap);
            }

          }
        };
        loader.load(callback);
      } else if (photoUrl != null) {
        holder.photoImage.setImageBitmap(getCachedBitmap(photoUrl));
      }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View itemView = LayoutInflater.
              from(viewGroup.getContext()).
              inflate(R.layout.add_to_channel_cardview_row, viewGroup, false);

      return new ChannelViewHolder(itemView);
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      CardView cardView;
      TextView nameText;
      TextView countText;
      ImageView photoImage;

      public ChannelViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.add_to_channel_cardview);
        // Card height scales with the screen. On a 1080x1920 portrait screen with elevation 4 px
        // it is 1920/7.5 = 256 plus 8 = 264 px; on a 1920x1080 landscape screen it is 1080/3.5 =
        // 308 plus 8 = 316 px. Null params leave the inflated height unchanged.
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        if (params != null) {
          Rect dimension = DisplayUtils.getScreenRect(EzAddToChannelActivity.this);
          int internalPadding = (int) (2 * cardView.getCardElevation());
          // scale the card height to the screen orientation
          if (dimension.height()>dimension.width()) {
            params.height = (int) (dimension.height() / 7.5f) + internalPadding;
          } else {
            params.height = (int) (dimension.height() / 3.5f) + internalPadding;
          }

        }
        cardView.setOnClickListener(this);
        nameText = (TextView) v.findViewById(R.id.add_to_channel_name);
        countText = (TextView) v.findViewById(R.id.add_to_channel_count);
        photoImage = (ImageView) v.findViewById(R.id.add_to_channel_photo);
      }

      @Override
      public void onClick(View view) {
        final int position = this.getLayoutPosition();
        // Guards against a position past the end of the list; every registered listener then gets
        // the channel, in registration order.
        if (position < channels.size()) {
          Channel channel = channels.get(position);
          Log.d("EzAddToChannelAdapter", "Click on view with position: " + position);
          for (int i = 0; i < listeners.size(); i++) {
            ChannelItemListener listener = listeners.get(i);
            listener.onChannelItem(channel);
          }
        } else {
          Log.e("EzAddToChannelAdapter", "no channel in this position: " + position + " size: " + channels.size());
        }
      }
    }

    public void cacheBitmap(String url, Bitmap bitmap) {
      bitmapCache.put(url, bitmap);
    }

    public Bitmap getCachedBitmap(String url) {
      // Returns null for an unknown URL, and also for a URL stored with a null bitmap, so that
      // photo is loaded again on the next bind.
      if (bitmapCache.containsKey(url)) {
        return bitmapCache.get(url);
      } else {
        return null;
      }
    }
  }
}
