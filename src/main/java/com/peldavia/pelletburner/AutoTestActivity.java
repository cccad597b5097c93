package com.peldavia.pelletburner;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.pelletburner.adaptors.AutoTestAdapter;
import com.peldavia.pelletburner.datamodel.LocalDataModel;

import java.util.ArrayList;

/**
 * Lists the auto test items passed in EXTRAS_ITEMS. Leaving through the clear button or the
 * on-screen back view resets output_test_flag.
 */
public class AutoTestActivity extends AppCompatActivity {
    /**
     * Used for passing List of AutoTestItems in extras
     */
    public static final String EXTRAS_ITEMS = "extras_items";
    /**
     * Delay in milliseconds before the action bar is hidden
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Layout manager of the recycler view
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * RecyclerView for listing to the users
     */
    private RecyclerView mRecyclerView;
    /**
     * Adapter of the recycler view
     */
    private RecyclerView.Adapter<AutoTestAdapter.ViewHolder> mAdapter;
    /**
     * The instance of the {@link android.os.Handler} that will be used
     * to schedule a hiding.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Posted through delayedHide, so at most one hide is pending at a time.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * list of {@link AutoTestItem} to send and retrieve through the activity
     */
    private ArrayList<AutoTestItem> items = new ArrayList<>();
    private TextView mBackButtonText;
    private ImageView mBackButton;
    private Button clearButton;
    private TextView autoTestText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_test);

        // Set up the user interface.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setting up the clear button for clearing the auto test
        clearButton = (Button) findViewById(R.id.autoTestClearButton);
        clearButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_autotest_btn"));

        // Sets infotext for autoTest information
        autoTestText = (TextView) findViewById(R.id.autoTestText);
        autoTestText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_autotest_txt"));

        // Set the back button for going back to mainActivity
        mBackButton = (ImageView) findViewById(R.id.back);
        mBackButtonText = (TextView) findViewById(R.id.txtBack);
        mBackButtonText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_back"));

        // Setup the list of auto test items
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Get the list of items to display from previous activity and show them
        if (getIntent().getExtras() != null && getIntent().getExtras().getParcelableArrayList(EXTRAS_ITEMS) != null) {
            items.addAll(getIntent().getExtras().getParcelableArrayList(EXTRAS_ITEMS));
        }

        // specify an adapter
        mAdapter = new AutoTestAdapter(items);
        mRecyclerView.setAdapter(mAdapter);

        // Same view as clearButton.
        findViewById(R.id.autoTestClearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAutoTest();
            }
        });

        // Set delay time to hide the action bar
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);
    }

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Resets the output test flag and leaves the activity
     */
    private void clearAutoTest() {
        //Clears the Autotest
        LocalDataModel.getInstance().getFrontData().put("output_test_flag", "0");

        //Exits activity
        onBackPressed();
    }

    /**
     * Used to navigate back in mainActivity when back button is pressed
     *
     * @param view
     */
    public void backPressed(View view) {
        clearAutoTest();
    }
}
