/*
 * Derives analytics labels from a PlaylistItem: a provider name read from the host of its page
 * URL, or of its src URL when page is null, and a content source taken from its cid.
 */
package com.teltetix.warpprism.analytics;

import com.teltetix.warpprism.playlist.PlaylistItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentSourceUtils {

    public static String parseProviderName(PlaylistItem playlistItem) {
        if (playlistItem == null || (playlistItem.getPage() == null && playlistItem.getSrc() == null)) {
            return null;
        }

        String providerName = null;
        String target = playlistItem.getPage() != null? playlistItem.getPage() : playlistItem.getSrc();
        Pattern pattern = Pattern.compile("https?://[^\\.]+\\.([^/]*?)\\..*");
        Matcher matcher = pattern.matcher(target);
        if (matcher.find()){
            providerName = matcher.group(1);
        }

        // fall back to the first host label when there is no second-level part
        if (providerName == null) {
            pattern = Pattern.compile("https?://([^\\.]+)\\.[^\\.]+/");
            matcher = pattern.matcher(target);
            if (matcher.find()){
                providerName = matcher.group(1);
            }
        }
        return providerName;
    }

    public static String getContentSource(PlaylistItem playlistItem) {
        if (playlistItem != null && playlistItem.getCid() != null)
        {
            return playlistItem.getCid();
        }
        return null;
    }


}
