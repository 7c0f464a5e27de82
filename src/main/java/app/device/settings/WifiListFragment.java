/*
 * Lists nearby Wi-Fi networks and connects to the one tapped, so that the hosting
 * CameraMainActivity can probe the camera. scanWifi enables Wi-Fi and scans on a worker thread,
 * then posts refreshRunnable to the main-thread handler, which refills scanResults and refreshes
 * the adapter or shows the empty view. A tap takes one of three paths: the network is already
 * connected, it has a saved configuration, or no configuration exists and a password dialog opens.
 * Each path ends on its own thread by sending a what=0 message whose arg1 is 1 on success and 0 on
 * failure. The handler then probes the camera or shows an error, holding the message while the
 * fragment is paused. The handler is made in onAttach, so scans and taps need the fragment
 * attached first.
 */
package app.device.settings;

import android.app.Activity;
import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.media.cache.WifiHelper;

import com.talrenor.camarama.R;
import com.talrenor.wificamera.BaseFragment;
import com.talrenor.wificamera.CameraMainActivity;

import java.util.ArrayList;
import java.util.List;

public class WifiListFragment extends BaseFragment {


    private WifiListAdapter adapter;
    /**
     * Created in onAttach and refilled only by refreshRunnable on the main thread, right before
     * notifyDataSetChanged, so the adapter never sees it change between calls.
     */
    private List<ScanResult> scanResults;
    private Handler handler;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private View loadingView;
    private ProgressBar progressBar;
    // A connect wait polls every 200 ms for at most 15 s.
    private static final int CONNECT_POLLS = 75;
    // The connect outcome that came while the fragment was paused; onResume hands it on.
    private Message pendingOutcome;

    /**
     * Runs on the main thread through handler.post, so it can touch the views directly.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A run after detachment leaves the views untouched.
            if (isDetached())
                return;
            // Ends the spinner started by pull-to-refresh.
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
            topView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            List<ScanResult> results = WifiHelper.getInstance().getScanResults();
            // Cleared first, so a scan that returns null or nothing leaves an empty list and shows
            // the empty view with the failure tip.
            scanResults.clear();
            if (results != null && !results.isEmpty()) {
                for (ScanResult result : results) {
                    if (result.SSID.startsWith("")) {
                        scanResults.add(result);
                    }
                }
                loadingView.setVisibility(View.GONE);
            }

            if (scanResults.isEmpty()) {
                loadingView.setVisibility(View.VISIBLE);
                // getString needs an attached activity, so the tip is skipped without one.
                if (getActivity() != null) {
                    infoLabel.setText(getString(R.string.connect_failed_tips));
                }
            }
            adapter.notifyDataSetChanged();
            // Hidden after each refresh and shown again by onResume.
            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        scanResults = new ArrayList<>();
        // Handler() binds to the looper of the thread calling onAttach, the main thread, so
        // handleMessage may touch views and dialogs.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // A result arriving after the activity is gone is dropped.
                    if (getActivity() == null){
                        return;
                    }
                    // No dialog is shown while paused: the outcome waits for onResume.
                    if (!isResumed()) {
                        pendingOutcome = Message.obtain(msg);
                        return;
                    }
                    // On success the waiting dialog stays up for probeCamera. On failure it is
                    // closed and an error dialog replaces it.
                    if (msg.arg1 == 1) {
                        //认证成功  连接相机
                        ((CameraMainActivity) getActivity()).probeCamera();
                    } else {
                        ((CameraMainActivity) getActivity()).dismissWaitingDialog();
                        ((CameraMainActivity) getActivity()).showConfirmDialog(getString(R.string.tips)
                                , getString(R.string.connect_camera_error), null, true);
                    }

                }
            }
        };

    }

    /**
     * Positions map directly to scanResults indexes, and each position also serves as the item id.
     */
    private class WifiListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ssidLabel;
            // The TextView is stored as the row's tag, so a recycled row skips findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.wifi_list_item, null);
                ssidLabel = convertView.findViewById(R.id.wifi_item_ssid);
                convertView.setTag(ssidLabel);
            } else {
                ssidLabel = (TextView) convertView.getTag();
            }
            ssidLabel.setText(scanResults.get(position).SSID);
            return convertView;
        }
    }
    private TextView infoLabel;
    private View topView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_wifi_list_layout, null);
        topView = view.findViewById(R.id.device_list_top);

        listView = view.findViewById(R.id.device_list_view);
        adapter = new WifiListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ScanResult result = scanResults.get(position);
                if (result == null) {
                    return;
                }
                // Double quotes are added around the scanned SSID, so a match needs
                // getConnectedSsid to return the quoted form; for example, Cam1 matches
                // "\"Cam1\"".
                if (WifiHelper.getInstance().getConnectedSsid().equals("\"" + result.SSID + "\"")) {
                    //已经连接 但是未必认证 所以 连接相机
                    ((CameraMainActivity) getActivity()).showWaitingDialog(getString(R.string.connecting));
                    new Thread() {
                        @Override
                        public void run() {
                            // The message is obtained before the wait loop and sent after it; arg1
                            // is 1 only when the supplicant reached COMPLETED.
                            Message msg = handler.obtainMessage(0);
                            // The wait ends on COMPLETED, the fragment's removal or the time limit.
                            int polls = CONNECT_POLLS;
                            // isAdded stops the polling once the fragment is removed. The message
                            // is still sent with arg1 left at 0, and the handler drops it if there
                            // is no activity.
                            while (isAdded() && polls-- > 0) {
                                SupplicantState state = WifiHelper.getInstance().getSupplicantState();
                                if (state != null && state == SupplicantState.COMPLETED) {
                                    msg.arg1 = 1;
                                    break;
                                }
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.sendMessage(msg);
                        }
                    }.start();
                } else {
                    //未连接
                    final WifiConfiguration configuration = WifiHelper.getInstance().findConfiguration(result.SSID);
                    // A saved configuration is enabled directly; without one, the user must enter
                    // a password.
                    if (configuration != null) {
                        ((CameraMainActivity) getActivity()).showWaitingDialog(getString(R.string.connecting));
                        new Thread() {
                            @Override
                            public void run() {
                                boolean result = WifiHelper.getInstance()
                                        .enableNetwork(configuration.networkId);
                                Message msg = handler.obtainMessage(0);
                                if (result) {
                                    //连接成功
                                    int polls = CONNECT_POLLS;
                                    while (isAdded() && polls-- > 0) {
                                        // Success needs both the connected SSID to equal the
                                        // configuration's SSID and the supplicant to reach
                                        // COMPLETED within the poll limit.
                                        if (configuration.SSID.equals(WifiHelper.getInstance().getConnectedSsid())) {
                                            SupplicantState state = WifiHelper.getInstance().getSupplicantState();
                                            if (state != null && state == SupplicantState.COMPLETED) {
                                                msg.arg1 = 1;
                                                break;
                                            }
                                        }
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    handler.sendMessage(msg);
                                } else {
                                    //连接失败
                                    msg.arg1 = 0;
                                    // The failure is delivered after 2000 ms, so the waiting
                                    // dialog stays up briefly before the error appears.
                                    handler.sendMessageDelayed(msg, 2000);
                                }
                            }

                        }.start();

                    } else {
                        showLoginDialog(scanResults.get(position).SSID);
                    }
                }
            }
        });

        loadingView = view.findViewById(R.id.devcie_loading_view);
        progressBar = view.findViewById(R.id.progress_bar);
        infoLabel = view.findViewById(R.id.device_info_label);
        refreshLayout = view.findViewById(R.id.device_swipe_refresh_layout);
        // Pull-to-refresh hides the empty view and rescans; refreshRunnable then stops the
        // spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingView.setVisibility(View.GONE);
                scanWifi();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.main_theme_light_color, android.R.color.white);
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Drops a refresh already queued on the handler, so it does not touch the views after the
        // fragment stops.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * The dialog cannot be cancelled with the back key; only its cancel and OK buttons close it.
     */
    private void showLoginDialog(final String ssid) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.wifi_login_dialog, null);
        final EditText psdInput = root.findViewById(R.id.wifi_psd_input);
        TextView ssidLabel = root.findViewById(R.id.wifi_ssid_label);
        ssidLabel.setText(ssid);
        root.findViewById(R.id.wifi_login_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.wifi_login_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final String password = psdInput.getText().toString();
                //建立连接
                ((CameraMainActivity) getActivity()).showWaitingDialog(getString(R.string.connecting));
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        WifiConfiguration configuration = WifiHelper.getInstance()
                                .createConfiguration(ssid, password, 3);
                        // A connect call that returns false sends the failure after a 1000 ms
                        // delay without polling.
                        boolean result = WifiHelper.getInstance().connect(configuration);
                        Message msg = handler.obtainMessage(0);
                        if (result) {
                            // Built once before the loop, because the plain SSID must be quoted to
                            // match getConnectedSsid.
                            String quotedSsid = "\"" + ssid + "\"";
                            // A wrong password never reaches COMPLETED: the time limit sends arg1 0.
                            int polls = CONNECT_POLLS;
                            while (isAdded() && polls-- > 0) {
                                if (quotedSsid.equals(WifiHelper.getInstance().getConnectedSsid())) {
                                    SupplicantState state = WifiHelper.getInstance().getSupplicantState();
                                    if (state != null && state == SupplicantState.COMPLETED) {
                                        msg.arg1 = 1;
                                        break;
                                    }
                                }
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.sendMessage(msg);

                        } else {
                            msg.arg1 = 0;
                            handler.sendMessageDelayed(msg, 1000);
                        }
                    }
                }.start();

            }
        });


        dialog.setCancelable(false);
        dialog.setContentView(root);
        dialog.show();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hidden while paused and shown again when the fragment resumes.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        if (pendingOutcome != null) {
            // sendMessage queues the held outcome, so handleMessage runs after onResume has
            // returned, when isResumed is true and the dialog can be shown.
            handler.sendMessage(pendingOutcome);
            pendingOutcome = null;
        }
    }

    /**
     * Works on a new thread and returns at once; the list update happens later on the main thread
     * through refreshRunnable.
     */
    public void scanWifi() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                WifiHelper.getInstance().enableWifi();
                WifiHelper.getInstance().scan();
                handler.post(refreshRunnable);
            }
        }.start();
    }
}
