package com.peldavia.networkingrework.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.Constants;
import com.peldavia.model.entities.Controller;
import com.peldavia.networkingrework.R;
import com.peldavia.networkingrework.controllers.DiscoveryController;
import com.peldavia.networkingrework.core.WifiScanner;
import com.peldavia.networkingrework.util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Lists the controller access points found by the Wi-Fi scan ({@link DiscoveryTask}) and the saved controllers.
 */
public class DiscoveryFragment extends Fragment {

    private static final String TAG = DiscoveryFragment.class.getSimpleName();

    private final ArrayList<Controller> controllers = new ArrayList<>();
    private final ArrayList<Controller> found = new ArrayList<>();
    private DiscoveryAdapter adapter;
    private DiscoveryTask discoveryTask;
    private OnListFragmentInteractionListener mListener;

    public DiscoveryFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.discovery_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DiscoveryAdapter(controllers, mListener, isOnline());
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
        scan();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (discoveryTask != null) {
            discoveryTask.cancel(true);
            discoveryTask = null;
        }
    }

    /**
     * Shows the access points of the last scan followed by the saved controllers.
     */
    public void reload() {
        if (adapter == null || getContext() == null) {
            return;
        }
        controllers.clear();
        controllers.addAll(found);
        controllers.addAll(DiscoveryController.getInstance().getSaved(getContext()));
        adapter.notifyDataSetChanged();
    }

    private void scan() {
        InetAddress localIp = null;
        try {
            localIp = InetAddress.getByName(NetworkUtils.getIPAddress(true));
        } catch (IOException e) {
            Log.e(TAG, "No local address: " + e.getMessage());
        }
        discoveryTask = DiscoveryController.getInstance().broadcast(new WifiScanner(getContext()), Constants.getAppId(), localIp,
                new DiscoveryTask.DiscoverControllersTaskListener() {
                    @Override
                    public void onComplete(LinkedHashSet<Controller> results, long timeTaken) {
                        found.clear();
                        found.addAll(results);
                        reload();
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "Wifi discovery failed: " + e.getMessage());
                    }
                });
        // the scan waits up to 20 s; keep it off the serial executor that runs the connection tasks
        discoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Implemented by the activity that hosts this fragment.
     */
    public interface OnListFragmentInteractionListener {
        void onDiscoveryListFragmentInteraction(Controller controller);

        void onRemoveDiscoverySavedItem(String serial);
    }
}
