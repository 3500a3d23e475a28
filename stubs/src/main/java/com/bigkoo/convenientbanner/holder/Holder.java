/* Stand-in for bigkoo's ConvenientBanner 2.0 (com.bigkoo.convenientbanner), written from this
 * app's calls: Holder<T> makes a page's view (createView) and binds the page's item to it
 * (UpdateUI). */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
