/*
 * Builds the drawer menu list and reports what the user does in it to the host activity, which it
 * reaches as MenuInterface. Row taps, taps on the user area and changes of the fingerprint switch
 * each become a map carrying a "key" and go to that interface. The fingerprint row is added only
 * when the device can use it. Its switch state is kept in this fragment, so the host can set it
 * through setContentInfo even while the row is not on screen.
 */
package com.jalvodor.smarthome.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvodor.smarthome.KttApplication;
import com.jalvodor.smarthome.plugins.Frame.MenuInterface;
import com.jalvodor.yosmart.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.HashMap;
import java.util.Map;

public class MenuFram extends Fragment implements CompoundButton.OnCheckedChangeListener,View.OnClickListener {

    /**
     * Set on attach only if the host implements MenuInterface; it stays null otherwise.
     */
    private MenuInterface menuInterface;

    // The fingerprint switch's state, set on the row whenever the list draws it.
    private Boolean touchIdChecked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent.
        return inflater.inflate(R.layout.main_menu, null);
    }

    /**
     * From Android M on, the framework calls this and also the Activity variant, so the host is
     * captured here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Before M, only this variant is called, so it captures the host there; on M and later it
        // is skipped so the capture runs once.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    protected void onAttachToContext(Context context) {
        if (context instanceof MenuInterface) {
            menuInterface = (MenuInterface) context;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because the view exists once onCreateView has returned. The order of the adds
        // is the order of the rows.
        final SampleAdapter adapter = new SampleAdapter(getActivity());
        // When shown, FingerPrint is the second row.
        adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_UpdatePwd), R.string.icon_ktt_lock,"UpdatePwd"));
        if(isFingerPrintAvailable()) {
            adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_FingerPrint), R.string.icon_ktt_finger,"FingerPrint"));
        }
        adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_ChangeFamily), R.string.icon_ktt_family2,"ChangeFamily"));
        adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_FamilyManage), R.string.icon_ktt_family,"FamilyManage"));
        adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_Notification),R.string.icon_ktt_notification,"Notification"));
        adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_Setting), R.string.icon_ktt_setting,"Setting"));
        adapter.add(new SampleItem(KttApplication.getInstance().getString(R.string.slidermenu_Logout), R.string.icon_ktt_logout,"Logout"));
        ((ListView) getView().findViewById(R.id.items)).setAdapter(adapter);
        ((ListView) getView().findViewById(R.id.items)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                SampleItem item = adapter.getItem(pos);
                // Taps are ignored if no host interface was captured.
                if(item != null && menuInterface != null){
                    Map<String,Object> info = new HashMap<String,Object>();
                    info.put("title",item.title);
                    info.put("key",item.key);
                    menuInterface.onItemClick(info);
                }
            }
        });

        // The user header sends its own "UserInfo" event through onClick.
        getView().findViewById(R.id.user_touch_area).setOnClickListener(this);
    }

    /**
     * Returns true only on Android M or later, with the fingerprint permission granted,
     * fingerprint hardware present and at least one fingerprint enrolled; any other case gives
     * false.
     */
    public boolean isFingerPrintAvailable() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED) {
                FingerprintManager manager = getContext()
                        .getSystemService(FingerprintManager.class);
                // Device support fingerprint
                if (manager.isHardwareDetected()) {
                    // Have one fingerprint at least
                    if (manager.hasEnrolledFingerprints()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.row_switch:
                Map<String,Object> info = new HashMap<String,Object>();
                info.put("title","FingerPrint");
                info.put("key","FingerPrint");
                info.put("value",isChecked);
                // The state is stored so that redrawing or recycling the row keeps the switch
                // where the user left it.
                touchIdChecked = isChecked;
                // Called without a null check, so the host must implement MenuInterface.
                menuInterface.onItemChange(info);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_touch_area:
                Map<String,Object> info = new HashMap<String,Object>();
                // Carries only a key, with no title, unlike the row clicks.
                info.put("key","UserInfo");
                menuInterface.onItemClick(info);
                break;
        }
    }

    /**
     * Each field is optional and updated only when present. Values must be Strings, except
     * "isCheckTouchId", which must be a Boolean. The fragment's view has to exist.
     */
    public void setContentInfo(Map<String,Object> info){
        if(info != null) {
            Object obj = info.get("username");

            if(obj != null) {
                ((TextView) getView().findViewById(R.id.username)).setText((String)obj);
            }
            obj = info.get("email");
            if(obj != null) {
                ((TextView) getView().findViewById(R.id.email)).setText((String)obj);
            }
            obj = info.get("mobileNo");
            if(obj != null) {
                ((TextView) getView().findViewById(R.id.mobileNo)).setText((String)obj);
            }
            obj = info.get("isCheckTouchId");
            if(obj != null) {
                // The list may not have laid out its rows yet, or may be scrolled, so the state is
                // kept and the rows are drawn again; the adapter sets it on the fingerprint row,
                // if that item was added.
                touchIdChecked = (Boolean)obj;
                ((ListView) getView().findViewById(R.id.items)).invalidateViews();
            }
        }
    }

    /**
     * iconRes is a string resource shown as a glyph in the icon font, and key is what the
     * callbacks send.
     */
    private class SampleItem {
        public String title;
        public String key;
        public int iconRes;

        public SampleItem(String title, int iconRes,String key) {
            this.title = title;
            this.iconRes = iconRes;
            this.key = key;
        }
    }

    public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Rows are recycled, so both branches set the visibility of the switch and of the
         * right-side view. Otherwise a reused fingerprint row would show its switch on another
         * item. setCheckedNoEvent restores the stored state without firing onCheckedChanged, so
         * redrawing does not report a change.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
            }
            TextView icon = (TextView) convertView.findViewById(R.id.row_icon);
            icon.setTypeface(KttApplication.getInstance().getKTTIconFont());
            icon.setText(getItem(position).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).title);
            if("FingerPrint".equals(getItem(position).key)) {
                convertView.findViewById(R.id.row_right).setVisibility(View.GONE);
                convertView.findViewById(R.id.row_switch).setVisibility(View.VISIBLE);
                if (touchIdChecked != null) {
                    ((SwitchButton)convertView.findViewById(R.id.row_switch)).setCheckedNoEvent(touchIdChecked);
                }
                ((SwitchButton)convertView.findViewById(R.id.row_switch)).setOnCheckedChangeListener(MenuFram.this);
            }
            else
            {
                convertView.findViewById(R.id.row_switch).setVisibility(View.GONE);
                convertView.findViewById(R.id.row_right).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
