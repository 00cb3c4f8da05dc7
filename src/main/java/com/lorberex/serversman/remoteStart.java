/*
 * Routes a remote start request: a stored "mail_addr" sends the user to ServersManMain with
 * ServersMan_Util.onlyService set, otherwise to ServersManSignup. Either way the activity finishes
 * at once, so it does not stay on the back stack.
 */
package com.lorberex.serversman;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lorberex.serversman.util.LogUtil;

public class remoteStart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d("TTTT", "remoteStart");
        ElLog.put("ServersManMan::remoteStart");
        Intent intent = null;

        if (checkUser()) {
            intent = new Intent();
            intent.setClass(this, ServersManMain.class);
            // The flag is set before the activity starts, so ServersManMain sees it on launch.
            ServersMan_Util.onlyService = true;
            ElLog.put("ServersManMan::onlyService is true");
            startActivity(intent);
            finish();

        } else {
            intent = new Intent();
            intent.setClass(this, ServersManSignup.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Presence of the key is the only test; its value is never read.
     */
    private boolean checkUser() {
        SharedPreferences prefs = getSharedPreferences("com.lorberex.serversman_preferences", MODE_PRIVATE);
        if (prefs.contains("mail_addr")) {
            return true;
        } else {
            return false;
        }
    }
}
