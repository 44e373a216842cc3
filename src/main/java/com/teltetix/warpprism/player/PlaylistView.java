/*
 * Shows a playlist's leaf items in a single-choice ListView. setPlaylist registers an observer on
 * the manager and builds the adapter over getLeafItems. A row click marks that row as playing and
 * passes its item to every registered PlaylistItemListener. When the manager reports an expanded
 * item, the observer swaps that row for its children on the UI thread and scrolls back to the
 * current item. playingPosition is written by setPlayingPosition and read by the adapter's
 * getView, which draws an animated marker on that row.
 */
package com.teltetix.warpprism.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.util.DisplayUtils;
import com.teltetix.warpprism.util.ImageLoader;
import com.teltetix.warpprism.util.NoOpImageCallback;
import com.teltetix.warpprism.util.StringUtils;
import com.teltetix.warpprism.playlist.NoOpPlaylistListener;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistView {
    private Activity activity = null;
    /**
     * -1 means no row is marked; getView compares each row position to it.
     */
    private int playingPosition = -1;
    private ListView listView = null;
    private PlaylistManager playlist = null;
    /**
     * Kept in registration order; addListener refuses duplicates.
     */
    private List<PlaylistItemListener> listeners = new ArrayList<PlaylistItemListener>();

    public PlaylistView(Activity activity) {
        this.activity = activity;
        listView = (ListView) activity.findViewById(R.id.media_list);
    }

    // Hides the list when the flag is true.
    public void setListHidden(boolean hidden) {
        if (hidden) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);

        }
    }

    public void addListener(PlaylistItemListener listener) {
        // contains compares with equals, so an equal listener is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPlaylist(PlaylistManager playlist) {
        // The old manager's observer is removed first so its expansions no longer edit the new
        // adapter.
        if (this.playlist != null) {
            this.playlist.removeListener(playlistObserver);
        }
        this.playlist = playlist;
        if (this.playlist != null) {
            this.playlist.addListener(playlistObserver);
            // The adapter and its items field share the list object passed in here, and
            // replaceItem edits that list in place.
            PlaylistAdapter adapter = new PlaylistAdapter(activity, R.layout.media_playlist_row, playlist.getLeafItems());
            listView.setAdapter(adapter);
            // Single choice lets setItemChecked keep exactly one row highlighted.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row is marked before listeners run, so the highlight follows the click
                    // whatever the listeners do.
                    setPlayingPosition(position);
                    PlaylistItem item = (PlaylistItem) parent.getItemAtPosition(position);
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onItemSelected(item);
                    }
                }
            });
        }
    }

    /**
     * Matches by identity against the current item. Returns -1 when there is no adapter, no
     * playlist or no match. setPlaylist(null) leaves the adapter without a playlist.
     */
    private int findPlayingPosition() {
        if (listView != null && listView.getAdapter() != null && playlist != null) {
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                PlaylistItem item = (PlaylistItem) listView.getAdapter().getItem(i);
                // Compares by identity, so only the same instance the manager holds counts as
                // current.
                if (playlist.getCurrentItem() == item) {
                    Log.d("EzMediaList", "Find selection at " + i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The position is computed now, but it is applied in a runnable posted to the list's queue.
     * That runnable runs after pending work such as the relayout from notifyDataSetChanged. For
     * example, if the current item sits at index 3, the runnable checks row 3 and then scrolls to
     * it.
     */
    public void scrollToPlaying(final boolean smooth) {
        if (listView != null && listView.getAdapter() != null) {
            final int position = findPlayingPosition();
            if (position >= 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlayingPosition(position);
                        if (smooth) {
                            // Smooth scrolling animates to the row, while setSelection jumps
                            // straight to it.
                            listView.smoothScrollToPosition(position);
                        } else {
                            listView.setSelection(position);
                        }
                    }
                });
            }
        }
    }

    /**
     * setItemChecked updates the ListView's choice state; playingPosition drives the marker drawn
     * in getView.
     */
    private void setPlayingPosition(int position) {
        listView.setItemChecked(position, true);
        playingPosition = position;
    }

    /**
     * Only expansion is handled; every other playlist event falls through to the no-op base.
     */
    private PlaylistManager.PlaylistListener playlistObserver = new NoOpPlaylistListener() {
        @Override
        public void onPlaylistExpanded(final PlaylistItem item) {
            // The change is moved to the UI thread because the adapter and list may only be
            // touched there. Scrolling afterwards re-finds the current item, since expansion
            // shifts positions.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((PlaylistAdapter) listView.getAdapter()).replaceItem(item, item.getChildren());
                    scrollToPlaying(true);
                }
            });
        }
    };

    /**
     * Package-private, so only classes in this package can register for row selections.
     */
    interface PlaylistItemListener {
        public void onItemSelected(PlaylistItem item);
    }

    public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
        /**
         * The same list object that backs the ArrayAdapter superclass, so edits here change what
         * the list shows.
         */
        private List<PlaylistItem> items = null;
        private int rowLayoutId = 0;

        // Replaces an expanded item with its children.
        public void replaceItem(PlaylistItem item, List<PlaylistItem> children) {
            // Null children leave the list unchanged; contains uses equals, while the loop below
            // matches by identity.
            if (children != null && items.contains(item)) {
                for (int i = 0; i < items.size(); i++) {
                    PlaylistItem candidate = items.get(i);
                    if (candidate == item) {
                        // Example: with [A, B, C], where B expands to [B1, B2], addAll at 1 gives
                        // [A, B1, B2, B, C]. remove then takes out the first element equal to B,
                        // leaving [A, B1, B2, C].
                        items.addAll(i, children);
                        items.remove(candidate);
                    }
                }
                // Tells the ListView to rebind its rows from the edited list.
                notifyDataSetChanged();
            }
        }

        /**
         * Thumbnails keyed by page or image string; nothing in this class evicts entries, and a
         * new adapter from setPlaylist starts with an empty cache.
         */
        private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

        public void cacheBitmap(String key, Bitmap bitmap) {
            bitmapCache.put(key, bitmap);
        }

        public Bitmap getCachedBitmap(String key) {
            // Returns null for a key that was never cached.
            return bitmapCache.containsKey(key) ? bitmapCache.get(key) : null;
        }

        public PlaylistAdapter(Context context, int resource, List<PlaylistItem> objects) {
            super(context, resource, objects);
            this.items = objects;
            this.rowLayoutId = resource;
        }

        class ViewHolder {
            /**
             * The position this row was last bound to; the load callback compares it to tell
             * whether the row has since been recycled.
             */
            int position;
            TextView titleView;
            ImageView thumbView;
            ImageView onPlayView;
            View onPlayBackground;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated without a parent, so it is not attached here; the ListView
                // adds the returned row itself.
                row = inflater.inflate(rowLayoutId, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.playlist_title);

                ViewGroup.LayoutParams params = holder.titleView.getLayoutParams();
                if (params != null) {
                    // Each title gets a fixed share of the screen height; for example, a 1920 px
                    // tall screen gives 1920 / 7.5 = 256 px.
                    params.height = (int) (DisplayUtils.getScreenRect(activity).height() / 7.5f);
                }

                holder.thumbView = (ImageView) row.findViewById(R.id.playlist_thumb);
                holder.onPlayView = (ImageView) row.findViewById(R.id.playlist_onplay);
                holder.onPlayBackground = row.findViewById(R.id.bg_onplay);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // Recorded on every bind, including recycled rows, so a late image for an earlier
            // position can be ignored.
            holder.position = position;
            final PlaylistItem item = getItem(position);
            holder.titleView.setText(item.getTitle());
            final String cacheKey;
            // The page string is preferred over the image string as the key; when both are null
            // the key is null, which HashMap accepts as a key.
            if ((item != null) && (item.getPage() != null)) {
                cacheKey = item.getPage();
            } else if ((item != null) && (item.getImage() != null)) {
                cacheKey = item.getImage();
            } else {
                cacheKey = null;
            }
            if (getCachedBitmap(cacheKey) == null) {
                // Cleared first so a recycled row does not show the previous item's picture while
                // the new one loads.
                holder.thumbView.setImageBitmap(null);
                // The loader carries the position it was started for. If a row bound to 2 is
                // rebound to 9 before the load finishes, the callback reports 2. Since 2 ≠ 9, the
                // bitmap is only cached and not shown.
                new ImageLoader(StringUtils.normalizeYouTubeThumbnail(item.getImage()), position).load(new NoOpImageCallback() {
                    @Override
                    public void onLoadedAt(Bitmap bitmap, int loadingPosition) {
                        cacheBitmap(cacheKey, bitmap);
                        if (holder.position == loadingPosition) {
                            holder.thumbView.setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                holder.thumbView.setImageBitmap(getCachedBitmap(cacheKey));
            }

            // Only the row at playingPosition gets the drawable, the animation and the background
            // highlight.
            if (position == playingPosition) {
                Drawable drawable;
                // From Lollipop on, the theme-aware overload is used; older versions fall back to
                // the deprecated call, which is why the method suppresses deprecation warnings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = activity.getResources().getDrawable(R.drawable.media_playlist_on_play, activity.getTheme());
                } else {
                    drawable = activity.getResources().getDrawable(R.drawable.media_playlist_on_play);
                }
                holder.onPlayView.setImageDrawable(drawable);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.media_player_list_on_play);
                holder.onPlayView.startAnimation(animation);
                holder.onPlayView.setVisibility(View.VISIBLE);
                holder.onPlayBackground.setVisibility(View.VISIBLE);
            } else {
                // A recycled row may still carry the marker animation from when it showed the
                // playing item, so it is cleared along with the drawable.
                holder.onPlayView.clearAnimation();
                holder.onPlayView.setImageDrawable(null);
                holder.onPlayView.setVisibility(View.INVISIBLE);
                holder.onPlayBackground.setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }

}
