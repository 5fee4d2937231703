/*
 * Base for modules that carry an id and a Context. dataChange sends the datachange broadcast that
 * SettingsActivity listens for, and equals treats two modules as the same when their ids match.
 */
package com.ralrolio.digiinverter1.module;

import android.content.Context;
import android.content.Intent;

public class BaseModule {
    private String mId;
    Context mContext;

    public BaseModule(Context context, String id) {
        mId = id;
        mContext = context;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    void dataChange() {
        Intent intent = new Intent();
        intent.setAction("com.ralrolio.converter.datachange");
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        // Null or any object that is not a BaseModule compares unequal.
        if (o instanceof BaseModule) {
            BaseModule d = (BaseModule) o;
            ret = getId().equals(d.getId());
        }
        return ret;
    }
}
