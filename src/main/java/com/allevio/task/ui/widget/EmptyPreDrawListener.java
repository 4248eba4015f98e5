/*
 * A pre-draw callback that always returns true, letting drawing proceed.
 */
package com.allevio.task.ui.widget;

import android.view.ViewTreeObserver;

class EmptyPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    @Override
    public boolean onPreDraw() {
        return true;
    }
}
