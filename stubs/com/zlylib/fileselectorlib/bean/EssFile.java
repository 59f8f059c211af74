// Stand-in for the zlylib file selector's EssFile (com.zlylib.fileselectorlib.bean), which no registry
// serves: one chosen file, handed back in the selector's result as a Parcelable.
package com.zlylib.fileselectorlib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class EssFile implements Parcelable {
    private final String absolutePath;

    public EssFile(File file) {
        this.absolutePath = file.getAbsolutePath();
    }

    protected EssFile(Parcel in) {
        absolutePath = in.readString();
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(absolutePath);
    }

    public static final Creator<EssFile> CREATOR = new Creator<EssFile>() {
        @Override
        public EssFile createFromParcel(Parcel in) {
            return new EssFile(in);
        }

        @Override
        public EssFile[] newArray(int size) {
            return new EssFile[size];
        }
    };
}
