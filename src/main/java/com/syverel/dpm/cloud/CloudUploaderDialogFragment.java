/*
 * Builds loading dialog fragments whose arguments come either from a cancel flag or from a ready
 * Bundle, both paths ending in the Bundle factory.
 */
package com.syverel.dpm.cloud;

import android.os.Bundle;

import com.syverel.dpm.fragment.LoadingDialogFragment;

public class CloudUploaderDialogFragment extends LoadingDialogFragment {
    private int debug = 0;

    public static CloudUploaderDialogFragment newInstance(boolean cancel) {
        Bundle args = new Bundle();
        // Stored under the key "cancel" in the arguments Bundle.
        args.putBoolean("cancel", cancel);
        return newInstance(args);
    }

    public static CloudUploaderDialogFragment newInstance(Bundle args) {
        CloudUploaderDialogFragment fragment = new CloudUploaderDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CloudUploaderDialogFragment() {
    }

}
