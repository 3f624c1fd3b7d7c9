package com.tv.epg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appsource.bukedde.R;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VideoCategoriesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoCategoriesFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    String TAG = VideoCategoriesFragment.class.getSimpleName();
    SwipeRefreshLayout swipeRefresh;
    ArrayList<Object> items = new ArrayList<>();
    /**
     * Taken from param1 in onCreate.
     */
    private String category;
    /**
     * Taken from param2 in onCreate.
     */
    private String subtitle;
    private OnCategoryInteractionListener listener;

    public VideoCategoriesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VideoCategoriesFragment.
     */
    public static VideoCategoriesFragment newInstance(String param1, String param2) {
        // onCreate reads the arguments back: param1 becomes category and param2 becomes subtitle.
        // Both stay null for a fragment created without arguments.
        VideoCategoriesFragment fragment = new VideoCategoriesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnCategoryInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnCategoryInteractionListener) {
            listener = (OnCategoryInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getString(ARG_PARAM1);
            subtitle = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vids_categories_list, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached host.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = getView().findViewById(R.id.swipe);
        // Pull-to-refresh is turned off, so the swipe layout is present but the gesture does
        // nothing.
        swipeRefresh.setEnabled(false);
    }

    public interface OnCategoryInteractionListener {
    }
}
