/*
 * First-run screen where the user accepts the license and privacy policy before the app starts.
 * The agreement sentence is built from a format string with both document names inserted, and each
 * name is made tappable: the license opens EulaActivity and the privacy policy opens in an
 * external viewer. The start button records the agreement, sends analytics and install-referrer
 * data, and starts push-notification registration. It then finishes with RESULT_OK even if any of
 * those steps throws.
 */
package com.draratro.pmo.pmoa.startup.getstarted;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.notification.pushnotification.PushNotificationService;
import com.draratro.pmo.pmoa.startup.eula.EulaActivity;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.installreferrer.InstallReferrerHelper;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class GetStartedActivity extends PmoBaseActivity {

    private static final String TAG = "GetStartedActivity";

    public GetStartedActivity() {
        super(null);
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_started_activity);

        // Set agreement text.
        TextView txtAgreement = (TextView) findViewById(R.id.txt_agreement);
        final String eulaStr = getString(R.string.str_common_pm_eula);
        final String ppStr = getString(R.string.str_common_pm_privacy_policy);
        String agreementStr = getString(R.string.str_common_pm_agreement, eulaStr, ppStr);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        strBuilder.append(agreementStr);
        ClickableSpan eulaClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startEulaActivity();
            }
        };
        strBuilder.setSpan(eulaClick, agreementStr.indexOf(eulaStr), agreementStr.indexOf(eulaStr) + eulaStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan ppClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startWebPage(LocaleUtil.getPmoPrivacyPolicyUrl());
            }
        };
        // Same range rule as the license span, using the first occurrence of the privacy policy
        // name.
        strBuilder.setSpan(ppClick, agreementStr.indexOf(ppStr), agreementStr.indexOf(ppStr) + ppStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtAgreement.setText(strBuilder);
        // LinkMovementMethod is what sends taps on the text to the ClickableSpans; without it the
        // two names would show but not react.
        txtAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnStart = (Button) findViewById(R.id.btn_agree_and_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetStartedActivity.this.onStartButtonClicked(v);
            }
        });

    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }


    @Override
    protected void onPause() {
        PmoLog.v(TAG);
        super.onPause();
    }

    private void startEulaActivity() {
        Intent intent = new Intent(this, EulaActivity.class);
        startActivity(intent);
    }

    private void startWebPage(final String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The URL opens as a new task in whatever app handles ACTION_VIEW for it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);

            Toast.makeText(this, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
        }
    }

    private void onStartButtonClicked(View view) {
        try {
            // The agreement is stored first, so it stays recorded even if the analytics or push
            // steps below throw.
            PreferenceStore.setEulaPpAgreed(this);

            // sitecatalyst
            SiteCatalystHelper.sendPageName("UI-OOBE_STARTED");

            // Send Install Referrer data to Data Analysis
            InstallReferrerHelper.sendInstallReferrerToDataAnalysis(this, InstallReferrerHelper.EventName.INSTALL);

            // Start push notification registration service
            Intent pushIntent = new Intent(this, PushNotificationService.class);
            pushIntent.setAction("com.draratro.pmo.pmoa.notification.pushnotification.ACTION_START_REGISTRATION");
            startService(pushIntent);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        // Reached whether or not the try block completed, so a failure in analytics or push
        // registration never blocks the user from starting.
        setResult(RESULT_OK);
        finish();
    }
}
