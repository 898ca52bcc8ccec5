package com.norriria.complaints;

import android.content.Intent;
import android.os.Bundle;

import com.norriria.helpers.BaseActivity;
import com.sesame.mybank.bankpassbook.R;

/**
 * The launcher, and the screen a filed complaint returns to: opens the complaint form.
 */
public class ComplaintHomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_home);
        findViewById(R.id.new_complaint_button).setOnClickListener(
                v -> startActivity(new Intent(this, NewComplaintActivity.class)));
    }
}
