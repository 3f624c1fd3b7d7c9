// Stand-in for DiscreteScrollView's item transformer, a library no registry serves.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {

    /** position: the item's distance from the centre in item sizes, -1 to 1 (0 = centred). */
    void transformItem(View item, float position);
}
