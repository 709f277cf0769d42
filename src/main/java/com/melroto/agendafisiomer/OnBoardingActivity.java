/*
 * Runs a fullscreen onboarding carousel of eight fragment pages with a tab indicator. The pager
 * adapter maps indexes 0 through 7 to OnBoardingFragment1 through OnBoardingFragment8. The skip
 * button ends the flow at once. The next button advances one page, or ends the flow when the last
 * page is showing. Ending the flow only finishes this activity.
 */
package com.melroto.agendafisiomer;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class OnBoardingActivity extends AppCompatActivity {
    ViewPager pager;
    TabLayout indicator;
    Button skip, next;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove notification bar
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        }

        setContentView(R.layout.activity_on_boarding);
        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicator);
        skip = findViewById(R.id.btn_omitir);
        next = findViewById(R.id.btn_siguiente);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Indexes beyond 7 return null, but getCount keeps the pager from asking for them.
                switch(position){
                    case 0:
                        return new OnBoardingFragment1();
                    case 1:
                        return new OnBoardingFragment2();
                    case 2:
                        return new OnBoardingFragment3();
                    case 3:
                        return new OnBoardingFragment4();
                    case 4:
                        return new OnBoardingFragment5();
                    case 5:
                        return new OnBoardingFragment6();
                    case 6:
                        return new OnBoardingFragment7();
                    case 7:
                        return new OnBoardingFragment8();
                    default:
                        return null;

                }
            }

            @Override
            public int getCount() {
                // The page count must stay equal to the number of switch cases and to the
                // last-page index checked in the next button handler.
                return 8;
            }
        };
        pager.setAdapter(adapter);
        indicator.setupWithViewPager(pager);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarOnBoarding();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 7 is the last page, so a click there finishes instead of trying to scroll
                // past the end.
                if(pager.getCurrentItem()==7)
                    finalizarOnBoarding();
                else
                    pager.setCurrentItem(pager.getCurrentItem()+1,true);
            }
        });

    }

    public void finalizarOnBoarding(){
        finish();
    }
}
