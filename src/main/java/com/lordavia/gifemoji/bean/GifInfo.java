/*
 * Carries one GIF's details between components as a Parcelable. The parcel constructor and
 * writeToParcel must read and write the same fields in the same order, and each field's type must
 * match.
 */
package com.lordavia.gifemoji.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Path, file size, size in pixels and frame count of one GIF, for the info dialog.
 */
public class GifInfo implements Parcelable {
    private String path;
    private long fileSize;
    private int width;
    private int height;
    private int frameCount;

    public GifInfo() {
    }

    /**
     * Reads path, fileSize, width, height and frameCount in the order writeToParcel writes them;
     * reordering one side without the other would misassign the values.
     */
    protected GifInfo(Parcel in) {
        path = in.readString();
        fileSize = in.readLong();
        width = in.readInt();
        height = in.readInt();
        frameCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(fileSize);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(frameCount);
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild objects and arrays from a parcel.
     */
    public static final Creator<GifInfo> CREATOR = new Creator<GifInfo>() {
        @Override
        public GifInfo createFromParcel(Parcel in) {
            return new GifInfo(in);
        }

        @Override
        public GifInfo[] newArray(int size) {
            return new GifInfo[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }
}
