/*
 * Describes one picture in the picker: id, album, file path, media Uri, orientation, a gif flag
 * and a header flag. It is Serializable but its parent Selectable is not, so the checked state is
 * not written and reads back false after deserialization.
 */
package com.lordavia.gifemoji.bean;

import java.io.Serializable;

public class Photo extends Selectable implements Serializable{
    /**
     * Protected, so subclasses can set it without the setter.
     */
    protected long photoId;
    /**
     * No setter exists, so only the full constructor sets the album; otherwise it stays null.
     */
    private String album;//相册名字
    private String data;//地址
    /**
     * The no-argument constructor leaves gif true and orientation 1; the full constructor
     * overwrites both.
     */
    private boolean gif = true;
    private String mediaUri;//android在从媒体库scan该文件后,会产生一个对应的媒体文件Uri,通过该Uri,才能引用这个文件
    private int orientation = 1;//方向
    /**
     * A header row spans the whole grid row instead of showing a picture.
     */
    private boolean header;

    public Photo() {

    }

    public Photo(long photoId, String album, String data, boolean gif, String mediaUri, int orientation) {
        this.photoId = photoId;
        this.album = album;
        this.data = data;
        this.gif = gif;
        this.mediaUri = mediaUri;
        this.orientation = orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getAlbum() {
        return album;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    public String getData() {
        return data;
    }

    public boolean isGif() {
        return gif;
    }

    public String getMediaUri() {
        return mediaUri;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isHeader() {
        return header;
    }

    @Override
    public String toString() {
        // The text leaves out header and checked.
        return "Photo{" +
                "_id=" + photoId +
                ", album='" + album + '\'' +
                ", data='" + data + '\'' +
                ", isGif=" + gif +
                ", mediaUri='" + mediaUri + '\'' +
                ", orientation=" + orientation +
                '}';
    }
}
