/*
 * Shows a live menu, fetched as JSON, in a RecyclerView and writes edited values back to the
 * controller. onCreate prepares LiveMenuController's basic menu, then builds the item list and an
 * adapter whose onSave sends a ControllerSetRequest through SetValueTask. It also starts
 * GetMenuTask with this fragment as the listener. onCreateView attaches the adapter and binds the
 * progress bar. The task callbacks either refill the shared list or hide the progress bar and show
 * the error.
 */
package com.peldavia.pelletburner.dev;

import com.peldavia.common.Constants;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.peldavia.model.entities.ControllerSetRequest;
import com.peldavia.model.entities.ControllerSetResult;
import com.peldavia.networkingrework.task.SetValueTask;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.adaptors.LiveMenuAdapter;
import com.peldavia.pelletburner.controllers.LiveMenuController;
import com.peldavia.pelletburner.model.LiveMenuItem;

import java.util.ArrayList;

public class DevLiveMenuFragment extends Fragment implements LiveMenuController.GetMenuTask.TaskListener {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The option this fragment is presenting.
     */
    private DevOptionsContent.DevOption mItem;
    /**
     * The menu JSON address, passed through Constants.url before use.
     */
    public static final String MENU_URL = Constants.url("https://vendor.example/appdownloadsite/backdoor/live_menu.json");

    private ArrayList<LiveMenuItem> items;
    private LiveMenuAdapter adapter;

    private RecyclerView list;
    private ProgressBar progressBar;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DevLiveMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, before the argument check. It therefore happens even when no
        // option ID was supplied.
        LiveMenuController.getInstance().initBasicMenu(getContext());

        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DevOptionsContent.ITEM_MAP.get(getArguments().getInt(ARG_ITEM_ID));

            Activity activity = this.getActivity();
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                appBarLayout.setTitle(mItem.content);
            }

            // The adapter receives this exact list instance. Later updates must mutate the list in
            // place rather than replace it.
            items = new ArrayList<>();

            adapter = new LiveMenuAdapter(items, new LiveMenuAdapter.LiveMenuAdapterListeners() {
                @Override
                public void onSave(String udp, String value) {
                    // The saving flag is raised before the request is sent. It is lowered in
                    // onFinished whatever the results contain.
                    adapter.setSaving(true);

                    ControllerSetRequest request = new ControllerSetRequest(udp, value);

                    new SetValueTask(new SetValueTask.SetControllerValueListener() {
                        @Override
                        public void onFinished(ArrayList<ControllerSetResult> results) {
                            adapter.setSaving(false);
                        }
                    }).execute(request);
                }
            });

            // The fetch starts in onCreate, before the view exists. Its callbacks use list and
            // progressBar, which are bound in onCreateView, so they rely on the view having been
            // created by the time the task completes.
            new LiveMenuController.GetMenuTask(getContext(), this).execute(MENU_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.devoperation_live_menu, container, false);

        // Views are bound only when an option was resolved, matching the case in which the adapter
        // and the fetch were created.
        if (mItem != null && rootView != null) {
            list = (RecyclerView) rootView.findViewById(R.id.live_menu_list);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(mLayoutManager);
            list.setItemAnimator(new DefaultItemAnimator());

            list.setAdapter(adapter);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        }

        return rootView;
    }

    @Override
    public void onTaskCompleted(ArrayList<LiveMenuItem> items) {
        // Clearing and then adding keeps the list referenced by the adapter. For example, a fetch
        // of 12 items replaces the old rows with exactly those 12.
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTaskFailed(Exception e) {
        progressBar.setVisibility(View.GONE);

        // The snackbar is anchored to the RecyclerView and shows the exception's message text.
        Snackbar.make(list, e.getMessage(), Snackbar.LENGTH_SHORT).show();
    }
}
