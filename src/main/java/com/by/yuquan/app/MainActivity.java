/*
 * Launcher activity whose whole screen is an InvitecodeView; it passes the view the launching
 * intent's data URI string and shows each invite code the view reports in a long toast.
 */
package com.by.yuquan.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.by.yuquan.app.view.InvitecodeView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InvitecodeView invitecodeView = new InvitecodeView(this);
        setContentView(invitecodeView);
        // getDataString is null when the activity starts without a data URI, and the view receives
        // that null as is.
        invitecodeView.getLongUrlFormShort(getIntent().getDataString(), new InvitecodeView.OnUrlChangedLister() {
            @Override
            public void onChanged(String invitecode) {
                Toast.makeText(MainActivity.this, invitecode, Toast.LENGTH_LONG).show();
            }
        });
    }
}
