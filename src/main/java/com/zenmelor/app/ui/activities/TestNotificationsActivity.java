/*
 * Debug screen with four buttons, each wired to one FcmMessagingEmulator call: zeep request, zeep
 * accepted, chat message and rating message. The emulator is created only after the listeners are
 * set, which works because clicks can reach them only after onCreate returns.
 */
package com.zenmelor.app.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.zenmelor.app.R;
import com.zenmelor.app.fcm.FcmMessagingEmulator;

public class TestNotificationsActivity extends AppCompatActivity {

    /**
     * One instance, made at the end of onCreate, serves all four click handlers.
     */
    private FcmMessagingEmulator emulator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_notifications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button mZeepRequestButton = (Button) findViewById(R.id.testZeepRequest);
        mZeepRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testZeepRequest();
            }
        });

        Button mZeepAcceptedButton = (Button) findViewById(R.id.testZeepAccepted);
        mZeepAcceptedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testZeepAccepted();
            }
        });

        Button mChatMessageButton = (Button) findViewById(R.id.testChatMessage);
        mChatMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testChatMessage();
            }
        });

        Button mRatingMessageButton = (Button) findViewById(R.id.testRatingMessage);
        mRatingMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testRatingMessage();
            }
        });

        emulator = new FcmMessagingEmulator();
    }

    /**
     * Each of these wrappers forwards one button click to one emulator method, with no arguments.
     */
    private void testZeepRequest() {
        emulator.zeepRequest();
    }

    private void testZeepAccepted() {
        emulator.zeepAccepted();
    }

    private void testChatMessage() {
        emulator.chatMessage();
    }

    private void testRatingMessage() {
        emulator.ratingMessage();
    }
}
