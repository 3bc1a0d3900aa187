/*
 * Shows one slide per pending rating from ApplicationDataController, so the local user can score
 * and comment on each request. Each slide is a QualifyFragment keyed by the rating id in its
 * arguments. Leaving a slide and pressing done both copy its score and comment into the matching
 * Rating in the shared list, and done then sends the scored ratings and opens the timeline. Which
 * side of a Rating gets written depends on whether the local user is its userFrom. With no local
 * user or no pending ratings, the activity goes straight to the timeline.
 */
package com.zenmelor.app.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.github.paolorotolo.appintro.AppIntro;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.QualifyFragment;

import java.util.ArrayList;

public class QualifyActivity extends AppIntro {
    /**
     * Shared by the slides and sendRating: the slide handlers change entries in place and
     * sendRating reads them back.
     */
    ArrayList<Rating> ratings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a local user there is nothing to rate, so the timeline opens at once.
        if (ApplicationDataController.getInstance().getLocalUser() == null) {
            loadTimelineActivity();
        } else {
            ratings = ApplicationDataController.getInstance().getRatingsToQualify();
            if (ratings.size() > 0) {

                for (Rating rating : ratings) {

                    Bundle args = new Bundle();
                    // The id is the only link between a slide and its Rating; onDonePressed and
                    // onSlideChanged look the Rating up by it.
                    args.putString("RatingId", rating.getId());

                    QualifyFragment mQualifyFragment = new QualifyFragment();
                    mQualifyFragment.setArguments(args);
                    addSlide(mQualifyFragment);
                }
            } else {
                loadTimelineActivity();
            }

            // The done text and the page indicator use the same color.
            setColorDoneText(Color.parseColor("#0aa58b"));
            setIndicatorColor(Color.parseColor("#0aa58b"), 1);
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        if (currentFragment != null) {
            EditText message = (EditText) currentFragment.getView().findViewById(R.id.qualify_message_text);
            // The fragment reports its score as element 0 of an array, and 0 means no score was
            // chosen.
            int score = ((QualifyFragment) currentFragment).getScore()[0];
            String ratingId = ((QualifyFragment) currentFragment).getArguments().getString("RatingId");

            // A zero score shows a notice and leaves the user on the slide; nothing is stored or
            // sent.
            if (score == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setMessage(R.string.qualify_zero_text)
                        .setTitle(R.string.qualify_zero_title);
                // Add the buttons
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                for (Rating rating : ratings) {
                    if (TextUtils.equals(rating.getId(), ratingId)) {
                        // When the local user is the rating's userFrom, the answer is about the
                        // other party and goes into the userTo fields; otherwise it goes into the
                        // userFrom fields. For example, if the local user is A and the rating's
                        // userFrom is A, a score of 4 sets userToScore to 4.
                        if (rating.getUserFrom().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                            rating.setUserToComment(message.getText().toString());
                            rating.setUserToScore(score);

                        } else {
                            rating.setUserFromComment(message.getText().toString());
                            rating.setUserFromScore(score);
                        }
                    }
                }
                // This sends every rating in the list that has a score, not only the current slide.
                // Slides whose answers were never stored are skipped.
                sendRating();

                // The timeline is started and this activity finished before the library's own done
                // handling runs.
                loadTimelineActivity();
                super.onDonePressed(currentFragment);
            }
        }
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Answers are saved only when moving between two slides. A zero score shows the same
        // notice and skips the superclass call.
        if (oldFragment != null && newFragment != null) {
            EditText message = (EditText) oldFragment.getView().findViewById(R.id.qualify_message_text);
            int score = ((QualifyFragment) oldFragment).getScore()[0];
            String ratingId = ((QualifyFragment) oldFragment).getArguments().getString("RatingId");
            if (score == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setMessage(R.string.qualify_zero_text)
                        .setTitle(R.string.qualify_zero_title);
                // Add the buttons
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                for (Rating rating : ratings) {
                    if (TextUtils.equals(rating.getId(), ratingId)) {
                        if (rating.getUserFrom().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                            rating.setUserToComment(message.getText().toString());
                            rating.setUserToScore(score);

                        } else {
                            rating.setUserFromComment(message.getText().toString());
                            rating.setUserFromScore(score);
                        }
                    }
                }


                super.onSlideChanged(oldFragment, newFragment);
            }
        }
    }

    private void sendRating() {
        for (Rating rating : ratings) {
            String comment;
            final int score[] = {0}; //For accessing inside inner class
            // The same userFrom test used when saving picks which comment and score are sent, so
            // each rating reads back exactly what its slide wrote.
            if (rating.getUserFrom().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) {
                comment = rating.getUserToComment();
                score[0] = rating.getUserToScore();
            } else {
                comment = rating.getUserFromComment();
                score[0] = rating.getUserFromScore();
            }
            if (score[0] == 0) {
                continue;
            }
            // A new APIController is built for each scored rating.
            APIController mAPIController = new APIController(getBaseContext());
            User userQualify = ApplicationDataController.getInstance().getLocalUser();

            // Logs the request id, the local user object, the comment and the score before
            // sending.
            Log.d("Rating", "requestId: " + rating.getRequest().getId());
            Log.d("Rating", "userId: " + userQualify);
            Log.d("Rating", "comment: " + comment);
            Log.d("Rating", "score: " + score[0]);


            // One request is made per scored rating. Each success logs two analytics events keyed by the
            // score, differing only in the last argument. Errors are ignored.
            mAPIController.qualify(userQualify, rating.getRequest(), comment, score[0], new APIController.QualifyListener() {
                @Override
                public void onQualifyEvent(String message) {
                    MainApp.getInstance().logFirebaseAnalyticsEvent(""+score[0],"Zeeps calificados","qualify","Qualify");
                    MainApp.getInstance().logFirebaseAnalyticsEvent(""+score[0],"Zeeps calificados","qualify","");

                }

                @Override
                public void onQualifyError(String error) {
                }
            });
        }
    }

    /**
     * Starting the timeline and finishing this activity keep Back from returning to the rating
     * slides.
     */
    private void loadTimelineActivity() {
        Intent intent = new Intent(this, TimeLineActivity.class);
        startActivity(intent);
        finish();
    }
}
