/*
 * Holds a static root view; the constructor accepts a context and a view but does nothing with
 * them.
 */
package com.galnovio.media.tools;

import android.content.Context;
import android.view.View;

/**
 * 为客户定制的特殊处理放入该文件
 */

public class CustomerUtil {

    public static View rootView;

    public CustomerUtil(Context context, View customeRootView) {
    }


}
