/*
 * Shows a static credits screen by inflating a layout, with no state or logic of its own.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmenex.development.audiocite.R;

public class CreditsViewOverlappingFragment extends Fragment {

    public CreditsViewOverlappingFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // With attachToRoot false, the fragment framework attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_credits, container, false);
    }
}
