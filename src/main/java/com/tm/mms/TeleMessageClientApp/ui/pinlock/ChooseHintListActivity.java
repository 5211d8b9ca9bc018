package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;

/**
 * Step one of the PIN hint (operation 10): the user picks a security question; HintProvideAnswer
 * then takes the answer and stores both.
 */
public class ChooseHintListActivity extends ActivityBase {

    private static final int REQUEST_ANSWER = 1;

    public ChooseHintListActivity() {
        helper.handlePinLock = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pinlock_choose_hint_title);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.pinlock_hint_questions)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChooseHintListActivity.this, HintProvideAnswer.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.OPERATION_CHOOSE_HINT);
                intent.putExtra(HintProvideAnswer.EXTRA_HINT_INDEX, position);
                startActivityForResult(intent, REQUEST_ANSWER);
            }
        });
        setContentView(list);
    }

    @Override
    public void handleActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.pinlock_choose_hint_title);
        }
    }

    @Override
    public boolean showSearchScreen() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ANSWER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
