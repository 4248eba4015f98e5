package com.allevio.task.ui.screens;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base fragment class for various users screens of tasks app
 */

public abstract class BaseFragment extends Fragment {

    /**
     * Both onAttach overloads only forward to the superclass, so subclasses can override either
     * form and still call super.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

}
