/*
 * Holds one on/off schedule: an on time and an off time, each with its own enable flag, plus the
 * weekdays it repeats on. Inside the object the days are a list of Weekday, but they cross a
 * Parcel as one bitmask. writeToParcel builds the mask by OR-ing each day's bit, and
 * setRepeat(int), called from the private Parcel constructor, splits it back into a list.
 */
package com.ralrolio.digiinverter1.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable {
    /**
     * Each day owns one bit, so any set of days fits in seven bits: MON, WED and FRI give 2 | 8 |
     * 32 = 42.
     */
    public enum Weekday {
        SUN(1),
        MON(2),
        TUE(4),
        WED(8),
        THU(16),
        FRI(32),
        SAT(64);

        private int value;

        Weekday(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Date mOnTime;
    private Date mOffTime;
    private boolean isOnEnable;
    private boolean isOffEnable;
    private List<Weekday> mRepeat;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All fields go into one Bundle keyed by name, with the times stored as epoch
        // milliseconds, so both dates must be non-null here.
        Bundle bundle = new Bundle();
        bundle.putLong("on_time", mOnTime.getTime());
        bundle.putLong("off_time", mOffTime.getTime());
        bundle.putBoolean("on_enable", isOnEnable);
        bundle.putBoolean("off_enable", isOffEnable);
        int repeat_bit = 0;
        // Duplicate days collapse into one bit and list order is lost: [FRI, MON, MON] writes 34,
        // which reads back as [MON, FRI].
        for (Weekday day : mRepeat) {
            repeat_bit |= day.getValue();
        }
        bundle.putInt("repeat", repeat_bit);
        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<Timer> CREATOR
            = new Parcelable.Creator<Timer>() {
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    private Timer(Parcel in) {
        Bundle bundle = in.readBundle();
        mOnTime = new Date(bundle.getLong("on_time"));
        mOffTime = new Date(bundle.getLong("off_time"));
        isOnEnable = bundle.getBoolean("on_enable");
        isOffEnable = bundle.getBoolean("off_enable");
        // The list must exist before setRepeat(int) runs, because that method clears it in place
        // rather than creating it.
        mRepeat = new ArrayList<>();
        setRepeat(bundle.getInt("repeat"));
    }

    public Timer(Date on_time, boolean on_enable, Date off_time, boolean off_enable) {
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        mRepeat = new ArrayList<>();
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable, int repeat_bit) {
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;

        setRepeat(repeat_bit);
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable) {
        // 255 has all seven day bits set, so every day is selected; its 128 bit matches no Weekday
        // and is ignored.
        setTimer(on_time, on_enable, off_time, off_enable, 255);
        setRepeat(255);
    }

    public Date getOnTime() {
        return mOnTime;
    }

    public void setOnTime(Date time) {
        mOnTime = time;
    }

    public Date getOffTime() {
        return mOffTime;
    }

    public void setOffTime(Date time) {
        mOffTime = time;
    }

    /**
     * Returns the live list, so a caller that changes it changes this timer.
     */
    public List<Weekday> getRepeat() {
        return mRepeat;
    }

    public void setRepeat(int repeats) {
        // The current list is cleared in place. A mask of 0 leaves no days.
        mRepeat.clear();
        for (Weekday day : Weekday.values()) {
            if ((day.value & repeats) > 0) {
                mRepeat.add(day);
            }
        }
    }

    public void setRepeat(List<Weekday> repeats) {
        // The caller's list is copied, so later changes to either do not reach the other.
        mRepeat = new ArrayList<>(repeats);
    }

    public void addRepeat(Weekday repeat) {
        // There is no duplicate check, so the same day can be added twice, and removeRepeat then
        // drops only one copy.
        mRepeat.add(repeat);
    }

    public void removeRepeat(Weekday repeat) {
        mRepeat.remove(repeat);
    }

    public boolean isOnEnable() {
        return isOnEnable;
    }

    public void setOnEnable(boolean enable) {
        isOnEnable = enable;
    }

    public boolean isOffEnable() {
        return isOffEnable;
    }

    public void setOffEnable(boolean enable) {
        isOffEnable = enable;
    }
}
