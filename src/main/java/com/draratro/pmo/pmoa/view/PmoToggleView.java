/*
 * Wraps a Switch in a FrameLayout and forwards its checked changes to a single listener. The
 * Switch exists only after initPmoToggleView inflates it; until then setChecked and setEnabled do
 * nothing and isChecked returns false. Once inflated, this view registers itself as the Switch's
 * change listener and relays each new state through onCheckedChanged.
 */
package com.draratro.pmo.pmoa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import jp.co.draratro.tablet.PersonalSpace.R;

public class PmoToggleView extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    // listener
    public interface PmoToggleViewListener {
        void onPmoToggleViewCheckedChanged(boolean checked);
    }
    /**
     * Holds one listener at a time; setPmoToggleViewListener replaces it without re-inflating, and
     * null silences callbacks.
     */
    private PmoToggleViewListener mListener = null;

    private CompoundButton mToggle = null;

    public PmoToggleView(Context context) {
        super(context);
    }

    public PmoToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PmoToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initPmoToggleView(PmoToggleViewListener listener) {
        mListener = listener;
        initToggle();
    }

    public void setPmoToggleViewListener(PmoToggleViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Applies only to the inner Switch; super is not called, so the frame's own enabled state
        // is left unchanged.
        if (mToggle != null) {
            mToggle.setEnabled(enabled);
        }
    }

    public void setChecked(boolean checked) {
        if (mToggle != null) {
            mToggle.setChecked(checked);
        }
    }

    public boolean isChecked() {
        if (mToggle == null) {
            return false;
        }
        return mToggle.isChecked();
    }

    private void initToggle() {
        // inflate
        Switch tmpSwitch = (Switch)inflate(getContext(), R.layout.pmo_toggle_view_switch, this)
                .findViewById(R.id.pmoToggleView);
        mToggle = tmpSwitch;

        if (mToggle != null) {
            mToggle.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mListener != null) {
            mListener.onPmoToggleViewCheckedChanged(isChecked);
        }
    }
}
