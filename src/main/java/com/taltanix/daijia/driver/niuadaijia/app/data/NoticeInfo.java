/*
 * Carries one notice between components through Parcel only; it has no database code.
 * createFromParcel reads the eight fields in the order writeToParcel writes them, so both must
 * change together.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息通知
 */
public class NoticeInfo implements Parcelable {

    public long id;
    public long created;
    public long updated;
    public String title;
    public String content;
    public String publisher;
    public long driverID;
    /**
     * Sent through the parcel as an int, 1 for true and 0 for false.
     */
    public boolean read;

    /**
     * 需要是这么一个静态成员
     */
    public static final Creator<NoticeInfo> CREATOR = new Creator<NoticeInfo>() {
        @Override
        public NoticeInfo createFromParcel(Parcel source) {
            NoticeInfo noticeInfo = new NoticeInfo();
            noticeInfo.id = source.readLong();
            noticeInfo.created = source.readLong();
            noticeInfo.updated = source.readLong();
            noticeInfo.title = source.readString();
            noticeInfo.content = source.readString();
            noticeInfo.publisher = source.readString();
            noticeInfo.driverID = source.readLong();
            // Any int other than 1 reads back as false.
            noticeInfo.read = source.readInt() == 1;
            return noticeInfo;
        }

        @Override
        public NoticeInfo[] newArray(int size) {
            return new NoticeInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout that createFromParcel must follow.
        dest.writeLong(id);
        dest.writeLong(created);
        dest.writeLong(updated);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(publisher);
        dest.writeLong(driverID);
        dest.writeInt(read ? 1 : 0);
    }
}
