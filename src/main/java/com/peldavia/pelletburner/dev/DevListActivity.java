package com.peldavia.pelletburner.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavia.pelletburner.R;

/**
 * The developer menu. Extra "menu_type": 1 lists every developer screen, 0 only the live menu.
 * A tap opens the screen in {@link DevDetailActivity}.
 */
public class DevListActivity extends AppCompatActivity {

    private static final String EXTRA_MENU_TYPE = "menu_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_list);
        setTitle("Developer");

        if (getIntent().getIntExtra(EXTRA_MENU_TYPE, 0) == 1) {
            DevOptionsContent.populateLargeList();
        } else {
            DevOptionsContent.populateSmallList();
        }

        ListView list = (ListView) findViewById(R.id.dev_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DevOptionsContent.ITEMS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DevOptionsContent.DevOption item = DevOptionsContent.ITEMS.get(position);
                Intent intent = new Intent(DevListActivity.this, DevDetailActivity.class);
                intent.putExtra(DevControllerFragment.ARG_ITEM_ID, item.id);
                startActivity(intent);
            }
        });
    }
}
