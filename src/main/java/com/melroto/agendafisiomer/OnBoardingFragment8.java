/*
 * Provides the eighth and last onboarding page from onboarding_screen8. On this page the next
 * button ends the onboarding instead of advancing.
 */
package com.melroto.agendafisiomer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OnBoardingFragment8 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_screen8, container, false);
    }
}
