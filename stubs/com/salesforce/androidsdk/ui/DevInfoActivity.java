// Stand-in for the Salesforce Mobile SDK's DevInfoActivity: lists the SDK manager's dev support
// infos (label, value pairs) in a ListView.
package com.salesforce.androidsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import com.obnerex.community.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> infos = SalesforceSDKManager.getInstance().getDevSupportInfos();
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i + 1 < infos.size(); i += 2) {
            Map<String, String> row = new HashMap<>();
            row.put("name", infos.get(i));
            row.put("value", infos.get(i + 1));
            rows.add(row);
        }
        ListView list = new ListView(this);
        list.setId(R.id.list);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
        setContentView(list);
    }
}
