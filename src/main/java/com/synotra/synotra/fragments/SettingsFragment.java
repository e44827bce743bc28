/*
 * Binds the three settings switches to their values in APICache. onViewCreated hands each switch
 * its stored value, and one shared listener writes each change back through the matching setter,
 * chosen by the switch's id.
 */
package com.synotra.synotra.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.synotra.synotra.R;
import com.synotra.synotra.Utils.APICache;

/**
 * The three stored switches: check-clear mode, the charge button on the caller screen, and the
 * "code cleared" dialog after an unclear. Each shows its stored value and stores each change.
 */
public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindSwitch(view, R.id.check_clear_switch, APICache.isCheckClear(getActivity()));
        bindSwitch(view, R.id.charge_switch, APICache.isCharge(getActivity()));
        bindSwitch(view, R.id.show_unclear_switch, APICache.isShowUnclear(getActivity()));
    }

    private void bindSwitch(View view, int id, boolean checked) {
        CompoundButton button = view.findViewById(id);
        // The value is set before the listener is attached, so showing the stored value does not
        // write it back.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(switchListener);
    }

    /**
     * One listener serves all three switches. The view id picks the setting, and an id outside the
     * three is ignored.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            switch (button.getId()) {
                // The scan tab reads this at each send to choose clear over check.
                case R.id.check_clear_switch:
                    APICache.setCheckClear(getActivity(), isChecked);
                    break;
                case R.id.charge_switch:
                    APICache.setCharge(getActivity(), isChecked);
                    break;
                case R.id.show_unclear_switch:
                    APICache.setShowUnclear(getActivity(), isChecked);
                    break;
            }
        }
    };
}
