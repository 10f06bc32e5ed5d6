/*
 * Settings page that shows two manuals in one ListView, switched by two tab buttons: an app manual
 * of bundled images and a port-forwarding guide with images and expandable NAT entries. App-manual
 * bitmaps are decoded on the worker thread and each is posted to the main thread as a
 * TASK_LOAD_IMAGE message, which appends it to the app adapter. initialize runs initList before
 * initTab and then clicks a tab, and the tab listeners attach the adapters that initList created.
 * The disabled tab button marks which manual is showing, and release recycles both adapters'
 * bitmaps.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.utils.CommonFragment;

import java.util.Locale;

public class Manual extends CommonFragment {

    /**
     * Shared message code that both the worker and main dispatchers switch on for image loading.
     */
    private static final int TASK_LOAD_IMAGE = 42768;
    /**
     * Number of NAT entries, numbered from 1, each with a title key and a description key.
     */
    private static final int LAST_NAT_INDEX = 47;
    private static final int[] resIds = new int[] {
            R.drawable.manual_01,
            R.drawable.manual_02,
            R.drawable.manual_03,
            R.drawable.manual_04,
            R.drawable.manual_05,
            R.drawable.manual_06,
            R.drawable.manual_07,
            R.drawable.manual_08,
            R.drawable.manual_09,
            R.drawable.manual_10,
            R.drawable.manual_11,
            R.drawable.manual_12,
            R.drawable.manual_13,
            R.drawable.manual_14,
            R.drawable.manual_15,
            R.drawable.manual_16,
            R.drawable.manual_17,
            R.drawable.manual_18 };

    private ListView contentsView;
    private Button appTabButton;
    private Button portTabButton;
    private ManualAdapter appManualAdapter;
    private ManualAdapter portManualAdapter;

    /**
     * Static, so it outlives one fragment instance; set it before the page opens to choose the tab
     * that initialize clicks.
     */
    public static int defaultTabIndex = 0; // 0 = app, otherwise port-forwarding

    @Override
    public int getFragmentId() {
        return 6;
    }

    @Override
    protected int inflateLayout() {
        return R.layout.fragment_manual;
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        titleText.setText(Localization.string("l10n_contents_title_manual"));
        initList(viewGroup);
        initTab(viewGroup);
        // performClick runs the tab's listener, which attaches the matching adapter and disables
        // that button.
        if(0 == defaultTabIndex){
            appTabButton.performClick();
        }else{
            portTabButton.performClick();
        }
    }

    @Override
    public boolean release(CommonFragment nextFragment){
        // Recycles the decoded app-manual bitmaps and empties both lists before the base release.
        appManualAdapter.release();
        portManualAdapter.release();
        return super.release(nextFragment);
    }

    @Override
    protected void mainProcess(Message msg) {
        switch (msg.what) {
            case TASK_LOAD_IMAGE:
                loadImageTaskMain(msg);
                break;
        }
    }

    @Override
    protected void workerProcess(Message msg) {
        switch (msg.what) {
            case TASK_LOAD_IMAGE:
                loadImageTaskWorker();
                break;
        }
    }

    private void initList(ViewGroup viewGroup){
        Context context = getContext();
        if(context == null) {
            return;
        }

        appManualAdapter = new ManualAdapter(context);
        portManualAdapter = new ManualAdapter(context);
        contentsView = viewGroup.findViewById(R.id.listview);
        contentsView.setOnItemClickListener((parent, view, position, id) -> {
            // The enabled button belongs to the hidden tab, so an enabled app button means the
            // port list is on screen and its row is toggled between title and description.
            if(appTabButton.isEnabled()) {
                portManualAdapter.expand(position);
                portManualAdapter.notifyDataSetChanged();
            }else{
                appManualAdapter.expand(position);
                appManualAdapter.notifyDataSetChanged();
            }
        });

        // Handler setup comes before queuing the worker task that posts through it.
        createHandler(true);
        startWorkerTask(TASK_LOAD_IMAGE);
        // The port guide is built directly on the main thread because its images are resource ids
        // that the adapter loads only when a row is drawn.
        loadPortForwardingContents();
    }

    private void initTab(ViewGroup viewGroup){
        appTabButton = viewGroup.findViewById(R.id.app_manual_button);
        appTabButton.setText(Localization.string("l10n_manual_tab_app"));
        appTabButton.setOnClickListener(view -> {
            appTabButton.setEnabled(false);
            portTabButton.setEnabled(true);
            contentsView.setAdapter(appManualAdapter);
            // Scrolls the list back to the top whenever the tab changes.
            contentsView.setSelectionAfterHeaderView();
        });

        portTabButton = viewGroup.findViewById(R.id.port_forward_manual_button);
        portTabButton.setText(Localization.string("l10n_manual_tab_port"));
        portTabButton.setOnClickListener(view -> {
            appTabButton.setEnabled(true);
            portTabButton.setEnabled(false);
            contentsView.setAdapter(portManualAdapter);
            contentsView.setSelectionAfterHeaderView();
        });
    }

    private void loadPortForwardingContents(){
        portManualAdapter.addImage(R.drawable.ddns_setting);
        portManualAdapter.addText(Localization.string("l10n_manual_ddns_setting"));

        portManualAdapter.addImage(R.drawable.port_setting);
        portManualAdapter.addText(Localization.string("l10n_manual_port_forward"));
        portManualAdapter.addText(Localization.string("l10n_manual_nat_list"));
        for (int i = 1; i <= LAST_NAT_INDEX; ++i) {
            // For i = 7 the keys are l10n_port_07_s and l10n_port_07_d; Locale.ROOT keeps the
            // digits ASCII, and the outer %s format leaves the string unchanged.
            String s = String.format(Locale.getDefault(), "%s", "l10n_" + String.format(Locale.ROOT,"port_%02d_s", i));
            String d = String.format(Locale.getDefault(), "%s", "l10n_" + String.format(Locale.ROOT, "port_%02d_d", i));
            portManualAdapter.addText(Localization.string(s), Localization.string(d));
        }
        portManualAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread and posts each bitmap as soon as it is decoded, so pages appear
     * one by one in resIds order.
     */
    private void loadImageTaskWorker() {
        for (int res_id : resIds) {
            Bitmap bmp = MediaUtils.loadBitmapFromResource(res_id);
            startMainTask(TASK_LOAD_IMAGE, bmp);
        }
    }

    private void loadImageTaskMain(Message msg) {
        // Messages can still arrive after the fragment is destroyed; they are dropped so the
        // released adapter is not touched.
        if (isDestroyed)
            return;

        Bitmap bitmap = null;
        try{
            bitmap = (Bitmap) msg.obj;
        }catch (Exception e){e.printStackTrace();}
        // A null or non-bitmap payload adds nothing, but the list is still refreshed.
        if (bitmap != null)
            appManualAdapter.addImage(bitmap);
        appManualAdapter.notifyDataSetChanged();
    }
}
