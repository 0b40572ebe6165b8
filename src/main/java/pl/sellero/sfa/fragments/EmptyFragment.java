/*
 * Shows the static empty layout and nothing else; inflating with attachToRoot false leaves
 * attaching the view to the fragment's container.
 */
package pl.sellero.sfa.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;

public class EmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty, container, false);
    }
}
