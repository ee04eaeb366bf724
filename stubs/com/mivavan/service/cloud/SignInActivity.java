package com.mivavan.service.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the cloud service's sign-in screen: one field for the account name and OK, which
 * stores the name and answers RESULT_OK.
 */
public class SignInActivity extends Activity {
    static final String EXTRA_SERVICE = "service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setHint("Account name");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(name.getText())) {
                    BackupHelper.setAccountName(SignInActivity.this,
                            getIntent().getStringExtra(EXTRA_SERVICE), name.getText().toString());
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        layout.addView(name);
        layout.addView(ok);
        setContentView(layout);
    }
}
