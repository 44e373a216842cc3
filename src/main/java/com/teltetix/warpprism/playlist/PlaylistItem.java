/*
 * Contract for a playlist tree node: string fields for title, page, src, image, cid and source
 * type, plus an index and a child list. It extends Serializable so nodes can be serialized.
 */
package com.teltetix.warpprism.playlist;

import java.io.Serializable;
import java.util.List;

public interface PlaylistItem extends Serializable {

    void setChildren(List<PlaylistItem> items);

    void setImage(String imageUrl);

    String getImage();

    void setTitle(String title);

    String getTitle();

    void setPage(String page);

    String getPage();

    void setSrc(String src);

    String getSrc();

    void setCid(String cid);

    String getCid();

    void setIndex(int index);

    int getIndex();

    List<PlaylistItem> getChildren();

    String getSourceType();

}
