/* Stand-in for com.google.android.material.bottomsheet.BottomSheetDialogFragment (stubs/): the
 * framework android.app.DialogFragment showing its content in a BottomSheetDialog, plus the
 * require* accessors that throw IllegalStateException when the fragment is not attached. */
package com.google.android.material.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

/**
 * Unlike the library class, which extends the androidx AppCompatDialogFragment, this one must be
 * shown through the framework FragmentManager.
 */
public class BottomSheetDialogFragment extends DialogFragment {

    public BottomSheetDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), getTheme());
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public final Bundle requireArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        return arguments;
    }
}
