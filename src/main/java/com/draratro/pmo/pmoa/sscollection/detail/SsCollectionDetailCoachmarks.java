/*
 * Shows a full-width hint popup over a screen whose layout holds up to two hint texts, each turned
 * on by a bit in the flags passed to the constructor. The constructor builds the window and fills
 * the texts. show() sizes the window from the avatar view's screen position and opens it. A tap on
 * the content, or outside the window, closes it, and every close is passed on to the optional
 * listener. destroy() must be the last call: isShowing() and dismiss() cope with the null window
 * it leaves, but show() does not.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsCollectionDetailCoachmarks {

    public final static int FLAG_COACHMARK_INVITE = 1;
    public final static int FLAG_COACHMARK_CAMERA = 2;

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final String TAG = "SsCollectionDetailCoachmarks";

    private PopupWindow mBaseWindow;
    private OnDismissListener mOnDismissListener;

    private View mContentView;

    @SuppressLint("InflateParams")
    public SsCollectionDetailCoachmarks(Context context, int displayWidth, int actionButtonHeight, int avatarListHeight, int enabledCoachmarks) throws IllegalArgumentException {
        PmoLog.v(TAG);

        if (context == null) throw new IllegalArgumentException("context == null");

        final Resources resources = context.getResources();

        this.mBaseWindow = new PopupWindow(context);
        this.mBaseWindow.setWidth(displayWidth);
        this.mBaseWindow.setOutsideTouchable(true);
        this.mBaseWindow.setTouchable(true);
        this.mBaseWindow.setFocusable(true);
        // A non-null background drawable is set so that outside touches reach the window and close
        // it; the transparent colour keeps the screen behind it visible.
        this.mBaseWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        // Every close, whether from a tap on the content, an outside touch or dismiss(), arrives
        // here and is forwarded to the caller's listener.
        this.mBaseWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onPopupWindowDismissed();
            }
        });

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContentView = inflater.inflate(R.layout.ss_collection_detail_coachmarks, null);
        this.mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TextView coachmarkAddPhotos = (TextView) this.mContentView.findViewById(R.id.coachmark_add_photos);
        if ((enabledCoachmarks & FLAG_COACHMARK_CAMERA) > 0) {
            coachmarkAddPhotos.setVisibility(View.VISIBLE);

            int stringId;
            int drawableId;
            // The add-photos hint names the camera, with a camera icon, on devices that report
            // one, and local files, with a folder icon, otherwise.
            if (DeviceUtil.hasCamera(context)) {
                // with camera
                stringId = R.string.str_oobe_ss_coachmark_add_photos_by_camera;
                drawableId = R.drawable.img_icon_coachmark_camera;
            } else {
                // without camera
                stringId = R.string.str_oobe_ss_coachmark_add_photos_from_local;
                drawableId = R.drawable.img_icon_coachmark_folder;
            }
            replaceCoachmarkIcon(context, coachmarkAddPhotos, stringId, drawableId);
        } else {
            coachmarkAddPhotos.setVisibility(View.GONE);
        }

        final TextView coachmarkInviteGuests = (TextView) this.mContentView.findViewById(R.id.coachmark_invite_guests);
        if ((enabledCoachmarks & FLAG_COACHMARK_INVITE) > 0) {
            coachmarkInviteGuests.setVisibility(View.VISIBLE);

            replaceCoachmarkIcon(context, coachmarkInviteGuests, R.string.str_oobe_ss_coachmark_invite_users, R.drawable.img_icon_coachmark_invite);

            final RelativeLayout.LayoutParams inviteButtonParams = (RelativeLayout.LayoutParams) coachmarkInviteGuests.getLayoutParams();
            // Places the invite hint below the action bar area: for example, an action button
            // height of 96, a status bar dimen of 48 and a coachmark dimen of 24 give a top margin
            // of 120 px.
            inviteButtonParams.topMargin = actionButtonHeight + resources.getDimensionPixelSize(R.dimen.default_status_bar_height) - resources.getDimensionPixelSize(R.dimen.actionbar_coachmark);
        } else {
            coachmarkInviteGuests.setVisibility(View.GONE);
        }

        this.mBaseWindow.setContentView(this.mContentView);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }

    private void onPopupWindowDismissed() {
        if (this.mOnDismissListener != null) {
            this.mOnDismissListener.onDismiss();
        }
    }

    /**
     * Each literal ":icon:" token in the string resource is covered by an ImageSpan of the same
     * decoded bitmap, so the picture is drawn in place of the token text. Any exception, including
     * a null textView, is logged and swallowed, which leaves the view with the text from its
     * layout.
     */
    private static void replaceCoachmarkIcon(Context context, TextView textView, int stringId, int drawableId) {
        try {
            if (textView == null) throw new IllegalArgumentException("textView == null");

            final Resources resources = context.getResources();

            String replacedText = resources.getString(stringId);

            SpannableString replacedSpannable = new SpannableString(replacedText);
            Pattern iconPattern = Pattern.compile(":icon:");
            Matcher iconMatcher = iconPattern.matcher(replacedText);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
            while (iconMatcher.find()) {
                ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
                replacedSpannable.setSpan(imageSpan, iconMatcher.start(), iconMatcher.end(), 0);
            }
            textView.setText(replacedSpannable);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public void show(View avatar) {
        PmoLog.v(TAG);

        layout(avatar);
    }

    /**
     * The window runs from the top of the screen down to the avatar's top edge: an avatar whose
     * top is at screen y 600 gives a 600 px tall window shown at 0,0.
     */
    private void layout(View avatar) {
        int[] position = new int[2];
        avatar.getLocationOnScreen(position);
        Rect avatarRect = new Rect(position[0], position[1], position[0] + avatar.getWidth(), position[1] + avatar.getHeight());

        this.mBaseWindow.setHeight(avatarRect.top);

        int x = 0;
        int y = 0;
        this.mBaseWindow.showAtLocation(avatar, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return (this.mBaseWindow != null && this.mBaseWindow.isShowing());
    }

    public void dismiss() {
        if (this.mBaseWindow != null && this.mBaseWindow.isShowing()) {
            this.mBaseWindow.dismiss();
        }
    }

    /**
     * The listener is cleared before dismissing, so the close triggered here is not reported to
     * the caller.
     */
    public void destroy() {
        this.mOnDismissListener = null;

        dismiss();

        this.mBaseWindow = null;
        this.mContentView = null;
    }
}
