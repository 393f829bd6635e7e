/*
 * Shows a one-time, non-cancelable notice dialog whose message contains a tappable link that opens
 * a web page. showIfNeed returns early when AppSettingStore says the notice was already seen, or
 * when this instance's dialog is still showing. Pressing OK calls the listener, records the notice
 * as seen and closes the dialog. Closing it through dismiss() records nothing, so a later
 * showIfNeed shows it again.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * New information ダイアログ表示クラス
 *
 */
public class NewInformationDialog {

	/**
	 * Called on OK, before the seen flag is saved and the dialog is dismissed.
	 */
	public static interface OnBtnClickListener {
		public void onOkBtnClick();
	}

	private static final String TAG = "NewInformationDialog";

	/**
	 * The last dialog created; dismiss and isVisible act on it and both handle null before the
	 * first show.
	 */
	private AlertDialog mDialog;

	public void showIfNeed(PmoBaseActivity activity, OnBtnClickListener listener) {

		if (hasDisplayed(activity)) {
			return;
		}

		if (mDialog != null && mDialog.isShowing()) {
			return;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder()
			.append(activity.getString(R.string.str_note_general_ss_updated1))
			.append("\n\n")
			.append(activity.getString(R.string.str_note_general_ss_updated2))
			.append("\n\n");
		// These offsets bracket the learn-more text, the only clickable range, so they must be
		// taken just before and just after that append.
		final int spanStart = builder.length();
		builder.append(activity.getString(R.string.str_common_pm_general_learnmore));
		final int spanEnd = builder.length();

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from spreading onto the text appended after it.
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				showWebPage(activity);
			}
		}, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder
			.append("\n\n")
			.append(activity.getString(R.string.str_note_general_note))
			.append(" ")
			.append(activity.getString(R.string.str_note_general_ss_updated3));

		TextView view = new TextView(activity, null, android.R.attr.textAppearanceSmall);
		view.setText(builder);
		view.setIncludeFontPadding(false);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setLinkTextColor(activity.getResources().getColor(R.color.common_blue));
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_message_padding);
		view.setPadding(padding, padding, padding, padding);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
			.setTitle(R.string.str_notetitle_general_info)
			.setView(view)
			.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (listener != null) {
						listener.onOkBtnClick();
					}
					updateVersion(activity);
					dialog.dismiss();
				}
			});
		mDialog = dialogBuilder.create();
		// With both flags off, back presses and outside taps cannot close the dialog; OK is its
		// only button.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog == null) {
			return;
		}

		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	public boolean isVisible() {
		return mDialog != null ? mDialog.isShowing() : false;
	}

	private static void showWebPage(PmoBaseActivity activity) {
		// Any failure, such as no app able to open the URL, is logged and shown as a toast instead
		// of being thrown; NEW_TASK starts the viewer in its own task.
		try {
			Uri uri = Uri.parse(LocaleUtil.getNewInformationUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);

		} catch (Exception e){
			PmoLog.e(TAG, e);
			Toast.makeText(activity, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean hasDisplayed(Context context) {
		return AppSettingStore.getInstance(context).hasNewInfoMsgDisplayed();
	}

	private static void updateVersion(Context context) {
		AppSettingStore.getInstance(context).setNewInfoMsgDisplayed();
	}
}
